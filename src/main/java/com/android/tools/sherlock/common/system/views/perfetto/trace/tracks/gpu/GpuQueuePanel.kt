package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.gpu

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.gpu.GpuInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.gpu.GpuQueueTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices.SlicePanel

/** The render stages of a GPU queue group, drawn as slices; [track] holds them all, so [queue] (its first) is not read. */
class GpuQueuePanel(state: PerfettoTraceState, @Suppress("UNUSED_PARAMETER") queue: GpuInfo.Queue, track: GpuQueueTrack) :
  SlicePanel<SliceDataHandler.Data>(state, track)
