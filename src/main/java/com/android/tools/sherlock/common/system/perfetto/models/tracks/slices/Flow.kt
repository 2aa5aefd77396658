package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

/** A flow arrow from the [begin] slice to the [end] slice. */
data class Flow(val begin: FlowEndpoint, val end: FlowEndpoint)
