package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.google.common.util.concurrent.ListenableFuture

/**
 * A track of slices whose data comes from [handler]. [trackId] is the id that flow endpoints name
 * for this track (see [FlowEndpoint.trackId]), or -1 if none.
 */
open class SliceTrack<D : SliceDataHandler.Data>(
  qe: QueryEngine,
  id: String,
  val handler: SliceDataHandler<D>,
  val selectionType: Selection.Kind,
  val trackId: Long,
) : Track.WithQueryEngine<D>(qe, id) {
  override fun initialize(): ListenableFuture<*> = handler.initialize()

  override fun computeData(request: Track.DataRequest): ListenableFuture<D> = handler.computeData(request)

  fun getSlice(sliceId: Long): ListenableFuture<Slices> = handler.getSlice(sliceId)
}
