// Stands in for the IntelliJ platform interface com.intellij.ui.components.ZoomableViewport (pinch-to-zoom target).
package com.intellij.ui.components

import java.awt.Point

interface ZoomableViewport {
  fun getMagnificator(): Magnificator?

  fun magnificationStarted(at: Point?)

  fun magnificationFinished(magnification: Double)

  fun magnify(magnification: Double)
}
