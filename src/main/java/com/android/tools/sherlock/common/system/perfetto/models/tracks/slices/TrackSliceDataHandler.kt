package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture

/**
 * The slices of the perfetto tracks [trackIds] (a thread, GPU queue or Vulkan event track), selected
 * as [Slices] under [title]. Also resolves the row a slice is drawn on: its depth in the handler's table.
 */
open class TrackSliceDataHandler(
  private val qe: QueryEngine,
  id: String,
  private val trackIds: List<Long>,
  private val title: String,
) : SliceDataHandler<SliceDataHandler.Data>(qe, id), SliceDepthResolver {
  // The ids are numbers, written into the clause that initialize() materializes.
  override fun getSourceTableClause(): String = "slice WHERE track_id IN (${trackIds.joinToString()})"

  override fun createData(request: Track.DataRequest, rows: Int) = Data(request, rows)

  override fun buildSlices(result: QueryEngine.Result) = Slices(result, title)

  override fun buildSlices(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows) = Slices(row, args, flows, title)

  // The table exists only once initialized, which a track in a never-drawn group was not.
  override fun resolveDepth(sliceId: Long): ListenableFuture<Int> = MoreFutures.transformAsync(initialize()) {
    MoreFutures.transform(qe.query("SELECT depth FROM ${tableName("materialized_slices")} WHERE id = ?", sliceId)) {
      if (it.numRows == 0) 0 else it.getRow(0).getInt(0)
    }
  }
}
