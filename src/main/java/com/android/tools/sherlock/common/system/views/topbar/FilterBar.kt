/*
 * Shows a labelled text field and forwards every document change to onFilter. setFilterText raises
 * settingText while it replaces the text. The document events fired by that replacement are
 * therefore ignored, and onFilter runs once with the new text.
 */
package com.android.tools.sherlock.common.system.views.topbar

import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** A track filter field: every edit passes the whole text to [onFilter]. */
class FilterBar(private val onFilter: (String) -> Unit) : JPanel(BorderLayout(4, 0)) {
  private val field = JTextField(20)
  private var settingText = false

  init {
    isOpaque = false
    add(JLabel("Filter:"), BorderLayout.WEST)
    add(field, BorderLayout.CENTER)
    field.document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = changed()
      override fun removeUpdate(e: DocumentEvent) = changed()
      override fun changedUpdate(e: DocumentEvent) = changed()
    })
  }

  /** Replaces the text and filters once with it. */
  fun setFilterText(text: String) {
    settingText = true
    // setText on a JTextField can fire a remove and then an insert event. Both are muted by the
    // flag.
    field.text = text
    settingText = false
    onFilter(text)
  }

  private fun changed() {
    // Edits made by the user reach onFilter with the full current text.
    if (!settingText) onFilter(field.text)
  }
}
