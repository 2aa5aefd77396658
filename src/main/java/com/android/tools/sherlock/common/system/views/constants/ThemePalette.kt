/*
 * Declares the colors a theme must supply for text, backgrounds, selection, timeline, tracks,
 * tooltips and CPU-frequency display. It also provides a helper that copies a color with a new
 * alpha.
 */
package com.android.tools.sherlock.common.system.views.constants

import java.awt.Color

interface ThemePalette {
  val textMain: Color
  val background: Color
  val expandedTrackBackground: Color
  val selectionBackground: Color
  val textAlt: Color
  val textTrackEvent: Color
  val textTrackEventAlt: Color
  val timelineRuler: Color
  val loadingText: Color
  val loadingBackground: Color
  val gridLine: Color
  val panelBorder: Color
  val indentPrimaryColor: Color
  val indentContrastingColor: Color
  val vsyncHighlight: Color
  val mainTrackCounterFill: Color
  val mainTrackSelection: Color
  val tooltipBackground: Color
  val counterHoverFill: Color
  val flagLine: Color
  val flagHover: Color
  val cursorIndicationCircle: Color
  val timeHighlightBorder: Color
  val timeHighlightCover: Color
  val cpuFreqIdle: Color

  /**
   * Red, green and blue are kept and the alpha is clamped before scaling. So 1.5 becomes 255, and
   * 0.5 gives 127 because toInt truncates 127.5.
   */
  fun Color.withAlpha(alpha: Float): Color {
    // Convert alpha from 0.0-1.0 range to 0-255 range
    val a = (alpha.coerceIn(0f, 1f) * 255).toInt()
    return Color(this.red, this.green, this.blue, a)
  }
}
