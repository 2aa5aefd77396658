package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.constants.Theme
import java.awt.Cursor
import java.awt.geom.Rectangle2D
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The highlighted time range, chosen by a drag on the timeline. Everything outside it is covered,
 * its duration is shown above it and its edges can be dragged. [xOffset] is the width of the
 * label strip left of the content.
 */
class HighlightHandler(private val state: PerfettoTraceState, private val xOffset: Double) {
  interface Listener {
    fun onHighlightChanged()
  }

  private val listeners = mutableListOf<Listener>()

  var highlight: TimeSpan? = null
    private set

  /** The time of the edge under the mouse, if any. */
  private var hoveredEdge: Long? = null

  val isHighlightEdgeHovered: Boolean
    get() = hoveredEdge != null

  fun addListener(l: Listener) {
    listeners.add(l)
  }

  private fun setHighlight(span: TimeSpan?) {
    highlight = span
    listeners.forEach { it.onHighlightChanged() }
  }

  private fun highlightX(ns: Long) = xOffset + state.timeToPx(ns)

  fun renderHighlightOverlays(ctx: RenderContext, clip: Rectangle2D, y: Double, width: Double, height: Double) {
    val h = highlight ?: return
    val x1 = highlightX(h.startNs).coerceIn(xOffset, width)
    val x2 = highlightX(h.endNs).coerceIn(xOffset, width)
    val left = max(xOffset, clip.minX)
    val right = min(width, clip.maxX)
    if (x1 > left) ctx.fillRect(left, y, x1 - left, height, Theme.Color.TIME_HIGHLIGHT_COVER)
    if (right > x2) ctx.fillRect(x2, y, right - x2, height, Theme.Color.TIME_HIGHLIGHT_COVER)
    for (edge in listOf(h.startNs, h.endNs)) {
      val color = if (edge == hoveredEdge) Theme.Color.TIME_HIGHLIGHT_EMPHASIZE else Theme.Color.TIME_HIGHLIGHT_BORDER
      ctx.drawLine(highlightX(edge), y, highlightX(edge), y + height, color, 2)
    }
  }

  /** Draws the duration of the highlight centred above it. */
  fun renderHighlightDetails(ctx: RenderContext, clip: Rectangle2D, width: Double) {
    val h = highlight ?: return
    val text = TimeSpan.timeToString(h.endNs - h.startNs)
    val textWidth = TextMeasurer.measure(text).width + 8
    val centre = (highlightX(h.startNs) + highlightX(h.endNs)) / 2
    val chipX = (centre - textWidth / 2).coerceIn(xOffset, max(xOffset, width - textWidth))
    if (chipX > clip.maxX || chipX + textWidth < clip.minX) return
    ctx.drawChip(text, chipX, 2.0, 16.0, Theme.Color.TEXT_MAIN, Theme.Color.TIME_HIGHLIGHT_EMPHASIZE)
  }

  /** The hover of an edge of the highlight near root [x], or null. */
  fun edgeHover(x: Double): Panel.Hover? {
    val h = highlight ?: return null
    val edge = listOf(h.startNs, h.endNs).firstOrNull { abs(highlightX(it) - x) <= EDGE_PX && x >= xOffset } ?: return null
    hoveredEdge = edge
    return object : Panel.Hover {
      override fun getCursor(): Cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)

      override fun stop() {
        hoveredEdge = null
      }
    }
  }

  /**
   * A drag from root [x]: it moves the hovered edge, or else selects a new range from [x]. A drag
   * that ends where it started clears the highlight.
   */
  fun dragger(x: Double): Panel.Dragger {
    val h = highlight
    val edge = hoveredEdge
    val fixed = when {
      h != null && edge == h.startNs -> h.endNs
      h != null && edge == h.endNs -> h.startNs
      else -> time(x)
    }
    return object : Panel.Dragger {
      override fun onDrag(x: Double, y: Double) {
        val t = time(x)
        hoveredEdge = t
        setHighlight(TimeSpan(min(fixed, t), max(fixed, t)))
      }

      override fun onDragEnd(x: Double, y: Double) {
        hoveredEdge = null
        val t = time(x)
        setHighlight(if (t == fixed) null else TimeSpan(min(fixed, t), max(fixed, t)))
      }
    }
  }

  private fun time(x: Double) = state.pxToTime((x - xOffset).coerceIn(0.0, state.width))

  private companion object {
    const val EDGE_PX = 4.0
  }
}
