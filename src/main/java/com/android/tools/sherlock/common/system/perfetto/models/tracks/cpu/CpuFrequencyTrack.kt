package com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu

import com.android.tools.sherlock.common.system.perfetto.models.CpuInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterData
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * The frequency samples (in kHz, as [CounterData]) of one [cpu] with frequency data, whose
 * [CpuInfo.Cpu.maxFreqKHz] is the highest; id "cpu_freq_<cpu>".
 */
class CpuFrequencyTrack(qe: QueryEngine, val cpu: CpuInfo.Cpu) :
  Track.WithQueryEngine<CounterData>(qe, "cpu_freq_${cpu.id}") {
  override fun initialize(): ListenableFuture<*> = Futures.immediateFuture(null)

  override fun computeData(request: Track.DataRequest): ListenableFuture<CounterData> =
    CounterData.query(qe, cpu.freqId, request)
}
