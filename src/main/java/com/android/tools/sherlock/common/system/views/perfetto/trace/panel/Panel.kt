package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import java.awt.Cursor

/**
 * A rectangle of the trace view that lays itself out, draws through a [RenderContext] and answers
 * the mouse. Coordinates are local to the panel: (0, 0) is its top-left corner.
 */
abstract class Panel {
  /** Set by the parent on layout. */
  var width = 0.0
  var height = 0.0

  abstract val preferredHeight: Double

  open fun layout(width: Double) {
    this.width = width
    height = preferredHeight
  }

  /** Draws the panel; [ctx] is translated to its top-left corner. */
  abstract fun render(ctx: RenderContext, repainter: Repainter)

  open fun onMouseMove(repainter: Repainter, x: Double, y: Double, mods: Int): Hover = Hover.NONE

  open fun onDragStart(x: Double, y: Double, mods: Int): Dragger? = null

  /** What the mouse is over: what to repaint, which cursor, what a click does. */
  interface Hover {
    fun getRedraw(): Area? = null

    fun getCursor(): Cursor? = null

    /** Returns true when the click was handled. */
    fun click(): Boolean = false

    /** The mouse left: drop any hover state. */
    fun stop() {}

    companion object {
      val NONE: Hover = object : Hover {}
    }
  }

  interface Dragger {
    fun onDrag(x: Double, y: Double)

    fun onDragEnd(x: Double, y: Double)
  }

  fun interface Repainter {
    fun repaint(area: Area)
  }

  /** How a filter treats a panel, see [PanelGroup.updateFilter]. */
  enum class FilterValue { Include, DescendOrExclude, DescendOrInclude }
}
