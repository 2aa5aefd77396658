/*
 * Loads the trace's threads and processes with three SQL queries and stores both in the load
 * builder. The ids of thread tracks that hold slices are grouped by utid and attached to each
 * thread. Both maps keep the ascending id order that the queries return.
 */
package com.android.tools.sherlock.common.system.perfetto.models

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * A thread: [utid] and [upid] (0 when it has no process) are the trace's ids, [tid] the OS id.
 * [sliceTrackIds] are its thread tracks that hold slices.
 */
data class ThreadInfo(val utid: Long, val upid: Long, val tid: Long, val name: String, val sliceTrackIds: List<Long>) {
  companion object {
    private const val THREADS_SQL = "SELECT utid, COALESCE(upid, 0), COALESCE(tid, 0), COALESCE(name, '') FROM thread ORDER BY utid"
    private const val TRACKS_SQL =
      "SELECT t.utid, t.id FROM thread_track t WHERE EXISTS (SELECT 1 FROM slice s WHERE s.track_id = t.id) ORDER BY t.id"
    private const val PROCESSES_SQL = "SELECT upid, COALESCE(pid, 0), COALESCE(name, '') FROM process ORDER BY upid"

    /** Sets the threads and the processes, both by id. */
    fun listThreads(data: PerfettoModel.Data.Builder): ListenableFuture<PerfettoModel.Data.Builder> {
      // All three queries start before any result is awaited, and allAsList fails as a whole if
      // any one of them fails.
      val queries = listOf(THREADS_SQL, TRACKS_SQL, PROCESSES_SQL).map { data.qe.query(it) }
      return MoreFutures.transform(Futures.allAsList(queries)) { (threads, tracks, processes) ->
        val trackIds = mutableMapOf<Long, MutableList<Long>>()
        // Tracks come ordered by track id, so each utid's list is in ascending track id order.
        tracks.forEachRow { _, row -> trackIds.getOrPut(row.getLong(0)) { mutableListOf() } += row.getLong(1) }
        val threadMap = LinkedHashMap<Long, ThreadInfo>()
        threads.forEachRow { _, row ->
          val utid = row.getLong(0)
          // A thread with no slice track has no entry in trackIds and gets an empty list.
          threadMap[utid] = ThreadInfo(utid, row.getLong(1), row.getLong(2), row.getString(3), trackIds[utid].orEmpty())
        }
        val processMap = LinkedHashMap<Long, ProcessInfo>()
        processes.forEachRow { _, row ->
          processMap[row.getLong(0)] = ProcessInfo(row.getLong(1), row.getString(2))
        }
        // Returns the same builder, so the load chain can go on to its next step.
        data.setThreads(threadMap).setProcesses(processMap)
      }
    }
  }
}
