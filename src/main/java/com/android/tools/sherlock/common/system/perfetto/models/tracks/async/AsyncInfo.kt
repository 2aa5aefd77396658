/*
 * Lists the process tracks that hold at least one slice and stores them in the load builder as
 * AsyncInfo entries grouped by upid.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.async

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.collect.ImmutableListMultimap
import com.google.common.util.concurrent.ListenableFuture

/** A process-scoped async track with slices: its perfetto [trackId] and [name]. */
data class AsyncInfo(val trackId: Long, val name: String) {
  companion object {
    /**
     * A null upid becomes 0 and a null name becomes ''. Rows are ordered by upid and then id, so
     * each upid's list is in track id order.
     */
    private const val TRACKS_SQL = """
SELECT t.id, COALESCE(t.upid, 0), COALESCE(t.name, '') FROM process_track t
WHERE EXISTS (SELECT 1 FROM slice s WHERE s.track_id = t.id)
ORDER BY t.upid, t.id"""

    /** Sets the async tracks, keyed by upid. */
    fun listAsync(data: PerfettoModel.Data.Builder): ListenableFuture<PerfettoModel.Data.Builder> =
      MoreFutures.transform(data.qe.query(TRACKS_SQL)) { result ->
        val asyncs = ImmutableListMultimap.builder<Long, AsyncInfo>()
        result.forEachRow { _, row ->
          asyncs.put(row.getLong(1), AsyncInfo(row.getLong(0), row.getString(2)))
        }
        // The built multimap is immutable, and the builder is returned for the next load step.
        data.setAsyncs(asyncs.build())
      }
  }
}
