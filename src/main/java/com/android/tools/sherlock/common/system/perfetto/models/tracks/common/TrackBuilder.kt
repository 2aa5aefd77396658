package com.android.tools.sherlock.common.system.perfetto.models.tracks.common

import com.android.tools.sherlock.common.system.models.PerfettoModel

/** Adds one kind of tracks to the builder's track config, from what the earlier load steps set. */
interface TrackBuilder {
  fun buildTracks(data: PerfettoModel.Data.Builder)
}
