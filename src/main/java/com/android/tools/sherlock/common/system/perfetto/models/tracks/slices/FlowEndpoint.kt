package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

/** One end of a [Flow]: the slice, its `track_id` and depth, and its start and end times. */
data class FlowEndpoint(
  val sliceId: Long,
  val trackId: Long,
  val depth: Int,
  val sliceStartTs: Long,
  val sliceEndTs: Long,
)
