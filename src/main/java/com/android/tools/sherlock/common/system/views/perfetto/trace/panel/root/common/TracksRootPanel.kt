/*
 * Paints the track area in layers and routes mouse hover into it. Grid lines at each timeline tick
 * span the full height and do not scroll. The selected rows' backgrounds, the panel group and the
 * flow arrows are drawn shifted by the vertical scroll offset. Flags and the highlight overlay are
 * drawn last, unshifted. Hover coordinates get the same scroll offset added before they reach the
 * group. The panel registers itself as a state listener when it is constructed.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.common

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlagHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.HighlightHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.NewFlowHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.PanelGroup
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.PanelSearchUtils
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TimelinePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.TrackSelectionHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.VerticalScrollModel
import java.awt.geom.Rectangle2D

/**
 * A vertically scrolled stack of track panels ([group]) with grid lines, the selected track rows,
 * the flow arrows of its group, the flags and the time highlight. Subclasses fill [group] once the
 * UI state is initialized.
 */
open class TracksRootPanel(
  state: PerfettoTraceState,
  highlightHandler: HighlightHandler,
  private val verticalScrollModel: VerticalScrollModel,
  private val flagHandler: FlagHandler,
  private val flowHandler: NewFlowHandler,
  private val selectionHandler: TrackSelectionHandler,
) : AbstractRootPanel(state, highlightHandler), PerfettoTraceState.Listener {
  /**
   * Holds the track rows that subclasses add; it is also the content panel that the base class
   * works with.
   */
  val group = PanelGroup()

  override val contentPanel: Panel
    get() = group

  init {
    // Registration happens during construction, so the listener callbacks can arrive before a
    // subclass has filled the group.
    state.addListener(this)
  }

  /** The group keeps the visible height, which flow navigation scrolls by. */
  override fun layout(width: Double) {
    super.layout(width)
    group.height = height
  }

  override fun render(ctx: RenderContext, repainter: Repainter) {
    // Taken before the scroll translation, so the highlight overlay gets the unscrolled clip. The
    // flows get their own clip inside the translation.
    val clip = clipOf(ctx)
    // Tick x is measured from the content start, so it is offset by the label strip width. The
    // lines are drawn first so that every other layer covers them.
    TimelinePanel.forEachTick(state) { x, _ ->
      ctx.drawLine(TimelinePanel.LABEL_WIDTH + x, 0.0, TimelinePanel.LABEL_WIDTH + x, height, Theme.Color.GRIDLINE)
    }
    ctx.withTranslation(0.0, -verticalScrollModel.vertScrollOffset) {
      for (row in PanelSearchUtils.rows(group)) {
        // A row whose panel has no id is never highlighted; the comparison with true treats a null
        // id as not selected.
        if (PanelSearchUtils.idOf(row.panel)?.let(selectionHandler::isSelected) == true) {
          ctx.fillRect(0.0, row.y, width, row.height, Theme.Color.SELECTION_BACKGROUND)
        }
      }
      // Drawn after the selection backgrounds so the track content paints over them.
      group.render(ctx, repainter)
      // Flow arrows come after the group so they sit on top of the track content.
      flowHandler.renderFlows(ctx, clipOf(ctx), this)
    }
    // Flags and the highlight stay outside the translation, so they keep their place on screen
    // while the rows scroll.
    renderFlags(ctx, group)
    renderHighlight(ctx, clip)
  }

  override fun renderHighlight(ctx: RenderContext, clip: Rectangle2D) {
    highlightHandler.renderHighlightOverlays(ctx, clip, 0.0, width, height)
  }

  override fun renderFlags(ctx: RenderContext, panel: Panel) {
    flagHandler.renderFlags(ctx, panel)
  }

  /** Only a hovered highlight edge can be dragged here. */
  override fun onContentDragStart(x: Double, y: Double, mods: Int): Dragger? =
    if (highlightHandler.isHighlightEdgeHovered) timeSelectDragger(x) else null

  /** Panels answer first; a click elsewhere on a track's label strip selects the track. */
  override fun contentHover(repainter: Repainter, x: Double, y: Double, mods: Int): Hover {
    // Converts the view y to content y; for example, y 10 with a scroll offset of 200 gives 210.
    val contentY = y + verticalScrollModel.vertScrollOffset
    val hover = group.onMouseMove(repainter, x, contentY, mods)
    // Any hover a panel claims takes priority, and right of the label strip nothing else is
    // offered.
    if (hover !== Hover.NONE || x >= TimelinePanel.LABEL_WIDTH) return hover
    // When no row lies at this y, or the row's panel has no id, the group's hover is returned
    // unchanged.
    val id = PanelSearchUtils.rowAt(group, contentY)?.let { PanelSearchUtils.idOf(it.panel) } ?: return hover
    return object : Hover {
      override fun click(): Boolean {
        selectionHandler.select(id, mods)
        // Reports the click as consumed.
        return true
      }
    }
  }
}
