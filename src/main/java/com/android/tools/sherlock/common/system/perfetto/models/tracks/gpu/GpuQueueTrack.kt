package com.android.tools.sherlock.common.system.perfetto.models.tracks.gpu

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.TrackSliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine

/**
 * The render-stage slices ([SliceDataHandler.Data]) of [queues], which share a trackGroupId; id
 * "gpu_queue_<trackGroupId>". Flows name it by the first queue's track id.
 */
class GpuQueueTrack(qe: QueryEngine, queues: List<GpuInfo.Queue>) : SliceTrack<SliceDataHandler.Data>(
  qe,
  "gpu_queue_${queues.first().trackGroupId}",
  TrackSliceDataHandler(qe, "gpu_queue_${queues.first().trackGroupId}", queues.map { it.trackId }, queues.first().display),
  Selection.Kind.slice,
  queues.first().trackId,
)
