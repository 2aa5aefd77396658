/*
 * Root panel whose only content is a `TimelinePanel`. It draws highlight overlays, highlight
 * details and flags through the injected handlers. Mouse input is split by position: a drag in the
 * timeline band, or on a hovered highlight edge, starts a time selection. Moving over the lower
 * half of that band, past the label column, asks `flagHandler` for a flag hover, and everything
 * else goes to the base class.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.main

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlagHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.HighlightHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TimelinePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.common.AbstractRootPanel

import java.awt.geom.Rectangle2D
import kotlin.math.max

/**
 * The top-level [AbstractRootPanel] containing the [TimelinePanel].
 */
class TimelineRootPanel(
  state: PerfettoTraceState,
  private val flagHandler: FlagHandler,
  highlightHandler: HighlightHandler
) : AbstractRootPanel(state, highlightHandler) {
  private val timelinePanel = TimelinePanel(state)

  override val contentPanel: Panel = timelinePanel

  override fun renderHighlight(ctx: RenderContext, clip: Rectangle2D) {
    // Overlays span the larger of the actual and preferred heights. For example, with a height of
    // 40 and a preferred height of 60 they are drawn 60 tall.
    highlightHandler.renderHighlightOverlays(ctx, clip, 0.0, width, max(height, preferredHeight))
    highlightHandler.renderHighlightDetails(ctx, clip, width)
  }

  override fun renderFlags(ctx: RenderContext, panel: Panel) {
    flagHandler.renderFlags(ctx, panel)
  }

  override fun onContentDragStart(x: Double, y: Double, mods: Int): Panel.Dragger? {
    // A drag starts only when `y` lies within the timeline's preferred height from the top, or
    // when a highlight edge is hovered at any `y`. Otherwise `null` means this panel starts no
    // drag.
    return if (y <= timelinePanel.preferredHeight || highlightHandler.isHighlightEdgeHovered) {
      timeSelectDragger(x)
    } else {
      null
    }
  }

  override fun onMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover {
    // For a timeline preferred height of 40, `y` must lie in 20..40 inclusive and `x` must lie
    // strictly beyond `LABEL_WIDTH`. `flagHover` is given this root panel's preferred height, not
    // the timeline's.
    return if (y >= timelinePanel.preferredHeight / 2 && y <= timelinePanel.preferredHeight && x > TimelinePanel.LABEL_WIDTH) {
      // The lower half of the timeline, right of x = 280, hovers flags.
      flagHandler.flagHover(x, preferredHeight)
    } else {
      super.onMouseMove(repainter, x, y, mods)
    }
  }
}
