/*
 * Shows only the pinned tracks, and keeps them in step with `PinnedPanelsState` through a listener
 * registered at construction. `trackPanels` maps each pinned id to the exact panel placed in
 * `group`, so an unpin can remove that panel. A reload or UI initialization rebuilds everything in
 * `pinnedPanels` order, and a pin appends one panel. Each change that alters the group is followed
 * by `notifyLayoutChanged`. With a null state no listener is added and the panel stays empty.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.main

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.state.PinnedPanelsState
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.CopyablePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlagHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.HighlightHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.NewFlowHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.TrackSelectionHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.VerticalScrollModel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.common.TracksRootPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory

import java.util.HashMap

/**
 * A [TracksRootPanel] that only shows the currently pinned panels.
 */
class PinnedTracksRootPanel(
  traceState: PerfettoTraceState,
  verticalScrollModel: VerticalScrollModel,
  private val pinnedPanelsState: PinnedPanelsState?,
  flagHandler: FlagHandler,
  highlightHandler: HighlightHandler,
  flowHandler: NewFlowHandler,
  selectionHandler: TrackSelectionHandler,
) : TracksRootPanel(traceState, highlightHandler, verticalScrollModel, flagHandler, flowHandler, selectionHandler) {
  /**
   * Must mirror the contents of `group`: every add or remove on the group is paired with the same
   * change here, and `createUi` clears both together.
   */
  private val trackPanels: HashMap<String, Panel> = HashMap()

  init {
    setupPinnedPanelsListener()
  }

  private fun setupPinnedPanelsListener() {
    pinnedPanelsState?.let {
      it.addListener(object : PinnedPanelsState.Listener {
        override fun onPinnedPanelsReloaded() {
          createUi()
          state.notifyLayoutChanged()
        }

        // An id already in the map is ignored, so a repeated pin event cannot add a second panel.
        // An id that `findElement` cannot resolve is dropped without any layout change. The build
        // steps duplicate those in `createUi`, so a change to one should be made to both.
        override fun onPanelPinned(id: String) {
          if (trackPanels.contains(id)) {
            return
          }
          val factory = state.tracks
          factory.findElement(id)?.let { element ->
            val singlePanel = element.createUi(state, pinnedPanelsState)
            // `TrackUiFactory.Single` results use `copyWithSeparator(0)` and all others use
            // `copy(0)`, so the group holds the returned `CopyablePanel` rather than the panel
            // `createUi` produced.
            val panel: CopyablePanel = when (singlePanel) {
              is TrackUiFactory.Single -> singlePanel.copyWithSeparator(0)
              else -> singlePanel.copy(0)
            }
            // New pins go to the end of the group, so the on-screen order follows pin order until
            // the next reload reapplies the `pinnedPanels` order.
            trackPanels[id] = panel
            group.add(panel)
            state.notifyLayoutChanged()
          }
        }

        // Removing an unknown id returns null, so nothing is removed and no layout notification is
        // sent.
        override fun onPanelUnpinned(id: String) {
          trackPanels.remove(id)?.let {
            group.remove(it)
            state.notifyLayoutChanged()
          }
        }
      })
    }
  }

  override fun onUiStateInitialized() {
    createUi()
    // Notify to force a fresh layout now that elements are in place.
    state.notifyLayoutChanged()
  }

  private fun createUi() {
    group.clear()
    // The map is cleared with the group so no stale id survives the rebuild and blocks a later pin
    // of that id.
    trackPanels.clear()
    pinnedPanelsState?.let {
      // Panels are added in pinnedPanels order.
      it.pinnedPanels.let { panelIds ->
        panelIds.forEach { id ->
          val factory = state.tracks
          // Ids with no matching element are skipped and get no map entry, so a later pin event
          // for them tries again.
          factory.findElement(id)?.let { element ->
            val singlePanel = element.createUi(state, pinnedPanelsState)
            val panel: CopyablePanel = when (singlePanel) {
              is TrackUiFactory.Single -> singlePanel.copyWithSeparator(0)
              else -> singlePanel.copy(0)
            }
            trackPanels[id] = panel
            group.add(panel)
          }
        }
      }
    }
  }
}
