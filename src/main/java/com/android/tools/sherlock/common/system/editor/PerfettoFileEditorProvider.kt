package com.android.tools.sherlock.common.system.editor

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Opens Perfetto trace files (by extension) in a [PerfettoFileEditor]; registered in plugin.xml. */
class PerfettoFileEditorProvider : FileEditorProvider {
  override fun accept(project: Project, file: VirtualFile): Boolean =
    !file.isDirectory && file.extension?.lowercase() in TRACE_EXTENSIONS

  override fun createEditor(project: Project, file: VirtualFile): FileEditor = PerfettoFileEditor(project, file)

  override fun getEditorTypeId(): String = EDITOR_TYPE_ID

  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR

  companion object {
    private const val EDITOR_TYPE_ID = "perfetto-trace-editor"
    private val TRACE_EXTENSIONS = setOf("perfetto-trace", "pftrace", "trace")

    /** The latest state each editor saved, by file path, so a reopened trace can get it back through setState. */
    val latestStates: MutableMap<String, PerfettoFileEditorState> = mutableMapOf()
  }
}
