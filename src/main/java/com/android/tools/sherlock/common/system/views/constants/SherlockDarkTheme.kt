/*
 * Supplies every ThemePalette color for dark look-and-feels: opaque colors built from RGB values,
 * except the overlay shades, which take a reduced alpha through withAlpha.
 */
package com.android.tools.sherlock.common.system.views.constants

import java.awt.Color

/** Palette for dark look-and-feels: light text on a dark background. */
class SherlockDarkTheme : ThemePalette {
  override val textMain = Color(0xDFE1E5)
  override val background = Color(0x1E1F22)
  override val expandedTrackBackground = Color(0x2B2D30)
  override val selectionBackground = Color(0x2E436E)
  override val textAlt = Color(0xA0A3AB)
  override val textTrackEvent = Color(0x111111)
  override val textTrackEventAlt = Color(0xF5F5F5)
  override val timelineRuler = Color(0x8C8F96)
  override val loadingText = Color(0x8C8F96)
  override val loadingBackground = Color(0x2B2D30)
  override val gridLine = Color(0x393B40)
  override val panelBorder = Color(0x45474C)
  /**
   * The indent shades are translucent white, so they lighten whatever track background lies under
   * them instead of covering it; the contrasting one takes the larger alpha of the two.
   */
  override val indentPrimaryColor = Color.WHITE.withAlpha(0.05f)
  override val indentContrastingColor = Color.WHITE.withAlpha(0.11f)
  /**
   * A low alpha leaves the slices under the vsync bands readable.
   */
  override val vsyncHighlight = Color(0x8AB4F8).withAlpha(0.08f)
  override val mainTrackCounterFill = Color(0x4C6FAF)
  override val mainTrackSelection = Color(0x6E9CFF)
  override val tooltipBackground = Color(0x2B2D30)
  override val counterHoverFill = Color(0x8AB4F8)
  override val flagLine = Color(0x8C9EFF)
  override val flagHover = Color(0x5C6BC0)
  override val cursorIndicationCircle = Color(0xE0E0E0)
  override val timeHighlightBorder = Color(0x8C9EFF)
  /**
   * Translucent black dims what lies beneath the cover while keeping it visible; this palette uses
   * 0.35f against 0.15f in the light one.
   */
  override val timeHighlightCover = Color.BLACK.withAlpha(0.35f)
  override val cpuFreqIdle = Color(0x4A4C50)
}
