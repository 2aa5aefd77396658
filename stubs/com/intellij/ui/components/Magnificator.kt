// Stands in for the IntelliJ platform interface com.intellij.ui.components.Magnificator.
package com.intellij.ui.components

import java.awt.Point

/** Maps the point under a pinch gesture to the point that should stay under it after zooming by [scale]. */
fun interface Magnificator {
  fun magnify(scale: Double, at: Point): Point

  companion object {
    /** Client property under which a component keeps its Magnificator. */
    const val CLIENT_PROPERTY_KEY = "Magnificator"
  }
}
