/*
 * Checks PerfettoTraceState's time-to-pixel mapping on the loaded sample, and the ordering rules
 * of PinnedPanelsState. At a width of 1000 px a 1 ms visible span maps 1000 ns to each pixel.
 * TraceViewportController zooms and pans while the state keeps the visible range inside the trace
 * and at or above a minimum duration. The pin test records listener calls to show that a duplicate
 * pin is ignored, that unpin removes in place, and that restore replaces the list with a single
 * reload event.
 */
package com.android.tools.sherlock.common.system.perfetto.models.state

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.TraceViewportController
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import testutil.TestTraces

class PerfettoTraceStateTest {
  @Test
  fun mapsTimeToPixelsAndBoundsTheVisibleRange() {
    val state = PerfettoTraceState(TestTraces.loadData()).apply { width = 1000.0 }
    val start = state.traceTime.startNs
    // The requested span starts 100 ns before the trace; it is shifted to the trace start and
    // keeps its 1,000,000 ns length rather than being cut.
    state.setVisibleTime(TimeSpan(start - 100, start + 999_900))
    assertEquals(TimeSpan(start, start + 1_000_000), state.visibleTime)
    assertEquals(500.0, state.timeToPx(start + 500_000))
    assertEquals(start + 250_000, state.pxToTime(250.0))
    // 1,000,000 ns over 1000 px gives a sampling interval of 1000 ns per pixel.
    assertEquals(1_000L, state.toRequest().samplingIntervalNs)

    // Zoom keeps the time under x = 280 + 250 in place, and stays between 1 µs and the trace.
    val controller = TraceViewportController(state)
    controller.zoomByFactor(530, 0.5)
    // The anchor time start + 250,000 stays a quarter of the way across: the new length is
    // 500,000, so the span starts at start + 250,000 - 125,000.
    assertEquals(TimeSpan(start + 125_000, start + 625_000), state.visibleTime)
    controller.zoomByFactor(530, 1e-9)
    assertEquals(PerfettoTraceState.MIN_VISIBLE_DURATION_NS, state.visibleTime.endNs - state.visibleTime.startNs)
    // At the minimum duration a further zoom-in changes nothing and returns false.
    assertFalse(controller.zoomByFactor(530, 0.5))
    controller.zoomByFactor(530, 1e9)
    assertEquals(state.traceTime, state.visibleTime)
    // With the whole trace visible there is nothing to pan to, so pan returns false.
    assertFalse(controller.pan(100.0))
  }

  @Test
  fun pinsInOrder() {
    val pinned = PinnedPanelsState()
    val events = mutableListOf<String>()
    pinned.addListener(object : PinnedPanelsState.Listener {
      override fun onPanelPinned(id: String) { events += "+$id" }
      override fun onPanelUnpinned(id: String) { events += "-$id" }
      override fun onPinnedPanelsReloaded() { events += "reload" }
    })
    // The second "a" is a duplicate and emits no event.
    listOf("a", "b", "c", "a").forEach(pinned::pin)
    pinned.unpin("b")
    assertEquals(listOf("a", "c"), pinned.pinnedPanels)
    // Restore emits only a reload, with no pin or unpin event per panel.
    pinned.restorePinnedPanels(listOf("c", "b"))
    assertEquals(listOf("c", "b"), pinned.pinnedPanels)
    assertEquals(listOf("+a", "+b", "+c", "-b", "reload"), events)
  }
}
