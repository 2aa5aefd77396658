// Stands in for the IntelliJ platform class com.intellij.openapi.util.Key.
package com.intellij.openapi.util

class Key<T>(private val name: String) {
  override fun toString() = name
}
