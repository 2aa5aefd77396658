/*
 * Fills in CpuActivityPanel's hooks for utilisation. Drawing goes to renderSummary, hovering to
 * summaryHover, and a click on a bucket becomes a CpuThreadsSelection. The class is open and
 * generic in its track type, so a subclass can override these hooks for its own track.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.cpu

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.CpuActivityData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.cpu.CpuThreadsSelection
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.common.CpuActivityPanel

/**
 * The utilisation of [track] as a step graph of its buckets, with the utilisation tooltip; a click
 * on a bucket selects the threads that ran in it.
 */
open class CpuUtilPanel<T : Track<CpuActivityData>>(state: PerfettoTraceState, track: T) :
  CpuActivityPanel<T>(state, track) {
  override fun doRenderTrack(ctx: RenderContext, data: CpuActivityData, width: Double, height: Double) {
    // A null thread list becomes empty, so buckets can be drawn before their threads are known.
    val threadIds = data.concatenatedThreadIds.orEmpty()
    // utilizations is asserted non-null, so data without it throws here.
    renderSummary(ctx, state, data.request.range.startNs, data.bucketDurationNs, data.utilizations!!, threadIds, width, height)
  }

  override fun trackHover(data: CpuActivityData, x: Double, y: Double, mods: Int): Panel.Hover =
    summaryHover(state, data, x, mods)

  /**
   * ids is the string handed over by the summary click handling. CpuThreadsSelection.of turns it
   * into the selection.
   */
  override fun onSummaryClick(ids: String, mods: Int) = state.setSelection(CpuThreadsSelection.of(ids))
}
