// Stands in for the IntelliJ platform enum com.intellij.openapi.fileEditor.FileEditorPolicy.
package com.intellij.openapi.fileEditor

/** Whether the host also shows its default editor for a file this provider accepts. */
enum class FileEditorPolicy { NONE, HIDE_DEFAULT_EDITOR }
