package com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.CpuInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilder
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TitlePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.cpu.CpuFrequencyPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.cpu.CpuSchedPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.cpu.CpuUtilPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.cpu.CpuUtilSummaryPanel
import org.jetbrains.annotations.VisibleForTesting

/**
 * Builder class responsible for creating all available CPU related tracks in all the available CPU
 * cores. A metric will get calculated for each existing CPU or group of CPUs (as cluster).
 *
 * This class let's the user to have a track per CPU. Each CPU has one [CpuUtilTrack] and one
 * [CpuSchedTrack], plus a [CpuFrequencyTrack] when frequency data is available, and the panels
 * available for them.
 */
object CpuTrackBuilder : TrackBuilder {

  private const val CPU_UTIL_LABEL_GROUP_NAME: String = "CPU Utilization"

  @VisibleForTesting const val CPU_UTIL_LABEL_GROUP_ID = "cpu_util_group"

  private const val CPU_SCHED_LABEL_GROUP_NAME: String = "CPU Scheduling"

  @VisibleForTesting const val CPU_SCHED_LABEL_GROUP_ID = "cpu_sched_group"

  private const val CPU_FREQ_LABEL_GROUP_NAME: String = "CPU Frequency"

  @VisibleForTesting const val CPU_FREQ_LABEL_GROUP_ID = "cpu_freq_group"

  override fun buildTracks(data: PerfettoModel.Data.Builder) {
    // Add CPU utilization tracks if available
    val cpuInfo = data.cpuInfo
    // Without CPUs nothing is added at all, not even the empty scheduling or frequency group
    // labels.
    if (cpuInfo == null || !cpuInfo.hasCpus) {
      return
    }

    // Track if any CPU has frequency data
    var hasAnyFrequencyData = false

    // Add CPU scheduling tracks (always present)
    // Also add CPU frequency tracks if available
    for (cpu in cpuInfo.cpus) {
      // Add scheduling track
      val schedTrack = CpuSchedTrack(data.qe, cpu)
      // Scheduling tracks go under CPU_SCHED_LABEL_GROUP_ID, whose label group is only added after
      // this loop.
      data.tracks.addTrack(
        CPU_SCHED_LABEL_GROUP_ID,
        schedTrack.id,
        "CPU ${cpu.id}",
        TrackUiFactory.single({ CpuSchedPanel(it, schedTrack) }, false, RenderContext.Truncate.LEFT),
      )

      // Add frequency track if available
      if (cpu.hasFrequency) {
        val freqTrack = CpuFrequencyTrack(data.qe, cpu)
        data.tracks.addTrack(
          CPU_FREQ_LABEL_GROUP_ID,
          freqTrack.id,
          "CPU ${cpu.id} Frequency",
          TrackUiFactory.single({ CpuFrequencyPanel(it, freqTrack) }, false, RenderContext.Truncate.LEFT),
        )
        // The frequency group label is added only when this is set, so traces without frequency
        // data get no empty frequency group.
        hasAnyFrequencyData = true
      }
    }

    // CPUs with an empty clusterType share the key "unknown", so a trace with no cluster info at
    // all yields a single group.
    val cpusByCluster = cpuInfo.cpus.groupBy { if (it.clusterType.isEmpty()) "unknown" else it.clusterType }

    // With one cluster, the summary track itself becomes the top-level group under
    // CPU_UTIL_LABEL_GROUP_ID. Otherwise that id belongs to a plain title group and each cluster
    // gets its own summary track beneath it.
    if (cpusByCluster.size <= 1) {
      // Simple configuration: One label track for all CPUs
      val trackSummary = CpuUtilSummaryTrack(data.qe, CPU_UTIL_LABEL_GROUP_ID, cpuInfo.cpus)

      // Add one utilization track per CPU under the summary track.
      addCpuUtilTracks(data, trackSummary.id, cpuInfo.cpus)

      data.tracks.addLabelGroup(
        null,
        trackSummary.id,
        CPU_UTIL_LABEL_GROUP_NAME,
        TrackUiFactory.group({ state, _, _ -> CpuUtilSummaryPanel(state, trackSummary) }, false),
      )
    } else {
      // Complex configuration: Parent group "CPU Utilization" > Subgroups by cluster
      data.tracks.addLabelGroup(
        null,
        CPU_UTIL_LABEL_GROUP_ID,
        CPU_UTIL_LABEL_GROUP_NAME,
        TrackUiFactory.group({ TitlePanel(CPU_UTIL_LABEL_GROUP_NAME) }, true),
      )

      for ((clusterType, cpus) in cpusByCluster) {
        // Cluster keys are distinct, so the ids are unique, e.g. "cpu_util_summary_unknown" for
        // CPUs without a cluster type.
        val trackId = "cpu_util_summary_${clusterType}"
        val trackSummary = CpuUtilSummaryTrack(data.qe, trackId, cpus)

        addCpuUtilTracks(data, trackSummary.id, cpus)

        data.tracks.addLabelGroup(
          CPU_UTIL_LABEL_GROUP_ID,
          trackSummary.id,
          "Cluster '$clusterType'",
          TrackUiFactory.group({ state, _, _ -> CpuUtilSummaryPanel(state, trackSummary) }, false),
        )
      }
    }

    // Add CPU Scheduling group label with title panel
    data.tracks.addLabelGroup(
      null,
      CPU_SCHED_LABEL_GROUP_ID,
      CPU_SCHED_LABEL_GROUP_NAME,
      TrackUiFactory.group({ TitlePanel(CPU_SCHED_LABEL_GROUP_NAME) }, true),
    )

    // Add CPU Frequency group label with title panel if any CPU has frequency data
    if (hasAnyFrequencyData) {
      data.tracks.addLabelGroup(
        null,
        CPU_FREQ_LABEL_GROUP_ID,
        CPU_FREQ_LABEL_GROUP_NAME,
        TrackUiFactory.group({ TitlePanel(CPU_FREQ_LABEL_GROUP_NAME) }, true),
      )
    }
  }

  /**
   * Adds one utilization track per CPU as a child of summaryId.
   */
  private fun addCpuUtilTracks(data: PerfettoModel.Data.Builder, summaryId: String, cpus: List<CpuInfo.Cpu>) {
    for (cpu in cpus) {
      val track = CpuUtilTrack(data.qe, cpu)
      data.tracks.addTrack(
        summaryId,
        track.id,
        "CPU ${cpu.id}",
        TrackUiFactory.single({ CpuUtilPanel(it, track) }, false, RenderContext.Truncate.LEFT),
      )
    }
  }
}
