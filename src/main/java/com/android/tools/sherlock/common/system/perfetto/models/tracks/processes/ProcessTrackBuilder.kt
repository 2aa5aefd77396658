/*
 * Builds the per-process part of the timeline from data.asyncs, data.threads and data.processes.
 * For each upid that owns an async track or a thread with slice tracks, in ascending upid order,
 * it adds that process's async tracks, then one slice track for each slice track id of each of its
 * threads, and then the label group holding them. Async slices are colored from the async name,
 * the slice title and its jank tag and severity; thread tracks also resolve slice depth through
 * their handler.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.processes

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.ThreadInfo
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.tracks.async.AsyncInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.async.AsyncSliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDepthResolver
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.TrackSliceDataHandler
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TitlePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices.SlicePanel
import com.google.common.collect.ImmutableListMultimap

/**
 * Adds a label group per process ("process_<upid>", by upid) that has async or thread slices: its
 * async tracks ("async_<track id>") and then its threads' slice tracks ("thread_track_<track id>").
 */
object ProcessTrackBuilder : TrackBuilder {
  override fun buildTracks(data: PerfettoModel.Data.Builder) {
    // A null asyncs becomes an empty multimap so the key and get calls below still work.
    val asyncs = data.asyncs ?: ImmutableListMultimap.of()
    // Threads without slice tracks are dropped here, so a process whose threads all lack them gets
    // a group only if it has async tracks.
    val threadsByProcess = data.threads?.values.orEmpty().filter { it.sliceTrackIds.isNotEmpty() }.groupBy { it.upid }
    // The set union lists each upid once even when it has both kinds, e.g. asyncs for upids 3 and
    // 1 and threads for 1 and 2 give groups 1, 2 and 3.
    for (upid in (asyncs.keySet() + threadsByProcess.keys).sorted()) {
      val groupId = "process_$upid"
      asyncs.get(upid).forEach { addAsyncTrack(data, groupId, it) }
      threadsByProcess[upid].orEmpty().forEach { addThreadTracks(data, groupId, it) }

      // processes may be null or lack this upid; either way the group falls back to the no-process
      // name.
      val process = data.processes?.get(upid)
      // upid 0 holds the threads that have no process.
      val name = if (upid == 0L || process == null) "Threads without a process" else "${process.name} ${process.pid}"
      // The label group is added after the tracks that already name it by groupId.
      data.tracks.addLabelGroup(null, groupId, name, TrackUiFactory.group({ TitlePanel(name) }, false))
    }
  }

  private fun addAsyncTrack(data: PerfettoModel.Data.Builder, groupId: String, async: AsyncInfo) {
    val handler = AsyncSliceDataHandler(data.qe, async)
    // The track's flow id is the async trackId, so flow endpoints on that track can be matched to
    // it.
    val track = SliceTrack(data.qe, "async_${async.trackId}", handler, Selection.Kind.slice, async.trackId)
    data.tracks.addTrack(
      groupId,
      track.id,
      async.name,
      TrackUiFactory.single(
        { state ->
          SlicePanel(state, track) { d, i ->
            Theme.Async.getAsyncSliceColor(async.name, d.titles[i], d.jankTags[i], d.jankSeverities[i])
          }
        },
        true,
        RenderContext.Truncate.RIGHT,
      ),
    )
  }

  private fun addThreadTracks(data: PerfettoModel.Data.Builder, groupId: String, thread: ThreadInfo) {
    // Every slice track of the thread shares this title, e.g. "main 1234".
    val name = "${thread.name} ${thread.tid}"
    for (trackId in thread.sliceTrackIds) {
      // The handler gets its own "thread_" id, separate from the track's "thread_track_" id.
      val handler = TrackSliceDataHandler(data.qe, "thread_$trackId", listOf(trackId), name)
      // The anonymous subclass delegates resolveDepth to the handler, which makes these tracks
      // SliceDepthResolvers; this compiles only because TrackSliceDataHandler implements that
      // interface.
      val track = object : SliceTrack<SliceDataHandler.Data>(
        data.qe, "thread_track_$trackId", handler, Selection.Kind.slice, trackId,
      ), SliceDepthResolver by handler {}
      data.tracks.addTrack(
        groupId,
        track.id,
        name,
        TrackUiFactory.single({ SlicePanel(it, track) }, true, RenderContext.Truncate.RIGHT),
      )
    }
  }
}
