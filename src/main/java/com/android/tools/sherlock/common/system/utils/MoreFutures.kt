package com.android.tools.sherlock.common.system.utils

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

/** Kotlin-friendly future chaining; the functions run on the thread that completes the input. */
object MoreFutures {
  fun <A, B> transform(f: ListenableFuture<A>, fn: (A) -> B): ListenableFuture<B> =
    Futures.transform(f, { fn(it) }, MoreExecutors.directExecutor())

  fun <A, B> transformAsync(f: ListenableFuture<A>, fn: (A) -> ListenableFuture<B>): ListenableFuture<B> =
    Futures.transformAsync(f, { fn(it) }, MoreExecutors.directExecutor())

  /** [transform] as an extension; renamed on the JVM, where it would clash with the function above. */
  @JvmName("transformThis")
  fun <A, B> ListenableFuture<A>.transform(fn: (A) -> B): ListenableFuture<B> = transform(this, fn)
}
