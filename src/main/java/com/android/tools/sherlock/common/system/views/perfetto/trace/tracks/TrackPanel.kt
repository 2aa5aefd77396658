package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import javax.swing.SwingUtilities

/**
 * The content of one track row: draws the track's data over the visible time and answers the mouse.
 * x = 0 is [PerfettoTraceState.visibleTime] start; the label strip is drawn by the wrapping panel.
 *
 * @param S the panel's own type.
 */
abstract class TrackPanel<S>(val state: PerfettoTraceState) : Panel() {
  override val preferredHeight: Double
    get() = DEFAULT_HEIGHT

  abstract fun renderTrack(ctx: RenderContext, repainter: Panel.Repainter, width: Double, height: Double)

  open fun onTrackMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover = Panel.Hover.NONE

  /** A data listener that repaints the track on the UI thread once new data is ready. */
  fun onUiThread(repainter: Panel.Repainter): () -> Unit = {
    SwingUtilities.invokeLater { repainter.repaint(Area.FULL) }
  }

  /** Draws the track over the vsync bands when [PerfettoTraceState.vsyncHighlight] is on. */
  override fun render(ctx: RenderContext, repainter: Panel.Repainter) {
    if (state.vsyncHighlight) {
      renderVsync(ctx, repainter)
    }
    renderTrack(ctx, repainter, width, height)
  }

  /** A band over each span in which the vsync counter is not 0. */
  private fun renderVsync(ctx: RenderContext, repainter: Panel.Repainter) {
    val data = state.data.vsync?.track?.getData(state.toRequest(), onUiThread(repainter)) ?: return
    for (i in data.values.indices) {
      if (data.values[i] != 0.0) {
        val left = state.timeToPx(data.starts[i]).coerceAtLeast(0.0)
        ctx.fillRect(left, 0.0, state.timeToPx(data.ends[i]).coerceAtMost(width) - left, height, Theme.Color.VSYNC_HIGHLIGHT)
      }
    }
  }

  override fun onMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover =
    onTrackMouseMove(repainter, x, y, mods)

  companion object {
    private const val DEFAULT_HEIGHT = 30.0
  }
}
