package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import javax.swing.JComponent
import javax.swing.JScrollBar
import kotlin.math.max

/** A component whose content scrolls vertically by [scroll], with its own [verticalScrollbar]. */
abstract class ScrollablePanel(val scroll: VerticalScrollState) : JComponent() {
  /** A vertical scroll position within 0..[maxVertScrollOffset]. */
  interface VerticalScrollState {
    val vertScrollOffset: Double
    var maxVertScrollOffset: Double

    /** Moves to [y], clamped; true when the offset changed. */
    fun scrollToY(y: Double): Boolean

    /** A scroll by the user (wheel, keys, scrollbar); true when the offset changed. */
    fun scrollBy(dy: Double): Boolean

    companion object {
      /** No vertical scrolling. */
      val NONE: VerticalScrollState = object : VerticalScrollState {
        override val vertScrollOffset = 0.0
        override var maxVertScrollOffset: Double
          get() = 0.0
          set(_) {}

        override fun scrollToY(y: Double) = false

        override fun scrollBy(dy: Double) = false
      }
    }
  }

  val verticalScrollbar = JScrollBar(JScrollBar.VERTICAL)
  private var updatingBar = false

  init {
    verticalScrollbar.addAdjustmentListener {
      if (!updatingBar && scroll.scrollBy(it.value - scroll.vertScrollOffset)) repaint()
    }
  }

  /** Puts the scrollbar at the scroll position, over content of viewport height + maximum offset. */
  fun updateVerticalBar() {
    updatingBar = true
    val extent = max(height, 1)
    verticalScrollbar.setValues(scroll.vertScrollOffset.toInt(), extent, 0, extent + scroll.maxVertScrollOffset.toInt())
    verticalScrollbar.blockIncrement = extent
    verticalScrollbar.unitIncrement = 20
    updatingBar = false
  }
}
