// Stands in for the IntelliJ platform class com.intellij.openapi.actionSystem.DataKey.
package com.intellij.openapi.actionSystem

/** A typed name under which a [DataProvider] serves a value. */
class DataKey<T> private constructor(val name: String) {
  fun `is`(dataId: String): Boolean = name == dataId

  override fun toString() = name

  companion object {
    @JvmStatic
    fun <T> create(name: String): DataKey<T> = DataKey(name)
  }
}
