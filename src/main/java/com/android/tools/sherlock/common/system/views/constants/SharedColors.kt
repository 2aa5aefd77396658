/*
 * Fixed java.awt.Color constants built from 24-bit RGB values, so each is fully opaque, and the
 * same for light and dark look-and-feels.
 */
package com.android.tools.sherlock.common.system.views.constants

import java.awt.Color

/** Colors shared by both themes: the 18 slice colors (in [Theme.Thread.threadColors] order) and a few fixed ones. */
object SharedColors {
  /**
   * The slice palette; keep its order and count in step with the thread color list the header
   * names.
   */
  val BLUE = Color(0x5C8FE6)
  val ORANGE = Color(0xF2994A)
  val GREEN = Color(0x5DB86A)
  val PURPLE = Color(0x9B6FD8)
  val PINK = Color(0xE86FA8)
  val TURQUOISE = Color(0x3FC1C9)
  val TAN = Color(0xC9A77C)
  val TEAL = Color(0x2E9C94)
  val DARK_ORANGE = Color(0xE0622A)
  val LIME = Color(0xA5C93F)
  val MAGENTA = Color(0xC94FC9)
  val CORAL = Color(0xF27C6B)
  val SEAFOAM = Color(0x6FD1B0)
  val LAVENDER = Color(0xB39DDB)
  val GOLD = Color(0xE6C34A)
  val SKY_BLUE = Color(0x6EC3F0)
  val ROSE = Color(0xE57390)
  val MINT = Color(0x98DDB5)

  /**
   * Single-purpose colors outside the slice palette.
   */
  val EMPHASIS_YELLOW = Color(0xFFD600)
  val FLOW_RED = Color(0xE53935)
  val GRAY_8 = Color(0xA8A8A8)
  val GRAY_14 = Color(0xD6D6D6)
  val GREY = Color(0x9E9E9E)
  val PACIFIC_BLUE = Color(0x1CA9C9)
  val VIVID_BLUE = Color(0x1E88E5)
}
