// Stands in for the IntelliJ platform class com.intellij.ui.JBColor: a colour with a light and a dark value.
package com.intellij.ui

import com.intellij.util.ui.UIUtil
import java.awt.Color

/** Each read gives [regular] or, under the dark look-and-feel, [dark]. */
open class JBColor(private val regular: Color, private val dark: Color) : Color(regular.rgb, true) {
  private fun current(): Color = if (UIUtil.isUnderDarcula()) dark else regular

  override fun getRGB() = current().rgb

  override fun getRed() = current().red

  override fun getGreen() = current().green

  override fun getBlue() = current().blue

  override fun getAlpha() = current().alpha

  override fun brighter(): Color = JBColor(regular.brighter(), dark.brighter())

  override fun darker(): Color = JBColor(regular.darker(), dark.darker())

  override fun equals(other: Any?) = other is Color && other.rgb == rgb

  override fun hashCode() = rgb

  companion object {
    @JvmField
    val LIGHT_GRAY: JBColor = JBColor(Color.LIGHT_GRAY, Color(0x5A5D63))

    /** The colour of borders and dividers. */
    @JvmStatic
    fun border(): Color = JBColor(Color(0xD1D1D1), Color(0x393B40))
  }
}
