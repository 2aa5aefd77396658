/*
 * Builds NewTraceComponent on the Swing event thread from the sample data and checks its layout
 * and behaviour. The first test lays the component out in a 1200 by 800 panel and paints it to an
 * image. It then drives clicks through onMouseMove on the main root panel to pin, unpin and fold
 * the first track group, and checks that the pinned root panel follows the pinned state. The
 * second test reaches the trace metadata and the query engine through the IDE data context of the
 * trace info toolbar.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace

import com.android.tools.sherlock.common.system.perfetto.PerfettoDataKeys
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.perfetto.PerfettoViewConfig
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.intellij.ide.DataManager
import java.awt.BorderLayout
import java.awt.image.BufferedImage
import javax.swing.JPanel
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testutil.TestTraces
import testutil.components
import testutil.layoutTree

class NewTraceComponentTest {
  @Test
  fun laysOutPaintsFoldsAndPinsTheTracks() = SwingUtilities.invokeAndWait {
    val state = PerfettoTraceState(TestTraces.loadData())
    val component = NewTraceComponent(state, PerfettoViewConfig())
    val host = JPanel(BorderLayout()).apply {
      setSize(1200, 800)
      add(component)
    }
    repeat(2) { layoutTree(host) }
    assertTrue(state.width in 800.0..920.0, "content width ${state.width}")
    val main = component.mainTracksRootPanel
    // The main panel holds one row per top-level track element.
    assertEquals(state.tracks.elements.size, main.group.count)

    val image = BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB)
    host.printAll(image.graphics)
    // Samples every fourth pixel and requires more than four distinct colours, so a blank or
    // nearly blank paint fails.
    assertTrue((0 until 1200 step 4).flatMap { x -> (0 until 800 step 4).map { image.getRGB(x, it) } }.toSet().size > 4)

    // The first row is a group: its pin icon pins it, its label strip folds it.
    val first = main.group.getPanelAt(0) as TrackUiFactory.Group
    // onMouseMove returns the action for that point, and click runs it; clicking the same point
    // twice toggles the pin.
    main.onMouseMove({}, 262.0, 5.0, 0).click()
    assertEquals(listOf(first.id), state.pinnedPanelsState.pinnedPanels)
    assertEquals(first.id, (component.pinnedRootPanel.group.getPanelAt(0) as TrackUiFactory.Group).id)
    main.onMouseMove({}, 262.0, 5.0, 0).click()
    // Unpinning removes the group from the pinned root panel.
    assertEquals(0, component.pinnedRootPanel.group.count)
    val expanded = first.expanded
    main.onMouseMove({}, 100.0, 5.0, 0).click()
    // Folding flips whatever expansion state the group had before.
    assertEquals(!expanded, first.expanded)
  }

  @Test
  fun traceInfoToolbarReachesTheMetadataThroughTheComponentsData() = SwingUtilities.invokeAndWait {
    val state = PerfettoTraceState(TestTraces.loadData())
    val component = NewTraceComponent(state, PerfettoViewConfig())
    val toolbar = components(component).filterIsInstance<TraceInfoToolbar>().single()
    val context = DataManager.getInstance().getDataContext(toolbar)
    val metadata = context.getData(PerfettoDataKeys.TRACE_METADATA)!!
    // The keys resolve even though they are requested from the toolbar, which sits inside the
    // component.
    assertEquals(state.traceMetadata.traceUuid, metadata.entries.toMap()["trace_uuid"])
    assertEquals(state.qe, context.getData(PerfettoDataKeys.QUERY_ENGINE))
  }
}
