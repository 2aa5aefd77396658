// Stands in for the IntelliJ platform class com.intellij.openapi.vfs.VirtualFile, over java.io.File.
package com.intellij.openapi.vfs

import java.io.File
import java.io.InputStream

/** A file or directory on the local disk; two instances for the same path are equal. */
class VirtualFile internal constructor(private val ioFile: File) {
  /** The absolute path with '/' separators. */
  val path: String = ioFile.absolutePath.replace(File.separatorChar, '/')

  val name: String
    get() = ioFile.name

  val nameWithoutExtension: String
    get() = ioFile.nameWithoutExtension

  /** The extension without the dot, or null when the name has none. */
  val extension: String?
    get() = ioFile.extension.ifEmpty { null }

  val parent: VirtualFile?
    get() = ioFile.absoluteFile.parentFile?.let { VirtualFile(it) }

  val isDirectory: Boolean
    get() = ioFile.isDirectory

  /** The entries of a directory, by name; empty for a file. */
  val children: Array<VirtualFile>
    get() = ioFile.listFiles().orEmpty().sortedBy { it.name }.map { VirtualFile(it) }.toTypedArray()

  val inputStream: InputStream
    get() = ioFile.inputStream()

  fun findChild(name: String): VirtualFile? = File(ioFile, name).takeIf { it.exists() }?.let { VirtualFile(it) }

  /** Every read goes to the disk, so there is no cached state to refresh. */
  @Suppress("UNUSED_PARAMETER")
  fun refresh(asynchronous: Boolean, recursive: Boolean) {}

  override fun equals(other: Any?) = other is VirtualFile && other.path == path

  override fun hashCode() = path.hashCode()

  override fun toString() = "file://$path"
}
