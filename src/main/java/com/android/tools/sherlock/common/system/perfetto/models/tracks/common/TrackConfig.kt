package com.android.tools.sherlock.common.system.perfetto.models.tracks.common

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.state.PinnedPanelsState
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.CopyablePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory

/** The tree of tracks of a trace; [elements] are the top-level ones in display order. */
class TrackConfig(val elements: List<Element>) {

  /** Finds the element with [id] anywhere in the tree. */
  fun findElement(id: String): Element? = find(elements, id)

  private fun find(list: List<Element>, id: String): Element? {
    for (element in list) {
      if (element.id == id) return element
      find(element.children, id)?.let { return it }
    }
    return null
  }

  /** A track or label group; [pin] asks for it to be pinned by default. */
  class Element(
    val id: String,
    val name: String,
    val ui: TrackUiFactory,
    val pin: Boolean,
    val children: List<Element>,
  ) {
    fun createUi(state: PerfettoTraceState, pinned: PinnedPanelsState?): CopyablePanel = ui.createUi(state, pinned, this)
  }

  /**
   * Collects tracks in call order (the display order). A child may name a parent that is added
   * later: parents are looked up in [build], which can run any number of times.
   */
  class Builder {
    private class Entry(val parentId: String?, val id: String, val name: String, val ui: TrackUiFactory, val pin: Boolean)

    private val entries = mutableListOf<Entry>()

    fun addTrack(parentId: String, id: String, name: String, ui: TrackUiFactory, pin: Boolean = false) =
      entries.add(Entry(parentId, id, name, ui, pin))

    fun addLabelGroup(parentId: String?, id: String, name: String, ui: TrackUiFactory) =
      entries.add(Entry(parentId, id, name, ui, false))

    /** Entries whose parent is (not yet) added are left out. */
    fun build(): TrackConfig {
      val byParent = entries.groupBy { it.parentId }
      fun children(parentId: String?): List<Element> =
        byParent[parentId].orEmpty().map { Element(it.id, it.name, it.ui, it.pin, children(it.id)) }
      return TrackConfig(children(null))
    }
  }
}
