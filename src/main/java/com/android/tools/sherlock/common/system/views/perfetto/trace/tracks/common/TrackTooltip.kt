package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.common

import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TextMeasurer

/** The hover text a track panel draws over its content, next to the mouse at ([x], [y]). */
class TrackTooltip(private val text: String, private val x: Double, private val y: Double) {
  /**
   * Draws the text in a box right of the mouse, or left of it when the box would cross [width]; the
   * box stays within [height].
   */
  fun render(ctx: RenderContext, width: Double, height: Double) {
    val size = TextMeasurer.measure(text)
    val boxWidth = size.width + 2 * PADDING
    val boxHeight = size.height + 2 * PADDING
    var left = x + OFFSET
    if (left + boxWidth > width) {
      left = maxOf(0.0, x - OFFSET - boxWidth)
    }
    val top = y.coerceAtMost(height - boxHeight).coerceAtLeast(0.0)
    ctx.fillRect(left, top, boxWidth, boxHeight, Theme.Color.TOOLTIP_BACKGROUND)
    ctx.drawText(text, left + PADDING, top + PADDING, Theme.Color.TEXT_MAIN)
  }

  companion object {
    private const val PADDING = 4.0
    private const val OFFSET = 10.0
  }
}
