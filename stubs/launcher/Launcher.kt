// Stands in for the IntelliJ platform as host: opens one trace in the plug-in's file editor inside a window.
package stubs.launcher

import com.android.tools.sherlock.common.system.editor.PerfettoFileEditorProvider
import com.android.tools.sherlock.common.system.server.TraceProcessorServerProcess.Companion.COMMAND_PROPERTY
import com.intellij.ide.ui.LafManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import kotlin.system.exitProcess

/**
 * `Launcher <trace file>` does the host's part: makes the application and the project, finds the file, asks
 * [PerfettoFileEditorProvider] for an editor and shows its component in a window. Closing the window closes and
 * disposes the editor. System property `sherlock.laf=dark` starts dark; F2 switches light/dark; Ctrl+R reopens
 * the trace in a new editor that gets the closed one's state.
 */
object Launcher {
  /** Points the trace-processor setting at the stand-in server on this JVM's class path, unless it is set. */
  fun installServerCommand() {
    if (System.getProperty(COMMAND_PROPERTY) != null) return
    val java = File(System.getProperty("java.home"), "bin/java").path
    System.setProperty(
      COMMAND_PROPERTY,
      "$java -cp ${System.getProperty("java.class.path")} stubs.traceprocessor.TraceProcessorServer",
    )
  }

  @JvmStatic
  fun main(args: Array<String>) {
    if (args.size != 1) {
      System.err.println("Usage: Launcher <trace file>")
      exitProcess(2)
    }
    installServerCommand()
    SwingUtilities.invokeLater { Host(args[0]).open() }
  }

  private class Host(private val path: String) {
    private val project = Project()
    private val provider = PerfettoFileEditorProvider()
    private val frame = JFrame()
    private var editor: FileEditor? = null

    fun open() {
      LafManager.getInstance().setDark(System.getProperty("sherlock.laf") == "dark")
      val file = LocalFileSystem.getInstance().findFileByPath(path) ?: fail("No such file: $path")
      if (!provider.accept(project, file)) fail("Not a trace file: $path")

      frame.jMenuBar = menuBar(file)
      frame.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
      frame.addWindowListener(
        object : WindowAdapter() {
          override fun windowClosing(e: WindowEvent) = exit()
        }
      )
      frame.setSize(1400, 900)
      frame.setLocationRelativeTo(null)
      show(file)
      frame.isVisible = true
    }

    private fun show(file: VirtualFile) {
      val newEditor = provider.createEditor(project, file)
      PerfettoFileEditorProvider.latestStates[file.path]?.let { newEditor.setState(it) }
      FileEditorManager.getInstance(project).openEditor(newEditor)
      editor = newEditor
      frame.title = newEditor.name
      frame.contentPane.removeAll()
      frame.contentPane.add(newEditor.component)
      frame.contentPane.revalidate()
      frame.contentPane.repaint()
    }

    /** Closes the editor, as the host does when its file is closed: no longer open, then disposed. */
    private fun closeEditor() {
      val current = editor ?: return
      editor = null
      FileEditorManager.getInstance(project).closeEditor(current)
      Disposer.dispose(current)
    }

    private fun exit() {
      closeEditor()
      Disposer.dispose(project)
      Disposer.dispose(ApplicationManager.getApplication())
      frame.dispose()
      exitProcess(0)
    }

    private fun menuBar(file: VirtualFile) =
      JMenuBar().apply {
        add(
          JMenu("File").apply {
            add(item("Reopen", KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK)) {
              closeEditor()
              show(file)
            })
            add(item("Exit", KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK)) { exit() })
          }
        )
        add(
          JMenu("View").apply {
            add(item("Toggle dark", KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0)) {
              LafManager.getInstance().let { it.setDark(!it.isDark) }
            })
          }
        )
      }

    private fun item(text: String, key: KeyStroke, action: () -> Unit) =
      JMenuItem(text).apply {
        accelerator = key
        addActionListener { action() }
      }

    private fun fail(message: String): Nothing {
      System.err.println(message)
      exitProcess(1)
    }
  }
}
