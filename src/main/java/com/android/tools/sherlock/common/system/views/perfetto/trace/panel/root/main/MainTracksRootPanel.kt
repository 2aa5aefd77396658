/*
 * Builds the main tree of trace tracks and filters it by a text query. When the UI state is
 * initialized, `createUi` empties the group and adds one panel per element of `state.tracks`, in
 * element order, passing the pinned-panels state to each. A layout notification then follows.
 * `updateFilter` walks the group with a per-panel rule, so the query only works on panels that are
 * already built.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.main

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.state.PinnedPanelsState
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FilterablePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlagHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.HighlightHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.NewFlowHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.TrackSelectionHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.VerticalScrollModel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.common.TracksRootPanel

/**
 * The top-level [TracksRootPanel] showing all elements of the trace.
 */
class MainTracksRootPanel(
  traceState: PerfettoTraceState,
  verticalScrollModel: VerticalScrollModel,
  private val pinnedTracksState: PinnedPanelsState?,
  flagHandler: FlagHandler,
  highlightHandler: HighlightHandler,
  flowHandler: NewFlowHandler,
  selectionHandler: TrackSelectionHandler,
) : TracksRootPanel(traceState, highlightHandler, verticalScrollModel, flagHandler, flowHandler, selectionHandler) {

  override fun onUiStateInitialized() {
    createUi()
    // Notify to force a fresh layout now that elements are in place.
    state.notifyLayoutChanged()
  }

  private fun createUi() {
    // Clearing first means a repeated initialization rebuilds the list instead of appending
    // duplicate panels.
    group.clear()
    val factory = state.tracks
    factory.elements.forEach { element ->
      group.add(element.createUi(state, pinnedTracksState))
    }
  }

  /**
   * Only a `FilterablePanel` judges the query. A match gives `Include` and a miss gives
   * `DescendOrExclude`, while every other panel gets `DescendOrInclude`. How those values treat
   * child panels is decided inside `group.updateFilter`.
   */
  fun updateFilter(query: String) {
    group.updateFilter { panel ->
      when {
        panel is FilterablePanel -> if (panel.include(query)) {
          Panel.FilterValue.Include
        } else {
          Panel.FilterValue.DescendOrExclude
        }
        else -> Panel.FilterValue.DescendOrInclude
      }
    }
  }
}
