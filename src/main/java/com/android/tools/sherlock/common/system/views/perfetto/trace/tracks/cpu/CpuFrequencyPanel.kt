package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.cpu

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu.CpuFrequencyTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu.CpuSchedTrack
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.common.CounterGraphPanel
import java.awt.geom.Path2D
import java.util.Locale

/**
 * The frequency of one CPU as a step graph, in the CPU's colour while a thread runs on it and in
 * [Theme.Cpu.CPU_FREQ_IDLE] while it is idle (no scheduling slice). The hover shows the frequency.
 */
class CpuFrequencyPanel(state: PerfettoTraceState, freqTrack: CpuFrequencyTrack) :
  CounterGraphPanel<CpuFrequencyPanel>(state, freqTrack) {
  private val cpuId = freqTrack.cpu.id
  /** When the CPU is busy. */
  private val schedTrack = CpuSchedTrack(state.qe, freqTrack.cpu)

  override fun fillGraph(ctx: RenderContext, repainter: Panel.Repainter, path: Path2D, width: Double, height: Double) {
    ctx.setColor(Theme.Cpu.CPU_FREQ_IDLE)
    ctx.fillPath(path)
    val sched = schedTrack.getData(state.toRequest(), onUiThread(repainter)) ?: return
    ctx.setColor(Theme.Cpu.getColorForCpu(cpuId))
    // Slices closer than a pixel are filled as one run.
    var runStart = 0.0
    var runEnd = -1.0
    for (i in sched.ids.indices) {
      val left = state.timeToPx(sched.starts[i]).coerceAtLeast(0.0)
      val right = state.timeToPx(sched.ends[i]).coerceAtMost(width)
      if (left > runEnd + 1) {
        fillRun(ctx, path, runStart, runEnd, height)
        runStart = left
      }
      runEnd = maxOf(runEnd, right)
    }
    fillRun(ctx, path, runStart, runEnd, height)
  }

  private fun fillRun(ctx: RenderContext, path: Path2D, left: Double, right: Double, height: Double) {
    if (right > left) {
      ctx.withClip(left, 0.0, maxOf(right - left, 1.0), height) { ctx.fillPath(path) }
    }
  }

  /** [value] is in kHz. */
  override fun formatValue(value: Double): String =
    if (value >= 1_000_000) {
      String.format(Locale.US, "%.2f GHz", value / 1_000_000)
    } else {
      String.format(Locale.US, "%.0f MHz", value / 1_000)
    }
}
