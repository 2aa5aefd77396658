// Stands in for the IntelliJ platform interface com.intellij.openapi.Disposable.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
