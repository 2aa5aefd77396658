package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.common

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterData
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Loading
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackPanel
import java.awt.geom.Path2D

/**
 * Draws the samples of [track] as a filled step graph: each value holds until the next sample, and
 * the scale runs from 0 (or the lowest value, if negative) to the highest value of the whole track.
 * Hovering highlights the sample under the mouse and shows its value ([formatValue]).
 */
abstract class CounterGraphPanel<S>(state: PerfettoTraceState, private val track: Track<CounterData>) : TrackPanel<S>(state) {
  private var hoveredNs: Long? = null
  private var tooltip: TrackTooltip? = null

  protected abstract fun formatValue(value: Double): String

  /** Fills the graph's outline [path]; by default in the counter colour. */
  protected open fun fillGraph(ctx: RenderContext, repainter: Panel.Repainter, path: Path2D, width: Double, height: Double) {
    ctx.setColor(Theme.Color.MAIN_TRACK_COUNTER_FILL)
    ctx.fillPath(path)
  }

  override fun renderTrack(ctx: RenderContext, repainter: Panel.Repainter, width: Double, height: Double) {
    val data = track.getData(state.toRequest(), onUiThread(repainter))
    Loading.drawLoading(ctx, data, state, height)
    if (data == null || data.starts.isEmpty() || maxOf(data.maxValue, 0.0) == minOf(data.minValue, 0.0)) {
      return
    }
    val path = Path2D.Double()
    path.moveTo(x(data.starts[0], width), height)
    for (i in data.starts.indices) {
      val y = y(data, data.values[i], height)
      path.lineTo(x(data.starts[i], width), y)
      path.lineTo(x(data.ends[i], width), y)
    }
    path.lineTo(x(data.ends.last(), width), height)
    path.closePath()
    fillGraph(ctx, repainter, path, width, height)

    val hovered = hoveredNs?.let { sampleAt(data, it) } ?: -1
    if (hovered >= 0) {
      val left = x(data.starts[hovered], width)
      val top = y(data, data.values[hovered], height)
      ctx.fillRect(left, top, x(data.ends[hovered], width) - left, height - top, Theme.Color.COUNTER_HOVER_FILL)
    }
    tooltip?.render(ctx, width, height)
  }

  override fun onTrackMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover {
    val data = track.getData(state.toRequest(), onUiThread(repainter)) ?: return Panel.Hover.NONE
    val ns = state.pxToTime(x)
    val i = sampleAt(data, ns)
    if (i < 0) {
      return Panel.Hover.NONE
    }
    hoveredNs = ns
    tooltip = TrackTooltip(formatValue(data.values[i]), x, 0.0)
    return TrackHover(width, height, null) {
      hoveredNs = null
      tooltip = null
    }
  }

  /** The sample in effect at [ns], or -1. */
  private fun sampleAt(data: CounterData, ns: Long): Int =
    data.starts.indices.lastOrNull { data.starts[it] <= ns && ns < data.ends[it] } ?: -1

  private fun x(ns: Long, width: Double) = state.timeToPx(ns).coerceIn(-1.0, width + 1)

  private fun y(data: CounterData, value: Double, height: Double): Double {
    val low = minOf(data.minValue, 0.0)
    return height - (value - low) / (maxOf(data.maxValue, 0.0) - low) * (height - TOP_MARGIN)
  }

  companion object {
    /** Space above the highest value. */
    private const val TOP_MARGIN = 2.0
  }
}
