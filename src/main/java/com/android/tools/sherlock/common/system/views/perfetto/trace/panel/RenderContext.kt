package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.views.constants.Theme

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.Stroke
import java.awt.geom.AffineTransform
import java.awt.geom.CubicCurve2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

class RenderContext(private val g: Graphics2D) {

  /**
   * Contains the data in order to postpone a render action.
   */
  private data class Overlay(
    val renderAction: () -> Unit, // Render code
    val transform: AffineTransform, // Transform to apply
    val area: Area, // Area we're painting
  )

  private val overlays = mutableListOf<Overlay>()

  fun getClip(): Shape? = g.clip

  init {
    // setRenderingHints replaces the whole hint set with this single text-antialiasing hint.
    g.setRenderingHints(RenderingHints(
        RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON))
  }

  companion object {
    private const val TEXT_SIZE_GREEDINESS = 3
    private const val ELLIPSES = "..."

    /**
     * Scales a source image to the specified target dimensions.
     *
     * This method performs bilinear interpolation for smooth scaling. If the source image is already
     * the target size, the original image is returned. The returned image is guaranteed to have a
     * defined pixel type.
     *
     * @param image The source BufferedImage to scale.
     * @param targetWidth The desired width of the output image.
     * @param targetHeight The desired height of the output image.
     * @return A new BufferedImage scaled to the target dimensions, or the original image if no scaling was needed.
     */
    fun scaleImage(image: BufferedImage, targetWidth: Int, targetHeight: Int): BufferedImage {
      // Returns the same instance rather than a copy when no scaling is needed.
      if (image.width == targetWidth && image.height == targetHeight) {
        return image
      }

      // Define a concrete image type (TYPE_INT_ARGB as a fallback) if the source is not defined.
      val imageType = if (image.type == BufferedImage.TYPE_CUSTOM) BufferedImage.TYPE_INT_ARGB else image.type
      val scaledImage = BufferedImage(targetWidth, targetHeight, imageType)

      val g2d = scaledImage.createGraphics()
      try {
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        // Bilinear interpolation applies to both upscaling and downscaling in this one drawImage
        // call.
        g2d.drawImage(image, 0, 0, targetWidth, targetHeight, null)
      }
      finally {
        g2d.dispose() // Release graphics resources
      }
      return scaledImage
    }
  }

  /**
   * Add a postponed render operation.
   */
  fun addOverlay(area: Area, renderAction: () -> Unit) {
    // Captures the transform at the moment of the call, so the overlay draws where it was
    // requested even after later translations.
    val transform = AffineTransform(g.transform)
    overlays.add(Overlay(renderAction, transform, area))
  }

  /**
   * Render all outstanding postponed operations.
   * The redraw action is called for each operation with its area.
   * This function will reset the Graphics2D transform to the value present when the method was
   * called.
   */
  fun renderOverlays(redraw: (area: Area, listener: Boolean) -> Unit) {
    if (overlays.isEmpty()) return
    val oldTransform = AffineTransform(g.transform)
    // Overlay actions must not call addOverlay, because this list is being iterated.
    for (overlay in overlays) {
      g.transform = overlay.transform
      overlay.renderAction()
      // After each overlay is painted, its area is passed to redraw with false.
      redraw(overlay.area, false)
    }
    // Clearing the list means each overlay is painted once, and a later call with nothing queued
    // returns early.
    overlays.clear()
    g.transform = oldTransform
  }

  /**
   * Executes the render action with a translation applied to the graphics.
   *
   * - After the action completes, the translation is reverted to the previous state.
   *
   * @param dx The translation in the X direction.
   * @param dy The translation in the Y direction.
   * @param renderAction The action to execute with the translation applied.
   */
  fun withTranslation(dx: Double, dy: Double, renderAction: Runnable) {
    val oldTransform: AffineTransform = g.transform
    val newTransform = AffineTransform(oldTransform)
    newTransform.translate(dx, dy)
    g.transform = newTransform
    renderAction.run()
    g.transform = oldTransform
  }

