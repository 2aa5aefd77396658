/*
 * Keeps a panel group in step with the pinned ids. It builds one panel per pinned id when created
 * and updates them on each pin, unpin or reload event. After each event that changes the group, it
 * asks the trace state for a relayout.
 */
package com.android.tools.sherlock.common.system.perfetto.models.state

import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.PanelGroup
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory

/**
 * Old architecture: the panels of [PinnedPanelsState.pinnedPanels] in pin order, kept in [group]
 * as pins come and go. Each change notifies a layout change.
 */
class PinnedPanels(private val state: PerfettoTraceState) : PinnedPanelsState.Listener {
  val group = PanelGroup()
  private val byId = HashMap<String, Panel>()

  init {
    state.pinnedPanelsState.addListener(this)
    state.pinnedPanelsState.pinnedPanels.forEach(::add)
  }

  override fun onPinnedPanelsReloaded() {
    group.clear()
    byId.clear()
    state.pinnedPanelsState.pinnedPanels.forEach(::add)
    state.notifyLayoutChanged()
  }

  override fun onPanelPinned(id: String) {
    // The byId check skips ids that are already shown. An id with no element in the track tree
    // adds nothing and triggers no relayout.
    if (id !in byId && add(id)) state.notifyLayoutChanged()
  }

  override fun onPanelUnpinned(id: String) {
    byId.remove(id)?.let {
      group.remove(it)
      state.notifyLayoutChanged()
    }
  }

  private fun add(id: String): Boolean {
    val element = state.tracks.findElement(id) ?: return false
    // A Single UI is copied with a separator, and any other UI gets a plain copy.
    val panel = when (val ui = element.createUi(state, state.pinnedPanelsState)) {
      is TrackUiFactory.Single -> ui.copyWithSeparator(0)
      else -> ui.copy(0)
    }
    byId[id] = panel
    group.add(panel)
    return true
  }
}
