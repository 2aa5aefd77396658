/*
 * Builds a TraceComponent over the sample trace's state, lays it out on the Swing thread, and
 * paints it into an image until a pixel in a thread colour appears or 30 seconds pass. It then
 * scrolls to the end, collapses every group and checks that the next paint resets the scroll
 * offset to zero.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.constants.Theme
import java.awt.BorderLayout
import java.awt.image.BufferedImage
import javax.swing.JPanel
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testutil.TestTraces
import testutil.layoutTree
import testutil.onEdt

class TraceComponentTest {
  @Test
  fun oldArchitectureLoadsTracksAndDrawsTheirSlices() {
    val state = PerfettoTraceState(TestTraces.loadData())
    val host = JPanel(BorderLayout()).apply { setSize(1200, 800) }
    SwingUtilities.invokeAndWait {
      host.add(TraceComponent(traceState = state))
      repeat(2) { layoutTree(host) }
    }
    val sliceColours = Theme.Thread.threadColors.map { it.rgb }.toSet()
    val image = BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB)
    // Polling stops after 30 seconds, and the assert on drawn below then fails.
    val end = System.currentTimeMillis() + 30_000
    var drawn = false
    // Track data arrives asynchronously; each paint shows what has arrived.
    while (!drawn && System.currentTimeMillis() < end) {
      SwingUtilities.invokeAndWait { host.printAll(image.graphics) }
      // Samples every second pixel in each direction, 600 by 400 points, looking for any colour in
      // the thread palette.
      drawn = (0 until 800 step 2).any { y -> (0 until 1200 step 2).any { x -> image.getRGB(x, y) in sliceColours } }
      if (!drawn) Thread.sleep(200)
    }
    assertTrue(state.width > 0)
    assertTrue(drawn, "no slice drawn")
    // Scrolled to the end, collapsing all groups shows them from the top on the next paint.
    val scrolled = onEdt {
      state.scrollOffset = state.maxScrollOffset
      state.setAllGroupsExpanded(false)
      host.printAll(image.graphics)
      state.scrollOffset
    }
    assertEquals(0.0, scrolled)
  }
}
