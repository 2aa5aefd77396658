package com.android.tools.sherlock.common.system.perfetto.models.state

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackConfig

/** The ids of the pinned track elements, in pin order. */
class PinnedPanelsState {
  interface Listener {
    /** The whole pinned set was replaced. */
    fun onPinnedPanelsReloaded() {}

    fun onPanelPinned(id: String) {}

    fun onPanelUnpinned(id: String) {}
  }

  private val listeners = mutableListOf<Listener>()
  private val ids = mutableListOf<String>()

  val pinnedPanels: List<String>
    get() = ids.toList()

  fun addListener(l: Listener) {
    listeners.add(l)
  }

  fun isPinned(id: String): Boolean = id in ids

  fun pin(id: String) {
    if (id in ids) return
    ids.add(id)
    listeners.toList().forEach { it.onPanelPinned(id) }
  }

  fun unpin(id: String) {
    if (!ids.remove(id)) return
    listeners.toList().forEach { it.onPanelUnpinned(id) }
  }

  /** Replaces the pinned set with [ids], e.g. those saved in the editor state. */
  fun restorePinnedPanels(ids: Collection<String>) {
    this.ids.clear()
    ids.distinct().forEach { this.ids.add(it) }
    listeners.toList().forEach { it.onPinnedPanelsReloaded() }
  }

  /** Pins every element of [tracks] whose pin flag is set, in tree order. */
  fun pinDefaultPanels(tracks: TrackConfig) {
    fun visit(elements: List<TrackConfig.Element>) {
      elements.forEach {
        if (it.pin || it.ui.pin) pin(it.id)
        visit(it.children)
      }
    }
    visit(tracks.elements)
  }
}
