package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction

import java.awt.event.InputEvent

/**
 * The tracks selected by a click on their label strip, by element id. A plain click selects one
 * track (or clears it when it is the only one); ctrl/cmd-click adds or removes a track.
 */
class TrackSelectionHandler(private val onChange: () -> Unit) {
  private val selected = LinkedHashSet<String>()

  fun isSelected(id: String): Boolean = id in selected

  fun select(id: String, mods: Int) {
    val toggle = mods and (InputEvent.CTRL_DOWN_MASK or InputEvent.META_DOWN_MASK) != 0
    when {
      toggle -> if (!selected.remove(id)) selected.add(id)
      selected == setOf(id) -> selected.clear()
      else -> {
        selected.clear()
        selected.add(id)
      }
    }
    onChange()
  }

  fun clear() {
    if (selected.isEmpty()) return
    selected.clear()
    onChange()
  }
}
