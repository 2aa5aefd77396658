package com.android.tools.sherlock.common.system.perfetto.models.tracks.vsync

import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.SingleCounterTrack

/**
 * The vsync signal: the counter [track] of SurfaceFlinger's vsync. Its value toggles between 0 and 1 on
 * each vsync; the vsync highlight draws the spans of its [CounterData] samples whose value is not 0.
 */
class VSync(val track: SingleCounterTrack)
