// Stands in for the IntelliJ platform interface com.intellij.openapi.fileEditor.FileEditorProvider.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Registered in plugin.xml; the host asks it whether it opens a file and for the editor. */
interface FileEditorProvider {
  fun accept(project: Project, file: VirtualFile): Boolean

  fun createEditor(project: Project, file: VirtualFile): FileEditor

  fun getEditorTypeId(): String

  fun getPolicy(): FileEditorPolicy
}