  fun withClip(x: Double, y: Double, width: Double, height: Double, renderAction: Runnable) {
    val oldClip: Shape? = g.clip
    val newClip: Shape = Rectangle2D.Double(x, y, width, height)

    // Intersect with the existing clip, if there is one.
    if (oldClip == null) {
      g.clip = newClip
    }
    else {
      g.clip(newClip)
    }

    // The finally block restores the previous clip even if the action throws. Restoring a null
    // clip removes clipping again.
    try {
      // The action is skipped when the new rectangle does not overlap the existing clip.
      if (!g.clip.bounds2D.isEmpty) {
        renderAction.run()
      }
    }
    finally {
      g.clip = oldClip
    }
  }
  /**
   * Executes the render action with the specified color set on the graphics.
   *
   * @param color The color to use during the execution of the action.
   * @param renderAction The action to execute with the specified color.
   */
  fun withColor(color: Color, renderAction: () -> Unit) {
    // The color is left set after the action and is not restored.
    setColor(color)
    renderAction()
  }

  /**
   * Sets the context graphics color if the current graphics color isn't already set.
   *
   * @param color The color to set.
   */
  fun setColor(color: Color) {
    // Setting the color is skipped when the graphics already uses an equal color.
    if (g.color != color) {
      g.color = color
    }
  }

  /**
   * Draws an outlined rectangle with a specific color and stroke width.
   *
   * @param x The x-coordinate of the top-left corner of the rectangle.
   * @param y The y-coordinate of the top-left corner of the rectangle.
   * @param width The width of the rectangle.
   * @param height The height of the rectangle.
   * @param color The color of the rectangle border.
   * @param strokeWidth The width of the rectangle border.
   */
  fun drawRect(x: Double, y: Double, width: Double, height: Double, color: Color, strokeWidth: Int = 1) = withStrokeWidth(strokeWidth) { setColor(color); g.draw(Rectangle2D.Double(x, y, width, height)) }

  fun fillRect(x: Double, y: Double, width: Double, height: Double, color: Color) {
    setColor(color)
    g.fill(Rectangle2D.Double(x, y, width, height))
  }

  /**
   * Draws a line between two points with the specified color and stroke width.
   *
   * @param x1 The x-coordinate of the starting point of the line.
   * @param y1 The y-coordinate of the starting point of the line.
   * @param x2 The x-coordinate of the ending point of the line.
   * @param y2 The y-coordinate of the ending point of the line.
   * @param color The color of the line.
   * @param width The width (thickness) of the line.
   */
  fun drawLine(x1: Double, y1: Double, x2: Double, y2: Double, color: Color, width: Int = 1) = withStrokeWidth(width) { setColor(color); drawLine(x1, y1, x2, y2) }

  fun drawLine(x1: Double, y1: Double, x2: Double, y2: Double) = g.draw(Line2D.Double(x1, y1, x2, y2))

  /**
   * Draws a string at the specified position with the given color and font style.
   *
   * The y coordinate is an upper bound for the text, and thus represents the top-left point
   * in the drawn text bounding rectangle.
   *
   * @param text The string to be drawn.
   * @param x The x-axis coordinate where the string should be drawn.
   * @param y The y-axis coordinate where the string should be drawn.
   * @param color The color of the text.
   * @param style The font style (e.g., PLAIN, BOLD, ITALIC).
   */
  fun drawText(text: String, x: Double, y: Double, color: Color, style: Int = Font.PLAIN) {
    // The ascent is read from the font in place before the style change. Adding it to y moves the
    // top edge down to the text baseline.
    val ascent = g.fontMetrics.ascent

    withFontStyle(style) {
      setColor(color)
      g.drawString(text, x.toInt(), y.toInt() + ascent)
    }
  }

  /**
   * Draws a bold string, vertically centered within the given height.
   *
   * @param text The string to be drawn.
   * @param x The x-axis coordinate where the string should be drawn.
   * @param y The top of the area the string is centered in.
   * @param height The height of the area the string is centered in.
   * @param color The color of the text.
   */
  fun drawBoldText(text: String, x: Double, y: Double, height: Double, color: Color) = drawTextCenterVert(text, x, y, height, color, Font.BOLD)

  fun drawTextRightJustified(text: String, x: Double, y: Double, height: Double, color: Color) {
    val size = TextMeasurer.measure(text)
    // The right edge of the text is placed at x, and the text is vertically centered within
    // height.
    drawText(text, x - size.width, y + (height - size.height) / 2, color)
  }

