package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import java.awt.Font
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import javax.swing.UIManager

/** Measures text in [FONT], the font the trace panels draw with. */
object TextMeasurer {
  val FONT: Font = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 12)

  private val graphics = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().apply { font = FONT }

  fun measure(text: String): Rectangle2D = graphics.fontMetrics.getStringBounds(text, graphics)
}
