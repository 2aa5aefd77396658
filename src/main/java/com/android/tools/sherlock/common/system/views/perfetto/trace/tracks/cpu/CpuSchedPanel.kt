/*
 * Renders a CPU's scheduling slices from CpuSchedTrack data. Each slice is a rectangle coloured
 * for its thread, with the thread name where the slice is wide enough. Mouse movement becomes a
 * tooltip and a click that selects a thread. renderTrack and onTrackMouseMove share the tooltip
 * field: a move builds it, the next render draws it over the slices, and the hover's trailing
 * lambda clears it. Both methods fetch data the same way, so while getData returns null there is
 * nothing to draw and the hover is NONE.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.cpu

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.ThreadInfo
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu.CpuSchedTrack
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Loading
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.cpu.CpuThreadsSelection
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.common.TrackHover
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.common.TrackTooltip
import com.google.common.collect.HashMultimap

/**
 * The scheduling slices of one CPU, coloured by thread (the selected threads stand out). The hover
 * shows the slice's thread; a click selects that thread.
 */
class CpuSchedPanel(state: PerfettoTraceState, private val track: CpuSchedTrack) : TrackPanel<CpuSchedPanel>(state) {
  /**
   * Set by onTrackMouseMove and cleared by the TrackHover exit lambda. It is drawn last in
   * renderTrack so it sits above the slices.
   */
  private var tooltip: TrackTooltip? = null

  override fun renderTrack(ctx: RenderContext, repainter: Panel.Repainter, width: Double, height: Double) {
    // drawLoading receives the data even when it is null, before the early return below.
    val data = track.getData(state.toRequest(), onUiThread(repainter))
    Loading.drawLoading(ctx, data, state, height)
    if (data == null) {
      return
    }
    // Selected upid -> its selected utids, as the thread colours expect.
    val selected = HashMultimap.create<Long, Long>()
    // Each selected utid whose thread is known is filed under its upid. Selected utids missing
    // from state.data.threads are dropped.
    state.getSelection(Selection.Kind.cpu).forEach { utid -> state.data.threads[utid]?.let { selected.put(it.upid, utid) } }

    for (i in data.ids.indices) {
      // Slices whose thread is missing from state.data.threads are not drawn.
      val thread = state.data.threads[data.utids[i]] ?: continue
      val left = state.timeToPx(data.starts[i]).coerceAtLeast(0.0)
      val right = state.timeToPx(data.ends[i]).coerceAtMost(width)
      // After clamping, this holds only for a slice wholly off screen. For example, a slice from
      // -50 px to -10 px gets left 0 and right -10, so it is skipped.
      if (right < 0 || left > width) {
        continue
      }
      // A slice at least this wide is drawn, so very short slices stay visible. For example, a
      // slice spanning 0.3 px is drawn 1 px wide.
      val sliceWidth = maxOf(right - left, 1.0)
      val sliceHeight = height - 2 * PADDING
      ctx.fillRect(left, PADDING, sliceWidth, sliceHeight, Theme.Thread.getSliceColorForThread(thread, selected))
      // Names are drawn only on slices wider than 20 px.
      if (sliceWidth > MIN_TITLE_WIDTH_PX) {
        ctx.drawTextRightTruncateCenter(threadName(thread), left, PADDING, sliceWidth, sliceHeight, Theme.Color.TEXT_TRACK_EVENT)
      }
    }
    tooltip?.render(ctx, width, height)
  }

  override fun onTrackMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover {
    val data = track.getData(state.toRequest(), onUiThread(repainter)) ?: return Panel.Hover.NONE
    val ns = state.pxToTime(x)
    // The test uses the half-open [start, end), so a time equal to a slice's end falls outside it.
    // lastOrNull picks the last match.
    val i = data.ids.indices.lastOrNull { data.starts[it] <= ns && ns < data.ends[it] } ?: return Panel.Hover.NONE
    val thread = state.data.threads[data.utids[i]] ?: return Panel.Hover.NONE

    // A upid of 0 counts as no process, so no process text is added for it.
    val process = state.data.processes[thread.upid]?.takeIf { thread.upid != 0L }
    val processText = process?.let { " of ${it.name} [${it.pid}]" } ?: ""
    val duration = TimeSpan.timeToString(data.ends[i] - data.starts[i])
    // The tooltip is anchored at the mouse x and the top of the panel, whatever y is.
    tooltip = TrackTooltip("${threadName(thread)}$processText ($duration)", x, 0.0)
    // A click selects the hovered thread alone. The trailing lambda clears the tooltip.
    return TrackHover(width, height, { state.setSelection(CpuThreadsSelection(setOf(thread.utid))) }) { tooltip = null }
  }

  /**
   * The same "name [tid]" form is used for slice titles and the tooltip.
   */
  private fun threadName(thread: ThreadInfo) = "${thread.name} [${thread.tid}]"

  companion object {
    private const val PADDING = 2.0
    private const val MIN_TITLE_WIDTH_PX = 20.0
  }
}
