package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.cpu

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.CpuActivityData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu.CpuSlices
import com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu.CpuUtilSummaryTrack
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext

/**
 * The utilisation of a group of CPUs. Its track computes no threads per bucket, so they are read
 * from the scheduling slices of the group's CPUs once per data and then drawn and clicked as usual.
 */
class CpuUtilSummaryPanel(state: PerfettoTraceState, private val summaryTrack: CpuUtilSummaryTrack) :
  CpuUtilPanel<CpuUtilSummaryTrack>(state, summaryTrack) {
  /** The data whose threads were asked for last. */
  private var threadsRequestedFor: CpuActivityData? = null
  private var repainter: Panel.Repainter? = null

  override fun renderTrack(ctx: RenderContext, repainter: Panel.Repainter, width: Double, height: Double) {
    this.repainter = repainter
    super.renderTrack(ctx, repainter, width, height)
  }

  override fun doRenderTrack(ctx: RenderContext, data: CpuActivityData, width: Double, height: Double) {
    if (data.concatenatedThreadIds == null && threadsRequestedFor !== data) {
      threadsRequestedFor = data
      state.thenOnUiThread(summaryTrack.getSlices(data.request.range)) { slices ->
        data.concatenatedThreadIds = threadsPerBucket(data, slices)
        repainter?.repaint(Area.FULL)
      }
    }
    super.doRenderTrack(ctx, data, width, height)
  }

  /** The comma-separated utids that ran on the group's CPUs in each bucket of [data]. */
  private fun threadsPerBucket(data: CpuActivityData, slices: CpuSlices): List<String> {
    val cpuIds = summaryTrack.cpus.mapTo(HashSet()) { it.id }
    val startNs = data.request.range.startNs
    val buckets = List(data.utilizations!!.size) { LinkedHashSet<Long>() }
    for (i in slices.ids.indices) {
      if (slices.cpus[i] !in cpuIds) {
        continue
      }
      // Long division truncates toward zero, so the bucket bounds are clamped to the data's buckets.
      val first = ((slices.starts[i] - startNs) / data.bucketDurationNs).coerceAtLeast(0)
      val last = ((slices.ends[i] - 1 - startNs) / data.bucketDurationNs).coerceAtMost(buckets.size - 1L)
      for (b in first..last) {
        buckets[b.toInt()] += slices.utids[i]
      }
    }
    return buckets.map { it.joinToString(",") }
  }
}
