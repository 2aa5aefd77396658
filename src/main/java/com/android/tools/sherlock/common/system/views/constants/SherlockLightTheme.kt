/*
 * Supplies every ThemePalette color for light look-and-feels: opaque colors built from RGB values,
 * except the overlay shades, which take a reduced alpha through withAlpha.
 */
package com.android.tools.sherlock.common.system.views.constants

import java.awt.Color

/** Palette for light look-and-feels: dark text on white. */
class SherlockLightTheme : ThemePalette {
  override val textMain = Color(0x1F1F1F)
  override val background = Color(0xFFFFFF)
  override val expandedTrackBackground = Color(0xF3F5F9)
  override val selectionBackground = Color(0xD5E4FF)
  override val textAlt = Color(0x646464)
  override val textTrackEvent = Color(0x1A1A1A)
  override val textTrackEventAlt = Color(0xFFFFFF)
  override val timelineRuler = Color(0x8C8C8C)
  override val loadingText = Color(0x8C8C8C)
  override val loadingBackground = Color(0xEDEDED)
  override val gridLine = Color(0xE3E3E3)
  override val panelBorder = Color(0xCFCFCF)
  /**
   * The indent shades are translucent black, so they darken the background under them rather than
   * replace it; the contrasting one takes the larger alpha of the two.
   */
  override val indentPrimaryColor = Color.BLACK.withAlpha(0.05f)
  override val indentContrastingColor = Color.BLACK.withAlpha(0.12f)
  /**
   * A low alpha leaves the slices under the vsync bands readable.
   */
  override val vsyncHighlight = Color(0x1E88E5).withAlpha(0.08f)
  override val mainTrackCounterFill = Color(0x7FA7E8)
  override val mainTrackSelection = Color(0x2F6FDE)
  override val tooltipBackground = Color(0xF7F7F7)
  override val counterHoverFill = Color(0x2F5FBF)
  override val flagLine = Color(0x3F51B5)
  override val flagHover = Color(0x9FA8DA)
  override val cursorIndicationCircle = Color(0x202020)
  override val timeHighlightBorder = Color(0x3F51B5)
  /**
   * A lighter cover than the dark palette's 0.35f, since black on white shows strongly.
   */
  override val timeHighlightCover = Color.BLACK.withAlpha(0.15f)
  override val cpuFreqIdle = Color(0xCFCFCF)
}
