// Stands in for the IntelliJ platform class com.intellij.openapi.util.SystemInfo.
package com.intellij.openapi.util

object SystemInfo {
  @JvmField
  val isMac: Boolean = System.getProperty("os.name").lowercase().startsWith("mac")
}
