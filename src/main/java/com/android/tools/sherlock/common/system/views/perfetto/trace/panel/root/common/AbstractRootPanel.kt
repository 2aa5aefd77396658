package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.common

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.HighlightHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import java.awt.geom.Rectangle2D

/**
 * The panel a [com.android.tools.sherlock.common.system.views.perfetto.trace.panel.NewTracePanel]
 * paints: its [contentPanel] with the flags and the time highlight over it. Its width and height
 * are those of the component; [preferredHeight] is that of the content.
 */
abstract class AbstractRootPanel(
  protected val state: PerfettoTraceState,
  protected val highlightHandler: HighlightHandler,
) : Panel() {
  abstract val contentPanel: Panel

  override val preferredHeight: Double
    get() = contentPanel.preferredHeight

  abstract fun renderHighlight(ctx: RenderContext, clip: Rectangle2D)

  abstract fun renderFlags(ctx: RenderContext, panel: Panel)

  abstract fun onContentDragStart(x: Double, y: Double, mods: Int): Dragger?

  /** Keeps the height the component set. */
  override fun layout(width: Double) {
    this.width = width
    contentPanel.layout(width)
  }

  override fun render(ctx: RenderContext, repainter: Repainter) {
    contentPanel.render(ctx, repainter)
    renderFlags(ctx, contentPanel)
    renderHighlight(ctx, clipOf(ctx))
  }

  protected fun clipOf(ctx: RenderContext): Rectangle2D = ctx.getClip()?.bounds2D ?: Rectangle2D.Double(0.0, 0.0, width, height)

  /** A highlight edge under the mouse takes the hover; otherwise the content answers. */
  override fun onMouseMove(repainter: Repainter, x: Double, y: Double, mods: Int): Hover =
    highlightHandler.edgeHover(x) ?: contentHover(repainter, x, y, mods)

  protected open fun contentHover(repainter: Repainter, x: Double, y: Double, mods: Int): Hover =
    contentPanel.onMouseMove(repainter, x, y, mods)

  override fun onDragStart(x: Double, y: Double, mods: Int): Dragger? = onContentDragStart(x, y, mods)

  /** A drag that selects a time range (or moves the hovered highlight edge). */
  protected fun timeSelectDragger(x: Double): Dragger = highlightHandler.dragger(x)
}
