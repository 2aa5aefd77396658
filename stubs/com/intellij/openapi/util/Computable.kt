// Stands in for the IntelliJ platform interface com.intellij.openapi.util.Computable.
package com.intellij.openapi.util

fun interface Computable<T> {
  fun compute(): T
}