  fun drawTextCenterVert(text: String, x: Double, y: Double, height: Double, color: Color, style: Int = Font.PLAIN) {
    // A zero width is accepted here because horizontal centering is off and no truncation is
    // requested.
    drawText(text, x, y, 0.0, height, color, false, style)
  }

  fun drawTextIfFits(text: String, x: Double, y: Double, width: Double, height: Double, color: Color) {
    // The comparison is strict, so text exactly as wide as the area is not drawn.
    if (TextMeasurer.measure(text).width < width) {
      drawText(text, x, y, width, height, color, true)
    }
  }

  fun drawTextLeftTruncate(text: String, x: Double, y: Double, width: Double, height: Double, color: Color, horizontalAlign: Boolean = false) {
    drawTextTruncate(text, x, y, width, height, color, Truncate.LEFT, horizontalAlign)
  }

  fun drawTextTruncate(text: String,
                       x: Double,
                       y: Double,
                       width: Double,
                       height: Double,
                       color: Color,
                       truncate: Truncate,
                       horizontalAlign: Boolean = false) {
    drawText(text, x, y, width, height, color, horizontalAlign, truncate = truncate)
  }

  fun drawTextCenteredLeftTruncate(text: String, alternative: String, x: Double, y: Double, width: Double, height: Double, color: Color) {
    val size = TextMeasurer.measure(text)
    // When the text does not fit, the alternative string is drawn left-truncated and centered
    // instead.
    if (size.width < width) {
      drawTextCentered(text, x, y, width, height, color)
    }
    else {
      drawTextLeftTruncate(alternative, x, y, width, height, color, true)
    }
  }

  fun drawTextRightTruncateCenter(text: String, x: Double, y: Double, width: Double, height: Double, color: Color) {
    drawText(text, x, y, width, height, color, horizontalAlign = true, verticalAlign = true, truncate = Truncate.RIGHT)
  }

  private fun drawTextCentered(text: String, x: Double, y: Double, width: Double, height: Double, color: Color) {
    drawText(text, x, y, width, height, color, horizontalAlign = true)
  }

  private fun drawText(
    text: String,
    x: Double,
    y: Double,
    width: Double,
    height: Double,
    color: Color,
    horizontalAlign: Boolean,
    style: Int = Font.PLAIN,
    verticalAlign: Boolean = true,
    truncate: Truncate? = null,
  ) {
    // A zero width with horizontal centering, or a zero height with vertical centering, throws
    // IllegalArgumentException. Since verticalAlign defaults to true, every public wrapper that
    // reaches this method rejects a zero height.
    if ((width == 0.0 && horizontalAlign) || (height == 0.0 && verticalAlign)) {
      throw IllegalArgumentException("Parameters to draw text are illegal or not supported")
    }

    var toDisplay = text
    var keptLength = text.length
    var size = TextMeasurer.measure(toDisplay)
    // Only a truncating call shortens the text. Without a truncate mode, text wider than the area
    // is still drawn at full length.
    while (size.width >= width && truncate != null) {
      // Estimates how many characters fit from the average width per character and always drops at
      // least three from the previous length, so the loop ends. For example, with 40 characters
      // measuring 200 px and a width of 100 px, the average is 5 px, so keptLength =
      // min(37, 20) = 20.
      keptLength = min(keptLength - ELLIPSES.length, (width / (size.width / toDisplay.length)).toInt())
      // Nothing is drawn when not even one character plus the ellipsis fits.
      if (keptLength <= 0) {
        // Nothing fits, so nothing is drawn.
        return
      }

      toDisplay = when (truncate) {
        // Left truncation keeps the tail of the original text and right truncation keeps the head.
        // Because keptLength never exceeds text.length, the substring bounds are always valid.
        Truncate.LEFT ->
          ELLIPSES + text.substring(text.length - keptLength)
        Truncate.RIGHT ->
          text.substring(0, keptLength) + ELLIPSES
      }
      size = TextMeasurer.measure(toDisplay)
    }

    // Centers the text in the area. For example, a 60 px string in a 100 px width is offset by 20
    // px.
    val xOffset = if (horizontalAlign) (width - size.width) / 2 else 0.0
    val yOffset = if (verticalAlign) (height - size.height) / 2 else 0.0
    drawText(toDisplay, x + xOffset, y + yOffset, color, style)
  }

