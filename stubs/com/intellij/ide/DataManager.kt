// Stands in for the IntelliJ platform class com.intellij.ide.DataManager.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import java.awt.Component

class DataManager private constructor() {
  /** Data seen from [component]: the first answer of the [DataProvider]s among it and its ancestors, innermost first. */
  fun getDataContext(component: Component?): DataContext = DataContext { dataId ->
    generateSequence(component) { it.parent }
      .filterIsInstance<DataProvider>()
      .firstNotNullOfOrNull { it.getData(dataId) }
  }

  companion object {
    private val INSTANCE = DataManager()

    @JvmStatic
    fun getInstance(): DataManager = INSTANCE
  }
}
