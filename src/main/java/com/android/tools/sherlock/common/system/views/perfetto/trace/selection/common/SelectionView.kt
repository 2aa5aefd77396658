/*
 * Keeps exactly one centered child: the UI built by the first selection, or a centered hint label.
 * The child is rebuilt each time the state reports a selection change.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

/** The selection panel's content: the view of the first selection, or a hint when nothing is selected. */
class SelectionView(private val state: PerfettoTraceState) : JPanel(BorderLayout()) {
  init {
    // Shows the current selection right away, so the view has content before the first change
    // arrives.
    show(state.selections)
    state.addListener(object : PerfettoTraceState.Listener {
      override fun onSelectionChanged(selection: Selection.Selections?) = show(selection)
    })
  }

  private fun show(selections: Selection.Selections?) {
    // Clears the previous child, so consecutive changes do not stack views.
    removeAll()
    add(selections?.firstSelection()?.buildUi(state) ?: JLabel(EMPTY_TEXT, SwingConstants.CENTER), BorderLayout.CENTER)
    // Swing needs a revalidate and a repaint after its children change.
    revalidate()
    repaint()
  }

  companion object {
    private const val EMPTY_TEXT = "Nothing selected. Click a slice or a CPU track to select it."
  }
}
