// Stands in for the IntelliJ platform enum com.intellij.openapi.fileEditor.FileEditorStateLevel.
package com.intellij.openapi.fileEditor

enum class FileEditorStateLevel { FULL, UNDO, NAVIGATION }
