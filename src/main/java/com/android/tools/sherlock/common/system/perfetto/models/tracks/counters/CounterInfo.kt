/*
 * Loads the trace's counter tracks and GPU counter groups into a model builder. listCounters
 * starts two queries together, waits for both, then builds an id-ordered map of CounterInfo from
 * the first and a multimap from group number to counter track id from the second, and sets both on
 * the builder. Global counters come from counter_track, filtered by the type given as the first
 * query parameter; process, thread and GPU counters come from their own tables.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.counters

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.collect.ImmutableListMultimap
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * A counter track: [id] is its track id, [ref] the upid, utid or GPU id it belongs to (0 for a
 * global counter), [sampleCount] its number of samples.
 */
data class CounterInfo(
  val id: Long,
  val type: Type,
  val name: String,
  val description: String,
  val unit: String,
  val ref: Long,
  val sampleCount: Long,
) {
  /**
   * These names must match the kind strings written in COUNTERS_SQL, since each row is turned into
   * a Type with valueOf, which throws on an unknown name.
   */
  enum class Type { Global, Process, Thread, Gpu }

  companion object {
    /**
     * The COALESCEs turn missing names, descriptions, units and refs into '' and 0, so the getters
     * below read plain strings and longs; the sample count is a per-track COUNT, 0 for a track
     * without samples.
     */
    private const val COUNTERS_SQL = """
SELECT k.id, k.kind, COALESCE(k.name, ''), COALESCE(k.description, ''), COALESCE(k.unit, ''),
  COALESCE(k.ref, 0), (SELECT COUNT(*) FROM counter c WHERE c.track_id = k.id)
FROM (
  SELECT id, 'Global' AS kind, name, description, unit, 0 AS ref FROM counter_track WHERE type = ?
  UNION ALL SELECT id, 'Process', name, description, unit, upid FROM process_counter_track
  UNION ALL SELECT id, 'Thread', name, description, unit, utid FROM thread_counter_track
  UNION ALL SELECT id, 'Gpu', name, description, unit, gpu_id FROM gpu_counter_track
) k
ORDER BY k.id"""

    private const val GROUPS_SQL = "SELECT group_id, track_id FROM gpu_counter_group ORDER BY id"

    /** Sets the counters (by id) and the device's GPU counter groups (group number → counter ids). */
    fun listCounters(data: PerfettoModel.Data.Builder): ListenableFuture<PerfettoModel.Data.Builder> {
      // allAsList fails if either query fails and keeps the list order, which the destructuring
      // into counters and groups relies on.
      val queries = listOf(data.qe.query(COUNTERS_SQL, "counter_track"), data.qe.query(GROUPS_SQL))
      return MoreFutures.transform(Futures.allAsList(queries)) { (counters, groups) ->
        val counterMap = LinkedHashMap<Long, CounterInfo>()
        counters.forEachRow { _, row ->
          val id = row.getLong(0)
          // The LinkedHashMap keeps the query's id order; a repeated id would replace the earlier
          // entry.
          counterMap[id] = CounterInfo(
            id, Type.valueOf(row.getString(1)), row.getString(2), row.getString(3), row.getString(4),
            row.getLong(5), row.getLong(6),
          )
        }
        // Within each group number, counter ids keep the order of gpu_counter_group ids.
        val groupMap = ImmutableListMultimap.builder<Long, Long>()
        groups.forEachRow { _, row -> groupMap.put(row.getLong(0), row.getLong(1)) }
        data.setCounters(counterMap).setCounterGroups(groupMap.build())
      }
    }
  }
}
