package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

/** A region to repaint, in the coordinates of the panel that reports it. */
data class Area(val x: Double, val y: Double, val width: Double, val height: Double) {
  companion object {
    val FULL = Area(0.0, 0.0, Double.MAX_VALUE, Double.MAX_VALUE)
  }
}
