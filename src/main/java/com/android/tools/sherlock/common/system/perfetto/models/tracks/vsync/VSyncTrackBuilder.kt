package com.android.tools.sherlock.common.system.perfetto.models.tracks.vsync

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.SingleCounterTrack
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TitlePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.counters.SimpleCounterPanel
import org.jetbrains.annotations.VisibleForTesting

/**
 * Adds the vsync track (the first sampled counter of [VSYNC_COUNTER_NAMES]) under a "VSync" label and
 * sets it as the data's [VSync]. Without such a counter nothing is added and vsync stays unset.
 */
object VSyncTrackBuilder : TrackBuilder {
  @VisibleForTesting const val VSYNC_LABEL_GROUP_ID = "vsync_group"
  @VisibleForTesting const val VSYNC_TRACK_ID = "vsync"
  private const val VSYNC_LABEL_GROUP_NAME = "VSync"
  private val VSYNC_COUNTER_NAMES = listOf("VSYNC-app", "VSYNC-sf")

  override fun buildTracks(data: PerfettoModel.Data.Builder) {
    val counters = data.counters?.values.orEmpty().filter { it.sampleCount > 0 }
    val counter = VSYNC_COUNTER_NAMES.firstNotNullOfOrNull { name -> counters.firstOrNull { it.name == name } } ?: return
    val track = SingleCounterTrack(data.qe, counter)
    data.tracks.addLabelGroup(
      null,
      VSYNC_LABEL_GROUP_ID,
      VSYNC_LABEL_GROUP_NAME,
      TrackUiFactory.group({ TitlePanel(VSYNC_LABEL_GROUP_NAME) }, false),
    )
    // Its own id: the same counter may also have a track under Counters.
    data.tracks.addTrack(
      VSYNC_LABEL_GROUP_ID,
      VSYNC_TRACK_ID,
      counter.name,
      TrackUiFactory.single({ SimpleCounterPanel(it, track) }, true, RenderContext.Truncate.RIGHT),
    )
    data.setVSync(VSync(track))
  }
}
