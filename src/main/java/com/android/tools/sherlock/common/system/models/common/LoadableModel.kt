package com.android.tools.sherlock.common.system.models.common

import com.android.tools.sherlock.common.system.utils.Events
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

/**
 * A model loaded from a source of type [S] into a result of type [T]. [load] runs [doLoad]; a
 * result goes to [fireLoadedEvent], a failure to each listener's onFailure.
 */
abstract class LoadableModel<T, S, L : Events.Listener>(listenerClass: Class<L>) {
  val listeners: Events.Listeners<L> = Events.Listeners(listenerClass)

  fun load(source: S) {
    Futures.addCallback(Futures.submitAsync({ doLoad(source) }, MoreExecutors.directExecutor()), object : FutureCallback<T> {
      override fun onSuccess(result: T) = fireLoadedEvent(result)

      override fun onFailure(t: Throwable) = listeners.fire().onFailure(t)
    }, MoreExecutors.directExecutor())
  }

  protected abstract fun doLoad(source: S): ListenableFuture<T>

  protected abstract fun fireLoadedEvent(result: T)
}