  private fun withFontStyle(style: Int, renderAction: () -> Unit) {
    val oldFont = g.font
    // Only the style changes; the font name and size are kept.
    g.font = Font(oldFont.name, style, oldFont.size)
    renderAction()
    g.font = oldFont
  }

  fun withPath(pathConsumer: (path: Path2D) -> Unit) {
    val path = Path2D.Double()
    pathConsumer(path)
  }

  fun drawPath(path: Path2D, width: Int = 1) = withStrokeWidth(width) { g.draw(path) }

  fun fillPath(path: Path2D, width: Int = 1) = withStrokeWidth(width) { g.fill(path) }

  private fun withStrokeWidth(width: Int, renderAction: () -> Unit): Graphics2D {
    val originalStroke: Stroke = g.stroke
    // The stroke width is whole pixels only, and the previous stroke is restored afterwards.
    // Returning g lets the expression-bodied draw methods use this as their value.
    g.stroke = BasicStroke(width.toFloat())
    renderAction()
    g.stroke = originalStroke
    return g
  }

  fun drawCircle(centerX: Double, centerY: Double, radius: Double, color: Color) {
    setColor(color)
    withAntialiasing {
      val diameter = 2 * radius
      g.draw(Ellipse2D.Double(centerX - radius, centerY - radius, diameter, diameter))
    }
  }

  fun fillCircle(centerX: Double, centerY: Double, radius: Double, color: Color) {
    setColor(color)
    val diameter = 2 * radius
    g.fill(Ellipse2D.Double(centerX - radius, centerY - radius, diameter, diameter))
  }

  fun drawPolygon(xPoints: DoubleArray, yPoints: DoubleArray, color: Color, strokeWidth: Int = 1) {
    // Mismatched x and y arrays throw IllegalArgumentException.
    require(xPoints.size == yPoints.size)
    val n = xPoints.size
    // Graphics polygons take int coordinates, so the points are rounded. roundToInt throws for
    // NaN.
    val xPointsRounded = IntArray(n) { i -> xPoints[i].roundToInt() }
    val yPointsRounded = IntArray(n) { i -> yPoints[i].roundToInt() }
    withAntialiasing { withStrokeWidth(strokeWidth) { setColor(color); g.drawPolygon(xPointsRounded, yPointsRounded, n) } }
  }

  fun fillPolygon(xPoints: DoubleArray, yPoints: DoubleArray, color: Color) {
    require(xPoints.size == yPoints.size)
    val n = xPoints.size
    val xPointsRounded = IntArray(n) { i -> xPoints[i].roundToInt() }
    val yPointsRounded = IntArray(n) { i -> yPoints[i].roundToInt() }
    setColor(color)
    g.fillPolygon(xPointsRounded, yPointsRounded, n)
  }

  fun drawDiamond(centerX: Double, centerY: Double, width: Double, height: Double, color: Color, strokeWidth: Int = 1) {
    val halfWidth = width / 2.0
    val halfHeight = height / 2.0
    // The points run left, top, right, bottom around the center.
    val xPoints = doubleArrayOf(centerX - halfWidth, centerX, centerX + halfWidth, centerX)
    val yPoints = doubleArrayOf(centerY, centerY - halfHeight, centerY, centerY + halfHeight)
    drawPolygon(xPoints, yPoints, color, strokeWidth)
  }

  fun fillDiamond(centerX: Double, centerY: Double, width: Double, height: Double, color: Color) {
    val halfWidth = width / 2.0
    val halfHeight = height / 2.0
    val xPoints = doubleArrayOf(centerX - halfWidth, centerX, centerX + halfWidth, centerX)
    val yPoints = doubleArrayOf(centerY, centerY - halfHeight, centerY, centerY + halfHeight)
    fillPolygon(xPoints, yPoints, color)
  }

