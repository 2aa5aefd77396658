/*
 * Hosts a Perfetto file editor's content in a grid-bag panel. It starts with a client view that
 * begins loading at construction, and trace components replace it once set. Editor state can be
 * applied at any time: a trace component already showing restores it at once, otherwise it waits
 * in pendingState until doSetContent installs one. Theme changes trigger a repaint.
 */
package com.android.tools.sherlock.common.system.views.perfetto

import com.android.tools.sherlock.common.system.editor.PerfettoFileEditor
import com.android.tools.sherlock.common.system.editor.PerfettoFileEditorState
import com.android.tools.sherlock.common.system.models.ClientModel
import com.android.tools.sherlock.common.system.services.SherlockThemeService
import com.android.tools.sherlock.common.system.views.common.ParentView
import com.android.tools.sherlock.common.system.views.constants.ThemePalette
import com.android.tools.sherlock.common.system.views.perfetto.trace.NewTraceComponent
import com.android.tools.sherlock.common.system.views.perfetto.trace.TraceComponent
import com.android.tools.sherlock.common.system.views.server.LoadableClientView
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import java.awt.Component
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JComponent
import kotlin.reflect.KClass
import org.jetbrains.annotations.VisibleForTesting

/**
 * Container view of a Perfetto file editor. It restores the editor state of the currently opened
 * trace when its content is set.
 */
class PerfettoView(
  private val fileEditor: FileEditor,
  project: Project,
  file: VirtualFile,
  config: PerfettoViewConfig = PerfettoViewConfig()
) : ParentView(GridBagLayout()) {

  /**
   * Records the class of each installed component in order, but only in unit test mode.
   */
  @VisibleForTesting
  val trackedStates: MutableList<KClass<out JComponent>> = mutableListOf()

  /**
   * State from applyState that no trace component has consumed yet. It is cleared once one
   * restores it.
   */
  private var pendingState: PerfettoFileEditorState? = null

  init {
    val loadableClientView =
      LoadableClientView(
        project,
        fileEditor,
        ClientModel(project),
        this,
        file,
        config = config)
    setContent(loadableClientView)
    loadableClientView.load()

    SherlockThemeService.getInstance().addListener(object : SherlockThemeService.ThemeChangedListener {
      override fun onThemeChanged(newPalette: ThemePalette) {
        this@PerfettoView.repaint()
      }
    }, this)
  }

  fun getCurrentContent(): Component? {
    return if (components.isEmpty()) null else getComponent(0)
  }

  /**
   * Applies given state to the currently loaded content, or keeps it pending until the content is set.
   */
  fun applyState(state: PerfettoFileEditorState) {
    // The state is stored first, so if the current content is not a trace component, such as the
    // loading client view, doSetContent can apply it later.
    pendingState = state

    val content = getCurrentContent()
    if (content is TraceComponent) {
      content.restoreState(state)
      pendingState = null
    } else if (content is NewTraceComponent) {
      content.restoreState(state)
      pendingState = null
    }
  }

  override fun doSetContent(content: JComponent) {
    val lastState = (fileEditor as? PerfettoFileEditor)?.lastState

    when (content) {
      is TraceComponent -> {
        // A pending state wins over the editor's lastState.
        if (pendingState != null) {
          content.restoreState(pendingState!!)
          pendingState = null
        } else if (lastState != null) {
          content.restoreState(lastState)
        }
      }
      is NewTraceComponent -> {
        // Unlike the older component, this one always restores. It falls back to a default state
        // when neither a pending state nor a lastState exists.
        val stateToRestore = pendingState ?: lastState ?: PerfettoFileEditorState()
        content.restoreState(stateToRestore)
        pendingState = null
      }
    }

    // Set the content of this panel.
    removeAll()
    // removeAll drops the previous content, so the new one becomes the child at index 0 that
    // getCurrentContent returns.
    add(content, GridBagConstraints())
    revalidate()
    repaint()

    // Only used for testing
    if (application.isUnitTestMode) {
      trackedStates.add(content::class)
    }
  }

  override fun dispose() {}
}
