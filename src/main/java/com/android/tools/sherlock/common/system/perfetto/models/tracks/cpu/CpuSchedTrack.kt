package com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu

import com.android.tools.sherlock.common.system.perfetto.models.CpuInfo
import com.android.tools.sherlock.common.system.perfetto.models.ThreadInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/** The scheduling slices of one [cpu] (idle left out); id "cpu_sched_<cpu>". */
class CpuSchedTrack(qe: QueryEngine, private val cpu: CpuInfo.Cpu) :
  Track.WithQueryEngine<CpuSchedTrack.Data>(qe, "cpu_sched_${cpu.id}") {

  /**
   * The slices overlapping the request, by start.
   *
   * @property ids the sched slice ids.
   * @property starts the start of each slice.
   * @property ends the end of each slice.
   * @property utids the thread of each slice (its [ThreadInfo] is in `state.data.threads`).
   */
  class Data(
    request: Track.DataRequest,
    val ids: LongArray,
    val starts: LongArray,
    val ends: LongArray,
    val utids: LongArray,
  ) : Track.Data(request)

  override fun initialize(): ListenableFuture<*> = Futures.immediateFuture(null)

  override fun computeData(request: Track.DataRequest): ListenableFuture<Data> =
    MoreFutures.transform(qe.query(SLICES_SQL, cpu.id, request.range.endNs, request.range.startNs)) { result ->
      val n = result.numRows
      val data = Data(request, LongArray(n), LongArray(n), LongArray(n), LongArray(n))
      result.forEachRow { i, row ->
        data.ids[i] = row.getLong(0)
        data.starts[i] = row.getLong(1)
        data.ends[i] = row.getLong(2)
        data.utids[i] = row.getLong(3)
      }
      data
    }

  private companion object {
    const val SLICES_SQL =
      "SELECT id, ts, ts + dur, utid FROM sched WHERE cpu = ? AND utid != 0 AND ts < ? AND ts + dur > ? ORDER BY ts"
  }
}
