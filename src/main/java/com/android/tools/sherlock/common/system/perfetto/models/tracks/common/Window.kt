package com.android.tools.sherlock.common.system.perfetto.models.tracks.common

import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.google.common.util.concurrent.ListenableFuture

/**
 * [numberOfBuckets] buckets of [bucketDurationNs] from [startNs]: the position of a `window` table,
 * whose rows give the bucket index as `quantum_ts`.
 */
class Window(val startNs: Long, val bucketDurationNs: Long, val numberOfBuckets: Int) {
  /** Moves the window table [table] (made with QueryEngineImpl.createWindow) to this window. */
  fun recreateWindow(qe: QueryEngine, table: String): ListenableFuture<*> =
    qe.query(
      "UPDATE $table SET window_start = ?, window_dur = ?, quantum = ? WHERE rowid = 0",
      startNs, bucketDurationNs * numberOfBuckets, bucketDurationNs,
    )

  companion object {
    /**
     * Buckets of [bucketSizePx] pixels (at least 1 ns) from the start of the request's range, enough
     * to cover it: the last bucket may reach past its end. E.g. 1000..2050 at 10 ns per pixel and
     * 5 px per bucket gives 21 buckets of 50 ns.
     */
    fun quantized(request: Track.DataRequest, bucketSizePx: Int): Window {
      val bucketNs = (request.samplingIntervalNs * bucketSizePx).coerceAtLeast(1)
      val range = request.range
      val buckets = (range.endNs - range.startNs + bucketNs - 1) / bucketNs
      return Window(range.startNs, bucketNs, buckets.toInt())
    }
  }
}
