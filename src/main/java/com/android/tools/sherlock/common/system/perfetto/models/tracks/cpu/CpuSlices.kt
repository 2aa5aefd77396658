package com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture

/**
 * The scheduling slices of all CPUs (idle left out) overlapping a range, by start: slice i ran thread
 * [utids] i on CPU [cpus] i from [starts] i to [ends] i; [ids] are the sched slice ids.
 */
class CpuSlices(val ids: LongArray, val cpus: IntArray, val starts: LongArray, val ends: LongArray, val utids: LongArray) {
  companion object {
    private const val SLICES_SQL =
      "SELECT id, cpu, ts, ts + dur, utid FROM sched WHERE utid != 0 AND ts < ? AND ts + dur > ? ORDER BY ts"

    fun getSlices(qe: QueryEngine, range: TimeSpan): ListenableFuture<CpuSlices> =
      MoreFutures.transform(qe.query(SLICES_SQL, range.endNs, range.startNs)) { result ->
        val n = result.numRows
        val slices = CpuSlices(LongArray(n), IntArray(n), LongArray(n), LongArray(n), LongArray(n))
        result.forEachRow { i, row ->
          slices.ids[i] = row.getLong(0)
          slices.cpus[i] = row.getInt(1)
          slices.starts[i] = row.getLong(2)
          slices.ends[i] = row.getLong(3)
          slices.utids[i] = row.getLong(4)
        }
        slices
      }
  }
}
