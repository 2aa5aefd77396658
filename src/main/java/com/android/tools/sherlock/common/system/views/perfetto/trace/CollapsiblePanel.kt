/*
 * A header label over a content component; a click on the header flips the expanded flag, swaps
 * the arrow icon and hides or shows the content. Callers can set the state through setExpanded,
 * which always reports to onToggle.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace

import com.android.tools.sherlock.common.system.views.common.ThemedIcon
import com.android.tools.sherlock.common.system.views.constants.Theme
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel

/** [content] under a [title] header whose click folds or unfolds it. */
class CollapsiblePanel(
  title: String,
  private val content: Component,
  initiallyExpanded: Boolean,
  private val onToggle: (isExpanded: Boolean) -> Unit,
) : JPanel(BorderLayout()) {
  private val header = JLabel(title)
  private var expanded = initiallyExpanded

  init {
    isOpaque = false
    header.border = BorderFactory.createEmptyBorder(2, 4, 2, 4)
    header.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    header.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) = setExpanded(!expanded)
    })
    add(header, BorderLayout.NORTH)
    add(content, BorderLayout.CENTER)
    // Uses applyExpanded rather than setExpanded, so onToggle is not called during construction.
    applyExpanded(expanded)
  }

  /** Folds or unfolds the content and tells onToggle, also when nothing changed. */
  fun setExpanded(expanded: Boolean) {
    this.expanded = expanded
    applyExpanded(expanded)
    onToggle(expanded)
  }

  private fun applyExpanded(expanded: Boolean) {
    // Swapping the arrow repaints it through ThemedIcon, so it follows a theme switch.
    header.icon = ThemedIcon(if (expanded) Theme.Icon.ARROW_DOWN else Theme.Icon.ARROW_RIGHT)
    content.isVisible = expanded
    // Hiding the content changes this panel's size, so the parent layout must run again.
    revalidate()
    repaint()
  }
}
