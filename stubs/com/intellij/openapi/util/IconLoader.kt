// Stands in for the IntelliJ platform class com.intellij.openapi.util.IconLoader; renders SVG resources with jsvg.
package com.intellij.openapi.util

import com.github.weisj.jsvg.SVGDocument
import com.github.weisj.jsvg.parser.SVGLoader
import com.github.weisj.jsvg.view.ViewBox
import com.intellij.util.ui.UIUtil
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon

object IconLoader {
  private val loader = SVGLoader()

  /**
   * The SVG resource at [path] (resolved against [aClass]) as an icon of [size] x [size] pixels, or of the
   * SVG's own size when [size] is 0. Under the dark look-and-feel a sibling `name_dark.svg` is taken when present.
   */
  @JvmStatic
  @JvmOverloads
  fun getIcon(path: String, aClass: Class<*>, size: Int = 0): Icon {
    val darkUrl = if (UIUtil.isUnderDarcula()) aClass.getResource(path.replace(Regex("\\.svg$"), "_dark.svg")) else null
    val url = darkUrl ?: aClass.getResource(path) ?: throw IllegalArgumentException("Icon not found: $path")
    val document = loader.load(url) ?: throw IllegalArgumentException("Icon is not a valid SVG: $path")
    val docSize = document.size()
    val width = if (size > 0) size else docSize.width.toInt()
    val height = if (size > 0) size else docSize.height.toInt()
    return SvgIcon(document, width, height)
  }

  private class SvgIcon(private val document: SVGDocument, private val width: Int, private val height: Int) : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      val g2 = g.create() as Graphics2D
      try {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        document.render(c, g2, ViewBox(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat()))
      } finally {
        g2.dispose()
      }
    }

    override fun getIconWidth() = width

    override fun getIconHeight() = height
  }
}
