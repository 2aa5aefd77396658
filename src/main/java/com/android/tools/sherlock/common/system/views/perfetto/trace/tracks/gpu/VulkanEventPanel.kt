package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.gpu

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.gpu.GpuInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.gpu.VulkanEventTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices.SlicePanel

/** The Vulkan API calls of one event track, drawn as slices; [track] holds them, so [event] is not read. */
class VulkanEventPanel(state: PerfettoTraceState, @Suppress("UNUSED_PARAMETER") event: GpuInfo.VkApiEvent, track: VulkanEventTrack) :
  SlicePanel<SliceDataHandler.Data>(state, track)
