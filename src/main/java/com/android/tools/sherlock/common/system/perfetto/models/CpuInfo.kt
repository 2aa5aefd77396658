package com.android.tools.sherlock.common.system.perfetto.models

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture

/** The CPUs of the trace (those in the cpu table or with scheduling slices), by number. */
class CpuInfo(val cpus: List<Cpu>) {
  val hasCpus: Boolean
    get() = cpus.isNotEmpty()

  /**
   * CPU number [id]. [freqId] is its `cpufreq` counter track and [maxFreqKHz] the highest frequency
   * sampled on it, when [hasFrequency]. [clusterType] is e.g. "little" or "big", or "" when unknown.
   */
  data class Cpu(
    val id: Int,
    val hasFrequency: Boolean,
    val clusterType: String,
    val freqId: Long,
    val maxFreqKHz: Double,
  )

  companion object {
    private const val CPUS_SQL = """
SELECT c.cpu, COALESCE(m.cluster_type, ''), f.id, (SELECT MAX(value) FROM counter WHERE track_id = f.id)
FROM (SELECT cpu FROM cpu WHERE cpu IS NOT NULL UNION SELECT DISTINCT cpu FROM sched) c
LEFT JOIN android_cpu_cluster_mapping m ON m.cpu = c.cpu
LEFT JOIN cpu_counter_track f ON f.cpu = c.cpu AND f.name = ?
GROUP BY c.cpu
ORDER BY c.cpu"""

    fun getCpuInfo(data: PerfettoModel.Data.Builder): ListenableFuture<CpuInfo> =
      MoreFutures.transform(data.qe.query(CPUS_SQL, "cpufreq")) { result ->
        CpuInfo(List(result.numRows) { i ->
          val row = result.getRow(i)
          // A frequency track without samples counts as no frequency data.
          val hasFrequency = !row.isNull(3)
          Cpu(row.getInt(0), hasFrequency, row.getString(1), if (hasFrequency) row.getLong(2) else -1, row.getDouble(3))
        })
      }
  }
}
