/*
 * Tests MainTracksRootPanel's track tree: which rows a filter query leaves, and where a flow's end
 * lands when its track is inside a collapsed group. The root helper wires the panel with fresh
 * handlers and sets the state width to 1000. Rows are read back through PanelSearchUtils by panel
 * id. In the flow test, the source track must be initialized before its slice is fetched, and
 * updateFlows's callback must fire before flowsToRender is read.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackConfig
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.TrackSelectionHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.VerticalScrollModel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.main.MainTracksRootPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testutil.TestTraces

/** The main track tree: the filter, and flow ends found through [PanelSearchUtils]. */
class PanelTreeTest {
  /**
   * Draws nothing; the tree tests need a track panel only to fill a row.
   */
  private class BlankPanel(state: PerfettoTraceState) : TrackPanel<BlankPanel>(state) {
    override fun renderTrack(ctx: RenderContext, repainter: Panel.Repainter, width: Double, height: Double) {}
  }

  /**
   * A caller passes its own NewFlowHandler when it must read the flows afterwards; the default one
   * can't be reached once the root is built.
   */
  private fun root(state: PerfettoTraceState, flows: NewFlowHandler = NewFlowHandler(state, VerticalScrollModel {})) =
    MainTracksRootPanel(state, VerticalScrollModel {}, state.pinnedPanelsState, FlagHandler(state, TimelinePanel.LABEL_WIDTH),
                        HighlightHandler(state, TimelinePanel.LABEL_WIDTH), flows, TrackSelectionHandler {}).also { state.width = 1000.0 }

  @Test
  fun filterShowsMatchesWithTheirGroupsAndUnfilterableTracks() {
    fun single(filterable: Boolean) = TrackUiFactory.single({ BlankPanel(it) }, filterable, RenderContext.Truncate.RIGHT)
    val tracks = TrackConfig.Builder().apply {
      listOf("app", "cpu", "gpu").forEach { addLabelGroup(null, it, it, TrackUiFactory.group({ TitlePanel(it) }, true)) }
      addTrack("app", "main", "main", single(true))
      addTrack("app", "render", "RenderThread", single(true))
      addTrack("cpu", "cpu0", "CPU 0", single(false))
      addTrack("gpu", "mem", "GPU memory", single(true))
    }.build()
    val root = root(PerfettoTraceState(TestTraces.loadData().copy(tracks = tracks)))
    fun shown(query: String) = root.updateFilter(query).let { PanelSearchUtils.rows(root.group).map { PanelSearchUtils.idOf(it.panel) } }
    // "render" matches only RenderThread, so its group app shows without main. cpu0 is not
    // filterable, so it stays with its group. gpu and mem drop out.
    assertEquals(listOf("app", "render", "cpu", "cpu0"), shown("render"))
    // A match on the app group's label, in another case, keeps every track of that group.
    assertEquals(listOf("app", "main", "render", "cpu", "cpu0"), shown("APP"))
    assertEquals(listOf("app", "main", "render", "cpu", "cpu0", "gpu", "mem"), shown(""))
  }

  @Test
  fun flowEndsAtTheMiddleOfTheCollapsedGroupHoldingItsTrack() {
    val state = PerfettoTraceState(TestTraces.loadData())
    val flows = NewFlowHandler(state, VerticalScrollModel {})
    val group = root(state, flows).group
    fun trackOf(sliceId: Long) = state.qe.query("SELECT track_id FROM slice WHERE id = ?", sliceId).get().getRow(0).getLong(0)
    // The sample's flow runs from slice 5 to slice 6, read as on a click once the track is initialized.
    val source = PanelSearchUtils.findAndExpandTrack(group, trackOf(5), false)!!.sliceTrack
    source.initialize().get()
    val target = trackOf(6)
    val path = PanelSearchUtils.findTrackPath(group, target)!!
    // Collapses the innermost group on the target's path, so the flow has to end on that group's
    // header.
    val collapsed = path.groups.last().apply { expanded = false }
    val done = CountDownLatch(1)
    flows.updateFlows(Selection.Selections(listOf(source.getSlice(5).get())), listOf(group)) { done.countDown() }
    assertTrue(done.await(20, TimeUnit.SECONDS))
    val groupY = PanelSearchUtils.findPanelY(group, collapsed)!!
    // With the track hidden, the flow's end y is the collapsed group's top plus half its header
    // height.
    assertEquals(groupY + collapsed.headerHeight / 2, flows.flowsToRender.single().end.y)

    // With true, the search expands the collapsed group, as the next asserts show, and the track's
    // y moves below the group's top.
    PanelSearchUtils.findAndExpandTrack(group, target, true)
    assertTrue(collapsed.expanded)
    assertTrue(PanelSearchUtils.findPanelYByTrackId(group, target)!! > groupY)
  }
}
