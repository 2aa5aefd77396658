/*
 * Builds the counter tracks of the timeline from data.counters, which must be set on the builder
 * before buildTracks runs. It keeps counters that have samples, leaving out GPU counters and the
 * global GPU memory counter, then adds one label group and one SingleCounterTrack per kept counter
 * under it. Each track is titled with the counter name, plus the owning process or thread when
 * that can be found.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.counters

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.gpu.GpuTrackBuilder
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TitlePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.counters.SimpleCounterPanel
import org.jetbrains.annotations.VisibleForTesting

/**
 * Adds one track per global, process and thread counter that has samples, under a "Counters" label.
 * GPU counters and the global GPU memory counter are left to [GpuTrackBuilder].
 */
object CounterTrackBuilder : TrackBuilder {
  @VisibleForTesting const val COUNTERS_LABEL_GROUP_ID = "counters"
  private const val COUNTERS_LABEL_GROUP_NAME = "Counters"

  override fun buildTracks(data: PerfettoModel.Data.Builder) {
    // When counters were never loaded the map is null, and the list is simply empty.
    val counters = data.counters?.values.orEmpty().filter {
      it.sampleCount > 0 && it.type != CounterInfo.Type.Gpu &&
        !(it.type == CounterInfo.Type.Global && it.name == GpuTrackBuilder.GPU_MEMORY_COUNTER_NAME)
    }
    // Returning here means no empty "Counters" label group is shown.
    if (counters.isEmpty()) {
      return
    }

    // The label group is added first; each track below is placed in it by COUNTERS_LABEL_GROUP_ID.
    data.tracks.addLabelGroup(
      null,
      COUNTERS_LABEL_GROUP_ID,
      COUNTERS_LABEL_GROUP_NAME,
      TrackUiFactory.group({ TitlePanel(COUNTERS_LABEL_GROUP_NAME) }, false),
    )
    for (counter in counters) {
      // The track id comes from the counter id, e.g. counter 42 gives "counter_42".
      val track = SingleCounterTrack(data.qe, counter)
      data.tracks.addTrack(
        COUNTERS_LABEL_GROUP_ID,
        track.id,
        title(data, counter),
        TrackUiFactory.single({ SimpleCounterPanel(it, track) }, true, RenderContext.Truncate.RIGHT),
      )
    }
  }

  /** The counter's name, followed by its process or thread, e.g. "mem.rss (com.example.app 1234)". */
  private fun title(data: PerfettoModel.Data.Builder, counter: CounterInfo): String {
    // ref is read as a upid in processes for Process counters and as a utid in threads for Thread
    // counters; Global counters get no owner.
    val owner = when (counter.type) {
      CounterInfo.Type.Process -> data.processes?.get(counter.ref)?.let { "${it.name} ${it.pid}" }
      CounterInfo.Type.Thread -> data.threads?.get(counter.ref)?.let { "${it.name} ${it.tid}" }
      else -> null
    }
    // A missing process or thread, or a map that was never loaded, leaves owner null and the title
    // is the bare counter name.
    return if (owner == null) counter.name else "${counter.name} ($owner)"
  }
}
