// Stands in for the IntelliJ platform class com.intellij.openapi.diagnostic.Logger, over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

/**
 * Only info and warn exist here; IntelliJ's Logger also offers debug and error.
 */
class Logger private constructor(private val delegate: java.util.logging.Logger) {
  fun info(message: String) = delegate.log(Level.INFO, message)

  fun warn(message: String) = delegate.log(Level.WARNING, message)

  fun warn(message: String, t: Throwable?) = delegate.log(Level.WARNING, message, t)

  companion object {
    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = getInstance("#" + cls.name)

    @JvmStatic
    fun getInstance(category: String): Logger = Logger(java.util.logging.Logger.getLogger(category))
  }
}
