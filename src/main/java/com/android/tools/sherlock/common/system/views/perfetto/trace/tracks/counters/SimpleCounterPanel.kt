package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.counters

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.SingleCounterTrack
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.common.CounterGraphPanel
import java.util.Locale

/** The values of one counter as a step graph; the hover shows the value with the counter's unit. */
class SimpleCounterPanel(state: PerfettoTraceState, private val track: SingleCounterTrack) :
  CounterGraphPanel<SimpleCounterPanel>(state, track) {
  override fun formatValue(value: Double): String {
    val number =
      if (value == Math.rint(value)) String.format(Locale.US, "%,d", value.toLong()) else String.format(Locale.US, "%,.2f", value)
    return if (track.counter.unit.isEmpty()) number else "$number ${track.counter.unit}"
  }
}
