package com.android.tools.sherlock.common.system.perfetto.models.tracks.counters

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture

/**
 * The samples of one counter track that overlap the request, by time.
 *
 * @property starts the time of each sample.
 * @property ends when each sample's value ends: the next sample, or the trace end for the last one.
 * @property values the value of each sample.
 * @property minValue the smallest value of the whole track (0 when the request has no sample), for a
 *   scale that does not change with the visible range.
 * @property maxValue the largest value of the whole track (0 when the request has no sample).
 */
class CounterData(
  request: Track.DataRequest,
  val starts: LongArray,
  val ends: LongArray,
  val values: DoubleArray,
  val minValue: Double,
  val maxValue: Double,
) : Track.Data(request) {
  companion object {
    private const val SAMPLES_SQL = """
SELECT ts, next_ts, value, min_value, max_value FROM (
  SELECT ts, LEAD(ts, 1, trace_end()) OVER (ORDER BY ts) AS next_ts, value,
    MIN(value) OVER () AS min_value, MAX(value) OVER () AS max_value
  FROM counter WHERE track_id = ?)
WHERE ts < ? AND next_ts > ?
ORDER BY ts"""

    /** Queries the samples of the counter track [trackId] for [request]. */
    fun query(qe: QueryEngine, trackId: Long, request: Track.DataRequest): ListenableFuture<CounterData> =
      MoreFutures.transform(qe.query(SAMPLES_SQL, trackId, request.range.endNs, request.range.startNs)) { result ->
        val n = result.numRows
        val starts = LongArray(n)
        val ends = LongArray(n)
        val values = DoubleArray(n)
        result.forEachRow { i, row ->
          starts[i] = row.getLong(0)
          ends[i] = row.getLong(1)
          values[i] = row.getDouble(2)
        }
        val first = if (n > 0) result.getRow(0) else null
        CounterData(request, starts, ends, values, first?.getDouble(3) ?: 0.0, first?.getDouble(4) ?: 0.0)
      }
  }
}
