/*
 * Lays out the trace control buttons in a left-aligned row: each one first changes the trace state
 * or the flags, then calls onChange. The filter bar is added as given; it reports queries through
 * its own callback, not through onChange.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.common.ThemedIcon
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlagHandler
import com.android.tools.sherlock.common.system.views.topbar.FilterBar
import java.awt.FlowLayout
import javax.swing.AbstractButton
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JToggleButton

/**
 * The trace controls: expand / collapse all track groups, the vsync highlight, clearing the flags
 * and the [filterBar]. [onChange] runs after each change, to lay out and redraw the tracks.
 */
class TraceControlsToolbar(
  private val state: PerfettoTraceState,
  private val flagHandler: FlagHandler,
  filterBar: FilterBar,
  private val onChange: () -> Unit,
) : JPanel(FlowLayout(FlowLayout.LEFT, 4, 2)) {
  init {
    isOpaque = false
    add(button(JButton(ThemedIcon(Theme.Icon.UNFOLD_MORE)), "Expand all") { state.setAllGroupsExpanded(true) })
    add(button(JButton(ThemedIcon(Theme.Icon.UNFOLD_LESS)), "Collapse all") { state.setAllGroupsExpanded(false) })
    // Starts in the state's current vsync setting.
    val vsync = JToggleButton("VSync", state.vsyncHighlight)
    // isSelected is read after Swing has flipped the toggle, so the state takes the new value.
    add(button(vsync, "Highlight vsync periods") { state.vsyncHighlight = vsync.isSelected })
    // Clearing the flags goes through setFlags, which notifies the flag listeners.
    add(button(JButton(ThemedIcon(Theme.Icon.FLAG_GREYED)), "Clear flags") { flagHandler.setFlags(emptyMap()) })
    add(filterBar)
  }

  private fun button(b: AbstractButton, tooltip: String, action: () -> Unit) = b.apply {
    toolTipText = tooltip
    // Not focusable, so a click leaves keyboard focus where it was, for example on the trace
    // canvas.
    isFocusable = false
    addActionListener {
      action()
      onChange()
    }
  }
}
