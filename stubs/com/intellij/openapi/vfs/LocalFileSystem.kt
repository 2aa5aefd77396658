// Stands in for the IntelliJ platform class com.intellij.openapi.vfs.LocalFileSystem.
package com.intellij.openapi.vfs

import java.io.File

class LocalFileSystem private constructor() {
  /** The file at [path], or null when nothing exists there. */
  fun findFileByPath(path: String): VirtualFile? =
    File(path).toPath().toAbsolutePath().normalize().toFile().takeIf { it.exists() }?.let { VirtualFile(it) }

  companion object {
    private val INSTANCE = LocalFileSystem()

    @JvmStatic
    fun getInstance(): LocalFileSystem = INSTANCE
  }
}
