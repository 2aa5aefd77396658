// Stands in for the IntelliJ platform class com.intellij.openapi.application.ApplicationManager.
package com.intellij.openapi.application

object ApplicationManager {
  private val instance by lazy { Application() }

  /** The one application of this JVM, made on first use. */
  @JvmStatic
  fun getApplication(): Application = instance
}
