// Stands in for the IntelliJ platform interface com.intellij.openapi.fileEditor.FileEditorState.
package com.intellij.openapi.fileEditor

/** A saved editor state, handed back to a new editor of the same file. */
interface FileEditorState {
  fun canBeMergedWith(otherState: FileEditorState, level: FileEditorStateLevel): Boolean = false
}
