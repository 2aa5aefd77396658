package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TimelinePanel

/** Zooms and pans the visible time range of [state]. */
class TraceViewportController(private val state: PerfettoTraceState) {
  /**
   * Scales the visible duration by [factor] (below 1 zooms in) around the time under component
   * [x], keeping it between [PerfettoTraceState.MIN_VISIBLE_DURATION_NS] and the trace duration.
   * Returns true when the range changed.
   */
  fun zoomByFactor(x: Int, factor: Double): Boolean {
    val visible = state.visibleTime
    val duration = visible.endNs - visible.startNs
    val traceDuration = state.traceTime.endNs - state.traceTime.startNs
    val newDuration = (duration * factor).toLong()
      .coerceIn(PerfettoTraceState.MIN_VISIBLE_DURATION_NS.coerceAtMost(traceDuration), traceDuration)
    if (newDuration == duration) return false
    val anchor = state.pxToTime((x - TimelinePanel.LABEL_WIDTH).coerceIn(0.0, state.width))
    val start = anchor - ((anchor - visible.startNs).toDouble() * newDuration / duration).toLong()
    return setVisible(TimeSpan(start, start + newDuration))
  }

  /** Moves the visible range by [dx] pixels (positive: later). */
  fun pan(dx: Double): Boolean {
    val delta = state.pxToDuration(dx)
    return setVisible(TimeSpan(state.visibleTime.startNs + delta, state.visibleTime.endNs + delta))
  }

  private fun PerfettoTraceState.pxToDuration(dx: Double): Long =
    if (width <= 0) 0 else (dx * (visibleTime.endNs - visibleTime.startNs) / width).toLong()

  private fun setVisible(span: TimeSpan): Boolean {
    val old = state.visibleTime
    state.setVisibleTime(span)
    return state.visibleTime != old
  }
}
