package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.constants.Theme
import java.awt.Cursor
import java.util.TreeMap
import kotlin.math.abs

/**
 * Flags (bookmarks) at points in time. A click on the lower half of the timeline adds a flag, or
 * removes the one under the mouse. Flags are drawn as lines over every panel, with their icon in
 * the timeline. [xOffset] is the width of the label strip left of the content.
 */
class FlagHandler(private val state: PerfettoTraceState, private val xOffset: Double) {
  interface Listener {
    fun onFlagStateChanged()
  }

  private val listeners = mutableListOf<Listener>()
  private val flagMap = TreeMap<Long, String>()

  /** Flag time in ns → its label. */
  val flags: Map<Long, String>
    get() = flagMap

  /** The flag under the mouse, or the x of the flag a click would add. */
  private var hoveredFlag: Long? = null
  private var ghostX: Double? = null

  fun addListener(l: Listener) {
    listeners.add(l)
  }

  fun setFlags(map: Map<Long, String>) {
    flagMap.clear()
    flagMap.putAll(map)
    fireChanged()
  }

  private fun fireChanged() = listeners.forEach { it.onFlagStateChanged() }

  private fun flagX(ns: Long) = xOffset + state.timeToPx(ns)

  /** Draws the flags over [panel]: lines, and in the timeline also the icons and hovered label. */
  fun renderFlags(ctx: RenderContext, panel: Panel) {
    val timeline = panel is TimelinePanel
    val top = if (timeline) panel.height / 2 else 0.0
    ctx.withClip(xOffset, 0.0, state.width, panel.height) {
      for ((ns, label) in flagMap) {
        val x = flagX(ns)
        val hovered = ns == hoveredFlag
        ctx.drawLine(x, top, x, panel.height, if (hovered) Theme.Color.FLAG_HOVER else Theme.Color.FLAG_LINE)
        if (timeline) {
          ctx.drawIcon(if (hovered) Theme.Icon.FLAG else Theme.Icon.FLAG_FILLED, x, top, panel.height - top)
          if (hovered) ctx.drawTextCenterVert(label, x + ICON_WIDTH, top, panel.height - top, Theme.Color.TEXT_MAIN)
        }
      }
      val ghost = ghostX
      if (timeline && ghost != null) ctx.drawIcon(Theme.Icon.FLAG_GREYED, ghost, top, panel.height - top)
    }
  }

  /** The hover of the flag strip at root [x]: a click removes the flag there or adds one. */
  fun flagHover(x: Double, height: Double): Panel.Hover {
    val near = flagMap.keys.firstOrNull { abs(flagX(it) - x) <= HIT_PX }
    hoveredFlag = near
    ghostX = if (near == null) x else null
    return object : Panel.Hover {
      override fun getCursor(): Cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

      override fun click(): Boolean {
        if (near != null) {
          flagMap.remove(near)
        } else {
          val ns = state.pxToTime(x - xOffset)
          flagMap[ns] = TimeSpan.timeToString(ns - state.traceTime.startNs)
        }
        stop()
        fireChanged()
        return true
      }

      override fun stop() {
        hoveredFlag = null
        ghostX = null
      }
    }
  }

  private companion object {
    const val HIT_PX = 6.0
    const val ICON_WIDTH = 20.0
  }
}
