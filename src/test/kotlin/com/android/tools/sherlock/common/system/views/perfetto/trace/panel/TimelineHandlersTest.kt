/*
 * Drives TimelineRootPanel with mouse events: a click toggles a flag, and drags create, move and
 * clear a highlight range. A visible span of 1 ms over a width of 1000 makes 1 px equal 1,000 ns.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.main.TimelineRootPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testutil.TestTraces

class TimelineHandlersTest {
  /** Content x = 280 + px; 1 px = 1 µs here. */
  @Test
  fun timelineClicksToggleFlagsAndDragsHighlightARange() {
    val state = PerfettoTraceState(TestTraces.loadData()).apply { width = 1000.0 }
    val start = state.traceTime.startNs.also { state.setVisibleTime(TimeSpan(it, it + 1_000_000)) }
    val flags = FlagHandler(state, TimelinePanel.LABEL_WIDTH)
    val highlight = HighlightHandler(state, TimelinePanel.LABEL_WIDTH)
    val timeline = TimelineRootPanel(state, flags, highlight).apply { layout(1280.0) }

    assertTrue(timeline.onMouseMove({}, 680.0, 30.0, 0).click())
    // x 680 is 400 px into the content, so the flag sits at start + 400,000 ns.
    assertEquals(setOf(start + 400_000), flags.flags.keys)
    timeline.onMouseMove({}, 683.0, 30.0, 0).click()
    // A click 3 px from the existing flag removes it instead of adding a second one.
    assertTrue(flags.flags.isEmpty())

    timeline.onDragStart(380.0, 10.0, 0)!!.apply { onDrag(480.0, 10.0); onDragEnd(680.0, 10.0) }
    // The range comes from the drag's start at 380 and its end at 680, which are 100 and 400 px
    // into the content; the point at 480 is passed along the way.
    assertEquals(TimeSpan(start + 100_000, start + 400_000), highlight.highlight)
    // A hovered edge moves, even when the drag starts below the timeline; a click clears.
    timeline.onMouseMove({}, 681.0, 10.0, 0)
    timeline.onDragStart(681.0, 100.0, 0)!!.onDragEnd(780.0, 100.0)
    // The hovered right edge at 681 is dragged to 780, so the end moves to 500 px and the start
    // stays.
    assertEquals(TimeSpan(start + 100_000, start + 500_000), highlight.highlight)
    timeline.onDragStart(900.0, 10.0, 0)!!.onDragEnd(900.0, 10.0)
    assertEquals(null, highlight.highlight)
  }
}
