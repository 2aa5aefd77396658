/*
 * Opens a PerfettoFileEditor on a file of plain text and checks that its component ends up showing
 * a label that starts with the trace loading error. The first label's text is polled on the Swing
 * thread every 100 ms for up to 60 seconds. The editor is disposed before the assertion, so it is
 * disposed even when the assertion fails.
 */
package com.android.tools.sherlock.common.system.views.server

import com.android.tools.sherlock.common.system.editor.PerfettoFileEditor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Component
import java.io.File
import javax.swing.JLabel
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import testutil.TestTraces
import testutil.components

class LoadableClientViewTest {
  @Test
  fun fileThatIsNotATraceEndsInTheErrorText(@TempDir dir: File) {
    val bad = File(dir, "bad.perfetto-trace").apply { writeText("this is not a trace") }
    val editor = PerfettoFileEditor(TestTraces.project(), LocalFileSystem.getInstance().findFileByPath(bad.path)!!)
    var view: Component? = null
    SwingUtilities.invokeAndWait { view = editor.component }
    val end = System.currentTimeMillis() + 60_000
    var text: String? = null
    // Stops as soon as the first label reads "Error loading", or at the deadline.
    while (text?.startsWith("Error loading") != true && System.currentTimeMillis() < end) {
      Thread.sleep(100)
      SwingUtilities.invokeAndWait { text = components(view!!).filterIsInstance<JLabel>().map { it.text }.firstOrNull() }
    }
    SwingUtilities.invokeAndWait { Disposer.dispose(editor) }
    assertTrue(text!!.startsWith("Error loading trace: '"), text)
  }
}
