/*
 * Computes per-bucket utilisation of one CPU from the sched table. initialize builds a window
 * table and a span table that joins sched, partitioned by cpu, with that window; computeData moves
 * the window onto the request's buckets and sums the span rows per bucket. initialize must
 * therefore finish before computeData runs, and both refer to the tables through tableName.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu

import com.android.tools.sherlock.common.system.perfetto.models.CpuInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.CpuActivityData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Window
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngineImpl
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture

/**
 * The utilisation of one [cpu] ([CpuActivityData]): the busy fraction of each bucket and the threads
 * that ran in it. Id "cpu_util_<cpu>".
 */
class CpuUtilTrack(qe: QueryEngine, private val cpu: CpuInfo.Cpu) :
  Track.WithQueryEngine<CpuActivityData>(qe, "cpu_util_${cpu.id}") {

  /**
   * Dropping both tables first lets initialize run again without clashing with tables already
   * there; the window is created before the span table that names it.
   */
  override fun initialize(): ListenableFuture<*> {
    val span = tableName("span")
    val window = tableName("window")
    return qe.queries(
      QueryEngineImpl.dropTable(span),
      QueryEngineImpl.dropTable(window),
      QueryEngineImpl.createWindow(window),
      QueryEngineImpl.createSpan(span, "sched PARTITIONED cpu, $window"),
    )
  }

  override fun computeData(request: Track.DataRequest): ListenableFuture<CpuActivityData> {
    // E.g. a sampling interval of 10 ns per pixel with 5 px buckets gives 50 ns buckets.
    val window = Window.quantized(request, BUCKET_SIZE_PX)
    // Dividing SUM(dur) by the bucket length gives the busy fraction, e.g. 30 ns of running in a
    // 50 ns bucket is 0.6; utid 0 is left out as idle.
    val sql = """
      SELECT quantum_ts, SUM(dur) / CAST(? AS REAL), GROUP_CONCAT(DISTINCT utid)
      FROM ${tableName("span")}
      WHERE cpu = ? AND utid != 0
      GROUP BY quantum_ts
    """.trimIndent()
    // The window table must hold the new range before the span table is read, so the query is
    // chained on the update's future.
    return MoreFutures.transformAsync(window.recreateWindow(qe, tableName("window"))) {
      MoreFutures.transform(qe.query(sql, window.bucketDurationNs, cpu.id)) { result ->
        val utilizations = DoubleArray(window.numberOfBuckets)
        val threadIds = Array(window.numberOfBuckets) { "" }
        // Column 0 is the bucket index; buckets without a row stay idle.
        result.forEachRow { _, row ->
          utilizations[row.getInt(0)] = row.getDouble(1)
          // Column 0 is used as an array index, so it must lie in 0 until numberOfBuckets.
          threadIds[row.getInt(0)] = row.getString(2)
        }
        CpuActivityData(request, window.bucketDurationNs, utilizations, threadIds.asList())
      }
    }
  }

  private companion object {
    /**
     * Bucket width in pixels; multiplied by samplingIntervalNs it sets bucketDurationNs.
     */
    const val BUCKET_SIZE_PX: Int = 5
  }
}
