/*
 * Computes a time-bucketed utilization summary for a given group of CPUs from the trace's sched
 * data, weighting by CPU frequency when any CPU in the group has it. initialize builds the
 * span-join tables that computeData later reads, so it has to run first. Each computeData call
 * rebuilds the window table for the requested range, runs one aggregate query and maps each
 * bucket's row into a DoubleArray.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.CpuInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.CpuActivityData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Window
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngineImpl
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture

class CpuUtilSummaryTrack(qe: QueryEngine, id: String, val cpus: List<CpuInfo.Cpu>) : Track.WithQueryEngine<CpuActivityData>(qe, id) {

  val numCpus: Int
    get() = cpus.size

  /**
   * Throws IndexOutOfBoundsException when cpus is empty.
   */
  val cpuClusterType: String
    get() = cpus[0].clusterType

  override fun initialize(): ListenableFuture<*> {
    val span = tableName("span")
    val window = tableName("window")

    // Frequency-weighted utilization is only computed when at least one CPU has frequency data.

    val cpusWithFrequency = cpus.filter { it.hasFrequency }
    if (cpusWithFrequency.isEmpty()) {
      return qe.queries(
        QueryEngineImpl.dropTable(span),
        QueryEngineImpl.dropTable(window),
        QueryEngineImpl.createWindow(window),
        QueryEngineImpl.createSpan(span, "sched PARTITIONED cpu, $window"),
      )
    } else {
      val freq = tableName("freq")
      val schedFreq = tableName("sched_freq")

      // Existing tables and views are dropped before being created, so initializing again does not
      // hit name clashes; freq is a view, so it goes through dropView.
      return qe.queries(
        QueryEngineImpl.dropTable(span),
        QueryEngineImpl.dropTable(schedFreq),
        QueryEngineImpl.dropView(freq),
        QueryEngineImpl.dropTable(window),
        QueryEngineImpl.createWindow(window),
        QueryEngineImpl.createView(freq, freqSql()),
        QueryEngineImpl.createSpan(schedFreq, "sched PARTITIONED cpu LEFT, $freq PARTITIONED cpu"),
        QueryEngineImpl.createSpan(span, "$schedFreq PARTITIONED cpu, $window"),
      )
    }
  }

  override fun computeData(request: Track.DataRequest): ListenableFuture<CpuActivityData> {
    val window = Window.quantized(request, BUCKET_SIZE_PX)
    return MoreFutures.transformAsync(window.recreateWindow(qe, tableName("window"))) {
      MoreFutures.transform(qe.query(summarySql(window.bucketDurationNs))) { res ->
        val utilizations = DoubleArray(window.numberOfBuckets)
        val data = CpuActivityData(request, window.bucketDurationNs, utilizations)
        // Column 0 is used as the bucket index, and buckets with no row stay at 0.0.
        res.forEachRow { _, r -> utilizations[r.getInt(0)] = r.getDouble(1) }
        data
      }
    }
  }

  fun getSlices(range: TimeSpan): ListenableFuture<CpuSlices> {
    return CpuSlices.getSlices(qe, range)
  }

  /**
   * Builds one SELECT per CPU with frequency and joins them with UNION ALL; LEAD turns each
   * counter sample into a slice lasting until the next sample, so the last sample's dur is NULL.
   */
  private fun freqSql(): String {
    return cpus
      .filter { it.hasFrequency }
      .map { cpu ->
        "SELECT ${cpu.id} AS cpu, ts, LEAD(ts) OVER (ORDER BY ts) - ts AS dur, value AS freq_value FROM counter WHERE track_id = ${cpu.freqId}"
      }
      .joinToString(" UNION ALL ")
  }

  /**
   * Without frequency data, utilization is busy time over capacity; for example, 4 CPUs in a
   * 1,000,000 ns bucket with 2,000,000 ns of sched time give 0.5.
   */
  private fun summarySql(bucketDurationNs: Long): String {
    val cpusWithFrequency = cpus.filter { it.hasFrequency }

    if (cpusWithFrequency.isEmpty()) {
      return """
            SELECT
                quantum_ts,
                SUM(dur) / CAST(${cpus.size} * $bucketDurationNs AS REAL)
            FROM ${tableName("span")}
            WHERE utid != 0 AND cpu IN (${cpus.joinToString { "${it.id}" }})
            GROUP BY quantum_ts
        """
        .trimIndent()
    } else {
      // Fallback to the average maximum frequency of the rest
      val avgMaxFreq = cpusWithFrequency.map { it.maxFreqKHz }.average()

      // Total maximum frequency capacity of the cluster
      val totalMaxFreq = cpus.sumOf { if (it.hasFrequency) it.maxFreqKHz else avgMaxFreq }

      // Sched slices with no frequency row keep a NULL freq_value from the LEFT span join and are
      // weighted by avgMaxFreq; for example, max frequencies of 2,000,000 and 1,000,000 plus one
      // CPU without data give avgMaxFreq 1,500,000 and totalMaxFreq 4,500,000.
      return """
            SELECT
                quantum_ts,
                SUM(dur * COALESCE(freq_value, $avgMaxFreq)) / ($bucketDurationNs * $totalMaxFreq)
            FROM ${tableName("span")}
            WHERE utid != 0 AND cpu IN (${cpus.joinToString { "${it.id}" }})
            GROUP BY quantum_ts
        """
        .trimIndent()
    }
  }

  companion object {
    private const val BUCKET_SIZE_PX: Int = 5
  }
}
