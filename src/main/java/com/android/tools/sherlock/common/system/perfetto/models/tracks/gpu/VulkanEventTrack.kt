package com.android.tools.sherlock.common.system.perfetto.models.tracks.gpu

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.TrackSliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine

/** The Vulkan API event slices ([SliceDataHandler.Data]) of [event]'s track; id "vk_events_<track id>". */
class VulkanEventTrack(qe: QueryEngine, event: GpuInfo.VkApiEvent) : SliceTrack<SliceDataHandler.Data>(
  qe,
  "vk_events_${event.trackId}",
  TrackSliceDataHandler(qe, "vk_events_${event.trackId}", listOf(event.trackId), event.display),
  Selection.Kind.slice,
  event.trackId,
)
