/*
 * Shows a Perfetto trace file in an IDE editor tab. The PerfettoView is built lazily and is
 * disposed together with the editor. Saved state passed to setState is kept in lastState, so it
 * can be applied whether it arrives before or after the view exists. When the platform asks for
 * state, or when the editor is disposed, the view's visible time range, scroll offset, bookmarks
 * and pinned panel ids are captured. Disposal also shuts down this editor's trace processor server
 * and removes the file from the screenshot service once no editor for it remains listed.
 */
package com.android.tools.sherlock.common.system.editor

import com.android.tools.sherlock.common.system.editor.common.LazyComponentFileEditor
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.services.ScreenshotService
import com.android.tools.sherlock.common.system.services.TraceProcessorServerService
import com.android.tools.sherlock.common.system.views.perfetto.PerfettoView
import com.android.tools.sherlock.common.system.views.perfetto.trace.NewTraceComponent
import com.android.tools.sherlock.common.system.views.perfetto.trace.TraceComponent
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlagHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.PanelGroup
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.FileEditorStateLevel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent
import org.jetbrains.annotations.Nls

class PerfettoFileEditor(private val project: Project, private val file: VirtualFile) :
  LazyComponentFileEditor() {
  private val traceProcessorServerService =
    project.getService(TraceProcessorServerService::class.java)

  private var perfettoView: PerfettoView? = null

  override fun createActualComponent(): JComponent {
    val view = PerfettoView(this, project, file)
    perfettoView = view

    // Applies a state that setState stored before the view existed; without this, a restore that
    // arrives early would be lost.
    lastState?.let { view.applyState(it) }

    LOG.info("Perfetto file editor opened for file: ${file.path}")

    // Ties the view's lifetime to this editor, so disposing the editor also disposes the view.
    Disposer.register(this, view)
    return view
  }

  override fun getFile(): VirtualFile {
    return file
  }

  override fun getName(): @Nls(capitalization = Nls.Capitalization.Title) String {
    return file.name
  }

  private val screenshotService = project.getService(ScreenshotService::class.java)

  /**
   * Holds the most recent state, whether restored by setState or captured from the view; getState
   * falls back to it once the view is gone.
   */
  internal var lastState: PerfettoFileEditorState? = null

  /**
   * States of any other type are ignored. If the view is not built yet, the state is only stored
   * and is applied later in createActualComponent.
   */
  override fun setState(state: FileEditorState) {
    if (state is PerfettoFileEditorState) {
      lastState = state
      perfettoView?.applyState(state)
    }
  }

  /**
   * The level is not used. A fresh capture wins. Otherwise the last known state is returned, and a
   * default-constructed state only if nothing was ever stored.
   */
  override fun getState(level: FileEditorStateLevel): FileEditorState {
    captureAndSaveState()?.let { return it }
    return lastState ?: PerfettoFileEditorState()
  }

  /**
   * Returns null when there is no view or its content is not a trace component; otherwise builds a
   * state, caches it and returns it.
   */
  private fun captureAndSaveState(): PerfettoFileEditorState? {
    val view = perfettoView ?: return null
    val content = view.getCurrentContent()

    if (content !is TraceComponent && content !is NewTraceComponent) {
      return null
    }

    val state = PerfettoFileEditorState()

    // Exactly one branch below assigns these, and the type check above guarantees one branch runs,
    // so the reads after it never hit an uninitialized lateinit.
    lateinit var traceState: PerfettoTraceState
    lateinit var pinnedGroup: PanelGroup
    lateinit var flagHandler: FlagHandler

    if (content is TraceComponent) {
      traceState = content.state
      flagHandler = content.flagHandler
      state.scrollOffset = traceState.scrollOffset
      pinnedGroup = traceState.pinnedPanels.group
    } else if (content is NewTraceComponent) {
      traceState = content.state
      flagHandler = content.flagHandler
      // For the newer component, the scroll offset comes from the component itself rather than
      // from its trace state.
      state.scrollOffset = content.getVerticalScrollOffset()
      pinnedGroup = content.pinnedRootPanel.group
    }

    state.apply {
      filePath = file.path
      traceUuid = traceState.traceMetadata.traceUuid
      visibleStartNs = traceState.visibleTime.startNs
      visibleEndNs = traceState.visibleTime.endNs
      bookmarks.putAll(flagHandler.flags)
      // Walks the pinned panels in group order and records only Single and Group track panels; any
      // other panel kind is skipped.
      for (i in 0 until pinnedGroup.count) {
        pinnedGroup.getPanelAt(i).let { panel ->
          if (panel is TrackUiFactory.Single) {
            pinnedPanelIds.add(panel.id)
          } else if (panel is TrackUiFactory.Group) {
            pinnedPanelIds.add(panel.id)
          }
        }
      }
      // Marks this as a captured state, as opposed to the default one getState may return.
      isInitialized = true
    }

    lastState = state
    // Also update the global store in the provider
    PerfettoFileEditorProvider.latestStates[file.path] = state
    return state
  }

  /**
   * State is captured first, while the view is still attached; after perfettoView is cleared,
   * getState can only return lastState.
   */
  override fun dispose() {
    captureAndSaveState()
    perfettoView = null
    traceProcessorServerService.shutdownAndRemoveServer(this)

    // Check if there are any other editors open for this file
    val manager = FileEditorManager.getInstance(project)
    val allEditors = manager.allEditors
    val hasOtherEditors =
      allEditors.any { editor ->
        editor.file == file
      }

    // Screenshots are dropped only when the editor manager lists no editor whose file equals this
    // one.
    if (!hasOtherEditors) {
      screenshotService.removeFile(file)
    }
  }

  override fun getPreferredFocusedComponent(): Nothing? {
    return null
  }

  /**
   * Never reports unsaved changes, and property listeners are not tracked.
   */
  override fun isModified(): Boolean {
    return false
  }

  override fun isValid(): Boolean {
    return true
  }

  override fun addPropertyChangeListener(listener: PropertyChangeListener) {}

  override fun removePropertyChangeListener(listener: PropertyChangeListener) {
  }

  companion object {
    private val LOG = Logger.getInstance(PerfettoFileEditor::class.java)
  }
}
