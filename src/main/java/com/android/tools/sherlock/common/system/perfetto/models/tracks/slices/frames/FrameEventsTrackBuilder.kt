/*
 * Turns the frame info found at load time (data.frame) into tracks. buildTracks makes one
 * SliceTrack per event of each layer, each backed by a FrameEventsSliceDataHandler over that
 * event's table, and then registers the groups and tracks on data.tracks in display order. Each
 * slice panel gets its own colour function from frameColor, which caches the selected frame
 * numbers between calls.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceTrack
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TitlePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices.ScreenshotPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices.SlicePanel
import java.awt.Color
import org.jetbrains.annotations.VisibleForTesting

/**
 * Adds the "Frame Events" group: a group per layer ("frame_events_layer_<n>") with a track per frame
 * event (id = the event's view name). When the trace has screenshots, a screenshot track comes first,
 * showing the frames of the first layer's PresentFenceSignaled events (or its first event).
 */
object FrameEventsTrackBuilder : TrackBuilder {
  /**
   * These ids are visible to tests; the group id is also the parent of the screenshot track and of
   * every layer group.
   */
  @VisibleForTesting const val FRAME_EVENTS_LABEL_GROUP_ID = "frame_events"
  @VisibleForTesting const val SCREENSHOTS_TRACK_ID = "frame_screenshots"
  private const val FRAME_EVENTS_LABEL_GROUP_NAME = "Frame Events"
  private const val SCREENSHOTS_TRACK_NAME = "Screenshots"
  /**
   * The screenshot panel follows this event's track in the first layer; it falls back to that
   * layer's first event when the name is absent.
   */
  private const val PRESENT_EVENT = "PresentFenceSignaled"

  override fun buildTracks(data: PerfettoModel.Data.Builder) {
    // A null frame info and an empty layer list are treated alike: nothing is added, not even the
    // group label.
    val layers = data.frame?.layers.orEmpty()
    if (layers.isEmpty()) {
      return
    }

    data.tracks.addLabelGroup(
      null,
      FRAME_EVENTS_LABEL_GROUP_ID,
      FRAME_EVENTS_LABEL_GROUP_NAME,
      TrackUiFactory.group({ TitlePanel(FRAME_EVENTS_LABEL_GROUP_NAME) }, true),
    )
    // All tracks are built before any is added, so the screenshot track, which needs a first-layer
    // track, can sit above the layer groups. Each map keeps the layer's event order.
    val tracks = layers.map { layer -> layer.events.associate { it.name to createTrack(data, layer, it) } }
    if (data.hasScreenshots) {
      // tracks[0] exists because layers is not empty, and layers from FrameInfo.listFrames come
      // from grouped rows, so each has at least one event for first().
      val frameTrack = tracks[0][PRESENT_EVENT] ?: tracks[0].values.first()
      data.tracks.addTrack(
        FRAME_EVENTS_LABEL_GROUP_ID,
        SCREENSHOTS_TRACK_ID,
        SCREENSHOTS_TRACK_NAME,
        TrackUiFactory.single({ ScreenshotPanel(it, frameTrack) }, false, RenderContext.Truncate.RIGHT),
      )
    }
    layers.forEachIndexed { i, layer ->
      val layerId = "frame_events_layer_$i"
      // Layer groups are keyed by index, e.g. the second layer is "frame_events_layer_1".
      data.tracks.addLabelGroup(FRAME_EVENTS_LABEL_GROUP_ID, layerId, layer.name, TrackUiFactory.group({ TitlePanel(layer.name) }, true))
      for ((name, track) in tracks[i]) {
        // The track id is the event's table name, so it is unique across layers, while the shown
        // name is only the event name.
        data.tracks.addTrack(
          layerId,
          track.id,
          name,
          TrackUiFactory.single({ SlicePanel(it, track, frameColor(it)) }, true, RenderContext.Truncate.RIGHT),
        )
      }
    }
  }

  /**
   * The track id and the handler's table both use viewName, the table FrameInfo.listFrames created
   * for this layer and event.
   */
  private fun createTrack(data: PerfettoModel.Data.Builder, layer: FrameInfo.Layer, event: FrameInfo.Event) =
    SliceTrack(
      data.qe,
      event.viewName,
      FrameEventsSliceDataHandler(data.qe, event.viewName, layer.name, event.name),
      Selection.Kind.frame,
      layer.trackId,
    )

  /** Colours a frame event by its title, greyed out when other frames are selected (Theme.Frame). */
  private fun frameColor(state: PerfettoTraceState): (FrameEventsSliceDataHandler.Data, Int) -> Color {
    // State shared by every call of one returned function: the last selections object seen and the
    // frame numbers selected in it, starting empty.
    var selections: Selection.Selections? = null
    var frames = emptySet<Long>()
    return { d, i ->
      // The selected frame numbers are gathered again only when the selection changes.
      if (state.selections !== selections) {
        // The cached object is compared by identity, so a new Selections instance triggers a
        // recount even if its contents are equal.
        selections = state.selections
        // Only FrameEventsSlices selections add frame numbers; null selections give an empty set.
        frames = selections?.selections.orEmpty()
          .filterIsInstance<FrameEventsSliceDataHandler.FrameEventsSlices>()
          .flatMapTo(mutableSetOf()) { it.selectedFrameNumbers }
      }
      // The title and frame number are looked up at slice index i of the data.
      Theme.Frame.getSliceColorForFrame(d.titles[i], d.frameNumbers[i], frames)
    }
  }
}
