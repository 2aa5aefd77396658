package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine

/** The flows that begin or end at slice [sliceId]. */
class SliceFlows(val sliceId: Long, val flows: List<Flow>) {
  companion object {
    /** No slice (id -1) and no flows. */
    val EMPTY = SliceFlows(-1, emptyList())

    /** The flows touching [sliceId], each as two endpoints of five columns (see [of]). */
    fun flowsSql(sliceId: Long): String =
      """
      SELECT b.id, b.track_id, b.depth, b.ts, b.ts + b.dur, e.id, e.track_id, e.depth, e.ts, e.ts + e.dur
      FROM flow f
      JOIN slice b ON b.id = f.slice_out
      JOIN slice e ON e.id = f.slice_in
      WHERE f.slice_out = $sliceId OR f.slice_in = $sliceId
      ORDER BY f.id
      """
        .trimIndent()

    fun of(result: QueryEngine.Result, sliceId: Long): SliceFlows {
      val flows = mutableListOf<Flow>()
      result.forEachRow { _, row ->
        fun endpoint(c: Int) = FlowEndpoint(row.getLong(c), row.getLong(c + 1), row.getInt(c + 2), row.getLong(c + 3), row.getLong(c + 4))
        flows += Flow(endpoint(0), endpoint(5))
      }
      return SliceFlows(sliceId, flows)
    }
  }
}
