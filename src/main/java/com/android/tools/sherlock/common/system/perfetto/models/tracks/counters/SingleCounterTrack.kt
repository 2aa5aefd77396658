/*
 * Shows one counter as a timeline track: it needs no setup tables, so initialize completes at
 * once, and every data request becomes a CounterData query on the counter's track id over the
 * requested range.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.counters

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/** The samples ([CounterData]) of one [counter]; id "counter_<track id>". */
class SingleCounterTrack(qe: QueryEngine, val counter: CounterInfo) :
  Track.WithQueryEngine<CounterData>(qe, "counter_${counter.id}") {
  override fun initialize(): ListenableFuture<*> = Futures.immediateFuture(null)

  /**
   * Each call runs a new query.
   */
  override fun computeData(request: Track.DataRequest): ListenableFuture<CounterData> =
    CounterData.query(qe, counter.id, request)
}
