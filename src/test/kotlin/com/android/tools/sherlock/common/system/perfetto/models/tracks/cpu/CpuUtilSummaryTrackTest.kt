/*
 * Recomputes the little cluster's utilization summary from the raw sched and counter tables, and
 * compares it bucket by bucket with CpuUtilSummaryTrack's result. For each bucket it takes every
 * sched slice with a utid other than 0, integrates the CPU frequency over the part of the slice
 * inside the bucket, and sums these. The sum is divided by the bucket length times the cluster's
 * summed maximum frequencies. Between samples the frequency is the last sample at or before the
 * point; before a CPU's first sample it is the cluster's average maximum.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testutil.TestTraces

class CpuUtilSummaryTrackTest {
  private val data = TestTraces.loadData()

  @Test
  fun utilizationIsWeightedByFrequency() {
    // One of the two clusters: only its CPUs' sched slices count.
    val cpus = data.cpuInfo.cpus.filter { it.clusterType == "little" }
    val track = CpuUtilSummaryTrack(data.qe, "test_little", cpus)
    track.initialize().get(30, TimeUnit.SECONDS)
    // 10 buckets of 10 ms; the first frequency samples come 10-13 ms in, before them the average max is used.
    val start = data.traceTime.startNs
    val request = Track.DataRequest(TimeSpan(start, start + 100_000_000), 2_000_000)
    val utilizations = track.computeData(request).get(30, TimeUnit.SECONDS).utilizations!!

    // cpu < 2 selects the little cluster, matching the filter above, since the big cluster holds
    // CPUs 2 and 3 in the sample.
    val sched = data.qe.query("SELECT cpu, ts, ts + dur FROM sched WHERE utid != 0 AND cpu < 2").get()
    val freq = data.qe.query(
      "SELECT t.cpu, c.ts, c.value FROM counter c JOIN cpu_counter_track t ON t.id = c.track_id ORDER BY c.ts").get()
    val samples = (0 until freq.numRows).map { freq.getRow(it) }.groupBy({ it.getInt(0) }, { it.getLong(1) to it.getDouble(2) })
    val avgMax = cpus.map { it.maxFreqKHz }.average()

    // The integral of the CPU's frequency over [a, b).
    fun integrate(cpu: Int, a: Long, b: Long): Double {
      if (a >= b) return 0.0
      val points = samples[cpu].orEmpty()
      // The cut points are a, each sample strictly inside (a, b), and b; a sample exactly at a is
      // not a cut but still supplies the value from a onward.
      val cuts = listOf(a) + points.map { it.first }.filter { it in (a + 1) until b } + b
      // Each piece from x to y adds (y - x) times the value of the last sample at or before x.
      return cuts.zipWithNext().sumOf { (x, y) -> (y - x) * (points.lastOrNull { it.first <= x }?.second ?: avgMax) }
    }

    assertEquals(10, utilizations.size)
    for (b in 0 until 10) {
      val bucketStart = start + b * 10_000_000L
      val busy = (0 until sched.numRows).sumOf {
        val row = sched.getRow(it)
        // Clips the slice to the bucket; a slice outside the bucket gives a >= b and adds 0.
        integrate(row.getInt(0), maxOf(row.getLong(1), bucketStart), minOf(row.getLong(2), bucketStart + 10_000_000))
      }
      // Full capacity is 10 ms times the summed maximum frequencies, so a cluster busy the whole
      // bucket at maximum frequency gives 1.0.
      assertEquals(busy / (10_000_000.0 * cpus.sumOf { it.maxFreqKHz }), utilizations[b], 1e-9, "bucket $b")
    }
  }
}
