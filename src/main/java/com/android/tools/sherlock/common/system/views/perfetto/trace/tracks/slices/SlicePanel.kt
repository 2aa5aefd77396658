package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceTrack
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Loading
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.slices.SliceSelectionUtils
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.common.TrackHover
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.common.TrackTooltip
import java.awt.Color
import java.awt.geom.Rectangle2D
import javax.swing.SwingUtilities
import kotlin.math.floor

/**
 * Draws the slices of [sliceTrack] in one row per depth, coloured by [sliceColor] (data, index), with
 * their titles where there is room. Hovering a slice outlines it and shows its name and duration; a
 * click selects it. The panel grows to the deepest row seen so far.
 */
open class SlicePanel<D : SliceDataHandler.Data>(
  state: PerfettoTraceState,
  val sliceTrack: SliceTrack<D>,
  private val sliceColor: (D, Int) -> Color = { d, i -> Theme.Thread.getSliceColor(d.titles[i]) },
) : TrackPanel<SlicePanel<D>>(state) {
  /** Row offset added to a flow endpoint's depth to find its row here (no extra rows above the slices). */
  val flowableSliceRowOffset: Int = 0

  private var maxDepth = 0
  private var hoveredId: Long? = null
  private var tooltip: TrackTooltip? = null

  override val preferredHeight: Double
    get() = 2 * PADDING + (maxDepth + 1) * ROW_HEIGHT

  /** The row of [depth], relative to the track's slice area (below the top padding). */
  fun getDepthVerticalBounds(depth: Int): Rectangle2D = Rectangle2D.Double(0.0, depth * ROW_HEIGHT, width, ROW_HEIGHT)

  override fun renderTrack(ctx: RenderContext, repainter: Panel.Repainter, width: Double, height: Double) {
    val data = sliceTrack.getData(state.toRequest(), onUiThread(repainter))
    Loading.drawLoading(ctx, data, state, height)
    if (data == null) {
      return
    }
    growToDepthOf(data)

    val selected = state.getSelection(Selection.Kind.slice)
    for (i in data.ids.indices) {
      val bounds = sliceBounds(data, i, width) ?: continue
      ctx.fillRect(bounds.x, bounds.y, bounds.width, bounds.height, sliceColor(data, i))
      if (data.ids[i] in selected) {
        ctx.drawRect(bounds.x, bounds.y, bounds.width, bounds.height, Theme.Color.MAIN_TRACK_SELECTION, 2)
      } else if (data.ids[i] == hoveredId) {
        ctx.drawRect(bounds.x, bounds.y, bounds.width, bounds.height, Theme.Color.TEXT_MAIN)
      }
      if (bounds.width > MIN_TITLE_WIDTH_PX) {
        ctx.drawTextRightTruncateCenter(
          data.titles[i], bounds.x + TEXT_MARGIN, bounds.y, bounds.width - 2 * TEXT_MARGIN, bounds.height,
          Theme.Color.TEXT_TRACK_EVENT,
        )
      }
    }
    tooltip?.render(ctx, width, height)
  }

  override fun onTrackMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover {
    val data = sliceTrack.getData(state.toRequest(), onUiThread(repainter)) ?: return Panel.Hover.NONE
    val depth = floor((y - PADDING) / ROW_HEIGHT).toInt()
    val i = data.ids.indices.lastOrNull {
      data.depths[it] == depth && sliceBounds(data, it, width)?.let { b -> x >= b.x && x <= b.maxX } == true
    } ?: return Panel.Hover.NONE

    val id = data.ids[i]
    hoveredId = id
    val text = "${data.titles[i]} (${TimeSpan.timeToString(data.originalDurs[i])})"
    tooltip = TrackTooltip(text, x, PADDING + (depth + 1) * ROW_HEIGHT)
    val select = { SliceSelectionUtils.onSliceClick(id, sliceTrack.selectionType, sliceTrack, state, depth) }
    return TrackHover(width, height, select) {
      hoveredId = null
      tooltip = null
    }
  }

  /** The on-screen box of slice [i], clipped to the panel and at least a pixel wide; null when off screen. */
  private fun sliceBounds(data: D, i: Int, width: Double): Rectangle2D? {
    val x1 = state.timeToPx(data.starts[i])
    val x2 = state.timeToPx(data.ends[i])
    if (x2 < 0 || x1 > width) {
      return null
    }
    val left = maxOf(x1, 0.0)
    val right = minOf(x2, width)
    return Rectangle2D.Double(left, PADDING + data.depths[i] * ROW_HEIGHT, maxOf(right - left, 1.0), ROW_HEIGHT - 1)
  }

  /** A deeper row than before makes the panel taller; the layout is redone after this paint. */
  private fun growToDepthOf(data: D) {
    val depth = data.depths.maxOrNull() ?: return
    if (depth > maxDepth) {
      maxDepth = depth
      SwingUtilities.invokeLater { state.notifyLayoutChanged() }
    }
  }

  companion object {
    const val ROW_HEIGHT = 22.0
    /** Space above and below the rows; flow arrows add the same 4 px to [getDepthVerticalBounds]. */
    const val PADDING = 4.0
    private const val MIN_TITLE_WIDTH_PX = 20.0
    private const val TEXT_MARGIN = 2.0
  }
}
