/*
 * Adds a button that opens a dialog listing the trace metadata as a Compose key-value table. The
 * metadata is looked up through the IntelliJ data context of the button, so the button shows it
 * only when an enclosing component supplies TRACE_METADATA.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.graphics.Color
import com.android.tools.sherlock.common.system.perfetto.PerfettoDataKeys
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.info.KeyValueTable
import com.intellij.ide.DataManager
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingUtilities
import org.jetbrains.jewel.ui.component.Text

/** A button that shows the metadata of the trace it sits in, taken from its data context. */
class TraceInfoToolbar : JPanel(FlowLayout(FlowLayout.RIGHT, 4, 2)) {
  init {
    isOpaque = false
    add(JButton("Trace info").apply { addActionListener { showTraceInfo() } })
  }

  private fun showTraceInfo() {
    // With no metadata in the context, the click does nothing.
    val metadata = DataManager.getInstance().getDataContext(this).getData(PerfettoDataKeys.TRACE_METADATA) ?: return
    // Each value becomes a text composable, in the order of the metadata entries.
    val rows = metadata.entries.map { (name, value) -> name to @Composable { Text(value) } }
    val table = ComposePanel().apply {
      // The theme's background behind the unstriped rows keeps the text readable in light and dark.
      val background = Color(Theme.Color.BACKGROUND.rgb)
      setContent {
        Box(Modifier.fillMaxSize().background(background).verticalScroll(rememberScrollState())) { KeyValueTable(rows) }
      }
    }
    // The dialog belongs to the button's window and is modeless, so the trace stays usable while
    // it is open.
    JDialog(SwingUtilities.getWindowAncestor(this), "Trace info").apply {
      contentPane = table
      setSize(700, 450)
      setLocationRelativeTo(this@TraceInfoToolbar)
      isVisible = true
    }
  }
}
