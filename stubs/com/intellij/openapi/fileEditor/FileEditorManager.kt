// Stands in for the IntelliJ platform class com.intellij.openapi.fileEditor.FileEditorManager.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

/** The editors open in a project. The host adds an editor when it shows it and removes it when it closes it. */
class FileEditorManager {
  private val editors = CopyOnWriteArrayList<FileEditor>()

  val allEditors: Array<FileEditor>
    get() = editors.toTypedArray()

  fun openEditor(editor: FileEditor) {
    editors.add(editor)
  }

  /** Removes [editor] from the open ones; the host disposes it afterwards. */
  fun closeEditor(editor: FileEditor) {
    editors.remove(editor)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
  }
}
