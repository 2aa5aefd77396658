package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.constants.Theme

/**
 * The time ruler above the tracks: ticks labelled with the time since the trace start in its upper
 * half (the lower half holds the flags) and the visible duration in the label strip.
 */
class TimelinePanel(private val state: PerfettoTraceState) : Panel() {
  override val preferredHeight: Double
    get() = 40.0

  override fun render(ctx: RenderContext, repainter: Repainter) {
    val visible = state.visibleTime
    ctx.drawTextCenterVert(TimeSpan.timeToString(visible.endNs - visible.startNs), 8.0, 0.0, height / 2, Theme.Color.TEXT_ALT)
    ctx.withClip(LABEL_WIDTH, 0.0, width - LABEL_WIDTH, height) {
      forEachTick(state) { x, ns ->
        ctx.drawLine(LABEL_WIDTH + x, 0.0, LABEL_WIDTH + x, height / 2, Theme.Color.TIMELINE_RULER)
        ctx.drawText(TimeSpan.timeToString(ns - state.traceTime.startNs), LABEL_WIDTH + x + 3, 2.0, Theme.Color.TEXT_MAIN)
      }
    }
    ctx.drawLine(0.0, height - 1, width, height - 1, Theme.Color.PANEL_BORDER)
  }

  companion object {
    const val LABEL_WIDTH = 280.0
    private const val MIN_TICK_SPACING_PX = 100.0

    /**
     * Calls [fn] with the content x and time of each ruler tick in the visible range. Ticks are a
     * round step (1, 2 or 5 times a power of ten ns) apart, at least [MIN_TICK_SPACING_PX].
     */
    fun forEachTick(state: PerfettoTraceState, fn: (x: Double, ns: Long) -> Unit) {
      if (state.width <= 0) return
      val visible = state.visibleTime
      val minStep = (visible.endNs - visible.startNs) * MIN_TICK_SPACING_PX / state.width
      var power = 1L
      var step = power
      while (step < minStep) {
        step = listOf(power, 2 * power, 5 * power).firstOrNull { it >= minStep } ?: (10 * power)
        power *= 10
      }
      val origin = state.traceTime.startNs
      var ns = origin + Math.floorDiv(visible.startNs - origin + step - 1, step) * step
      while (ns <= visible.endNs) {
        fn(state.timeToPx(ns), ns)
        ns += step
      }
    }
  }
}
