package com.android.tools.sherlock.common.system.perfetto.models.tracks.common

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.SqlDataHandler
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.intellij.openapi.diagnostic.Logger

/** A track of the timeline: computes its data [D] for the visible range on request. */
interface Track<D> {
  val id: String

  /**
   * Returns the data of the latest request once computed, or null until the first one is. When the
   * request is new, its data is computed and [listener] runs once the new data is ready.
   */
  fun getData(request: DataRequest, listener: () -> Unit): D?

  open class Data(val request: DataRequest)

  /** The visible [range] sampled every [samplingIntervalNs] (one pixel). */
  data class DataRequest(val range: TimeSpan, val samplingIntervalNs: Long)

  /**
   * A track whose data comes from SQL: [initialize] runs once, before the first [computeData].
   * One computation runs at a time; a request that arrives meanwhile waits, and only the newest
   * waiting request is computed next.
   */
  abstract class WithQueryEngine<D>(protected val qe: QueryEngine, override val id: String) :
    Track<D>, SqlDataHandler<D> {
    private val initialized: ListenableFuture<*> by lazy { initialize() }
    private var requested: DataRequest? = null
    private var computing = false
    private var data: D? = null
    private var listener: () -> Unit = {}

    /** Table name for this track, the same on every call. */
    protected fun tableName(prefix: String): String = tableName(prefix, id)

    override fun getData(request: DataRequest, listener: () -> Unit): D? =
      synchronized(this) {
        if (request != requested) {
          requested = request
          this.listener = listener
          if (!computing) compute(request)
        }
        data
      }

    /** Called with the lock held. */
    private fun compute(request: DataRequest) {
      computing = true
      val future = Futures.transformAsync(initialized, { computeData(request) }, MoreExecutors.directExecutor())
      Futures.addCallback(future, object : FutureCallback<D> {
        override fun onSuccess(result: D) {
          val notify = synchronized(this@WithQueryEngine) {
            data = result
            computeNext(request)
            listener
          }
          notify()
        }

        override fun onFailure(t: Throwable) {
          LOG.warn("Track $id failed to compute data: $t")
          synchronized(this@WithQueryEngine) { computeNext(request) }
        }
      }, MoreExecutors.directExecutor())
    }

    private fun computeNext(done: DataRequest) {
      computing = false
      requested?.takeIf { it != done }?.let { compute(it) }
    }

    private companion object {
      val LOG: Logger = Logger.getInstance(WithQueryEngine::class.java.name)
    }
  }
}
