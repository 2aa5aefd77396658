package com.android.tools.sherlock.common.system.views.common

import com.android.tools.sherlock.common.system.views.constants.Theme
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** A Swing icon that paints the current theme's variant of [icon], so buttons follow a theme switch. */
class ThemedIcon(private val icon: Theme.Icon) : Icon {
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) = icon.get().paintIcon(c, g, x, y)

  override fun getIconWidth() = icon.get().iconWidth

  override fun getIconHeight() = icon.get().iconHeight
}