  fun drawChip(text: String, x: Double, y: Double, height: Double, color: Color, backgroundColor: Color? = null) {
    val padding = 4.0
    val textSize = TextMeasurer.measure(text)
    val width = textSize.width + 2 * padding
    // Arc sizes equal to the height give fully rounded ends. The width is the text width plus 4 px
    // of padding on each side.
    val shape = RoundRectangle2D.Double(x, y, width, height, height, height)

    withAntialiasing {
      if (backgroundColor != null) {
        setColor(backgroundColor)
        g.fill(shape)
      }

      setColor(color)
      g.draw(shape)
      // The text is centered both ways inside the chip.
      drawText(text, x, y, width, height, color, horizontalAlign = true)
    }
  }

  private fun withAntialiasing(renderAction: () -> Unit) {
    // Afterwards the hint is set to DEFAULT rather than to whatever value was in place before.
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    renderAction()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT)
  }

  /**
   * Draws an icon at the specified position with the given height.
   * The height parameter represents the total occupied height.
   */
  fun drawIcon(icon: Theme.Icon, x: Double, y: Double, height: Double) {
    val themedIcon = icon.get()
    val scaledSize = icon.preferredSize
    // Centers the icon vertically, using preferredSize as its height.
    val centerY = y + (height - scaledSize) / 2
    themedIcon.paintIcon(null, g, x.toInt(), centerY.toInt())
  }

  fun drawImage(image: BufferedImage, x: Double, y: Double) {
    g.drawImage(image, x.toInt(), y.toInt(), null)
  }

  /**
   * Draws an image scaled to a specific width, maintaining its aspect ratio.
   */
  fun drawImage(image: BufferedImage, x: Double, y: Double, widthPx: Double) {
    val originalWidth = image.getWidth(null)
    val originalHeight = image.getHeight(null)

    // Returning here avoids dividing by zero when the width is unknown or zero.
    if (originalWidth <= 0) {
      return
    }

    val aspectRatio = originalHeight.toDouble() / originalWidth.toDouble()
    // For example, a 200x100 image drawn at widthPx 50 gets a height of 25.
    val heightPx = (widthPx * aspectRatio).toInt()

    g.drawImage(image, x.toInt(), y.toInt(), widthPx.toInt(), heightPx, null)
  }

  enum class Truncate {
    LEFT, RIGHT
  }

  fun drawFlowArrow(startX: Double, startY: Double, endX: Double, endY: Double, strokeWidth: Int = 3, color: Color) {
    setColor(color)
    withStrokeWidth(strokeWidth) {
      withAntialiasing {
        val arrowHeadLength = 15.0
        val arrowAngle = Math.toRadians(25.0)
        // --- Calculate the position where the curve should end, before the arrowhead ---
        // This ensures the thick curve body does not overlap with the arrowhead.
        val curveEndOffset = arrowHeadLength * cos(arrowAngle)
        val curveEndX = endX - curveEndOffset
        // --- Calculate Bezier control points for a horizontal "S" curve ---
        val horizontalDistance = curveEndX - startX
        // Control points sit 40% of the horizontal span in from each end, but never less than 30
        // px. For example, with a 15 px head at 25°, the curve stops about 13.6 px before endX. A
        // 100 px span then gives a 40 px offset. The minimum keeps the S shape when the ends are
        // close or reversed.
        val controlPointOffset = (horizontalDistance / 2.5).coerceAtLeast(30.0)
        val controlX1 = startX + controlPointOffset
        val controlX2 = curveEndX - controlPointOffset
        val curve = CubicCurve2D.Double(
          startX,       startY,  // Start point
          controlX1,    startY,  // Control point 1 (creates horizontal tangent)
          controlX2,    endY,    // Control point 2 (creates horizontal tangent at the end)
          curveEndX,    endY     // End point (shortened to stop before the head)
        )
        g.draw(curve)
        // The flares lie about 6.3 px above and below endY (15 × sin 25°).
        val point1Y = endY + arrowHeadLength * sin(arrowAngle)
        val point2Y = endY - arrowHeadLength * sin(arrowAngle)
        val arrowHead = Path2D.Double()
        arrowHead.moveTo(endX, endY) // Tip of the arrow
        // Both flares sit at curveEndX, so the base of the head meets the end of the curve.
        arrowHead.lineTo(curveEndX, point1Y) // Lower flare of the arrowhead
        arrowHead.lineTo(curveEndX, point2Y) // Upper flare of the arrowhead
        arrowHead.closePath()               // Completes the shape
        g.fill(arrowHead)
      }
    }
  }
}
