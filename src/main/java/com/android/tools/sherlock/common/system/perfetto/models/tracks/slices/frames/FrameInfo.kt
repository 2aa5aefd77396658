package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngineImpl
import com.android.tools.sherlock.common.system.services.ScreenshotService
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/** The layers that have graphics frame events, in name order. */
class FrameInfo(val layers: List<Layer>) {
  /** A layer: its [name], its frame-event track ([trackId]) and its [events] in order of first use. */
  class Layer(val name: String, val trackId: Long, val events: List<Event>)

  /** The frame events [name] of a layer; table [viewName] holds their slice ids and frame numbers. */
  class Event(val name: String, val viewName: String)

  companion object {
    private const val EVENTS_SQL = """
SELECT COALESCE(layer_name, ''), MIN(track_id), name FROM frame_slice
GROUP BY layer_name, name
ORDER BY layer_name, MIN(ts)"""

    private const val VIEW_SQL = "SELECT id, frame_number FROM frame_slice WHERE COALESCE(layer_name, '') = ? AND name = ?"

    /** Sets the frame info, once a table per layer and event ("frame_events_<layer>_<event>") is made. */
    fun listFrames(data: PerfettoModel.Data.Builder): ListenableFuture<PerfettoModel.Data.Builder> =
      MoreFutures.transformAsync(data.qe.query(EVENTS_SQL)) { result ->
        val rows = List(result.numRows) { result.getRow(it) }
        val layers = rows.groupBy { it.getString(0) }.entries.mapIndexed { layerIdx, (name, events) ->
          Layer(name, events.minOf { it.getLong(1) }, events.mapIndexed { eventIdx, row ->
            Event(row.getString(2), "frame_events_${layerIdx}_$eventIdx")
          })
        }
        val views = layers.flatMap { layer ->
          layer.events.map { event ->
            MoreFutures.transformAsync(data.qe.query(QueryEngineImpl.dropTable(event.viewName))) {
              data.qe.query(QueryEngineImpl.createTableAs(event.viewName, VIEW_SQL), layer.name, event.name)
            }
          }
        }
        MoreFutures.transform(Futures.allAsList(views)) { data.setFrame(FrameInfo(layers)) }
      }

    /** Sets whether the trace file has a screenshot folder beside it. */
    fun checkForScreenshots(data: PerfettoModel.Data.Builder): ListenableFuture<PerfettoModel.Data.Builder> {
      val service = data.qe.project.getService(ScreenshotService::class.java)
      return MoreFutures.transform(service.isScreenshotDirectoryPresent(data.qe.traceFile)) { data.setHasScreenshots(it) }
    }
  }
}
