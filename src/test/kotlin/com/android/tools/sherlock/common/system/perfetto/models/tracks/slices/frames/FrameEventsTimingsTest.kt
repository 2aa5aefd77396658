/*
 * Builds the Dequeue slices of the sample's single frame layer and checks each frame's three
 * timing columns against the frame_slice rows named PresentFenceSignaled. A frame with such a row
 * gets that row's values, and any other frame gets -1 in all three. The sample must contain both
 * kinds of frame, so one pass checks both the matching and the fallback.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames

import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testutil.TestTraces

class FrameEventsTimingsTest {
  private val data = TestTraces.loadData()

  @Test
  fun framesWithoutAPresentedStatsRowGetMinusOne() {
    // single throws unless the sample has exactly one layer.
    val layer = data.frame.layers.single()
    val dequeue = layer.events.first { it.name == "Dequeue" }
    val handler = FrameEventsSliceDataHandler(data.qe, dequeue.viewName, layer.name, dequeue.name)
    handler.initialize().get(30, TimeUnit.SECONDS)

    val slices = handler.getSlices(data.traceTime, 0, 0).get(30, TimeUnit.SECONDS)
      as FrameEventsSliceDataHandler.FrameEventsSlices

    // The timings of the presented frames, from their PresentFenceSignaled rows.
    val stats = data.qe.query("SELECT frame_number, queue_to_acquire_time, acquire_to_latch_time, latch_to_present_time " +
                              "FROM frame_slice WHERE name = 'PresentFenceSignaled'").get()
    // Maps each frame number to its three timings in column order; if a frame number were
    // duplicated, the last row would win.
    val presented = (0 until stats.numRows).map { stats.getRow(it) }
      .associate { row -> row.getLong(0) to (1..3).map { row.getLong(it) } }
    // The sample's last frame is dequeued but never presented.
    assertTrue(slices.frameNumbers.any { it in presented } && slices.frameNumbers.any { it !in presented })
    // The timing columns are parallel arrays indexed like frameNumbers.
    slices.frameNumbers.forEachIndexed { i, frame ->
      assertEquals(
        presented[frame] ?: listOf(-1L, -1L, -1L),
        listOf(slices.queueToAcquireTimesNs[i], slices.acquireToLatchTimesNs[i], slices.latchToPresentTimesNs[i]),
        "frame $frame")
    }
  }
}
