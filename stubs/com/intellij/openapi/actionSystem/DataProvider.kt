// Stands in for the IntelliJ platform interface com.intellij.openapi.actionSystem.DataProvider.
package com.intellij.openapi.actionSystem

/** A component that answers data requests by id (see [DataKey]) for itself and the components inside it. */
fun interface DataProvider {
  fun getData(dataId: String): Any?
}
