/*
 * Renders each kind of track panel (CPU scheduling, CPU utilisation summary, counter, slice and
 * screenshot) over the shared sample trace into off-screen images, then clicks them and checks the
 * resulting selection or selection view. Expected values come from SQL run through rows on the
 * same query engine. Data arrives asynchronously, so renderUntil and waitFor rerun their step on
 * the Swing thread every 50 ms until it yields a result, and fail after 30 seconds. Each test
 * makes its own PerfettoTraceState with width 1000, showing the whole trace unless told otherwise.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu.CpuSchedTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu.CpuUtilSummaryTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.Slices
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.TrackSliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames.FrameEventsSliceDataHandler
import com.android.tools.sherlock.common.system.services.ScreenshotService
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionView
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.slices.SliceSelectionUtils
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.counters.SimpleCounterPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.cpu.CpuSchedPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.cpu.CpuUtilSummaryPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices.ScreenshotPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices.SlicePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.google.common.collect.HashMultimap
import java.awt.image.BufferedImage
import java.util.concurrent.TimeUnit
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JTable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testutil.TestTraces
import testutil.components
import testutil.onEdt

/** Track panels draw the sample trace into images and select on a click (on the Swing thread, as in the view). */
class TrackPanelsTest {
  @Test
  fun cpuClicksSelectTheSliceThreadAndTheBucketThreads() {
    val state = state()
    // Takes the longest sched slice of a thread with utid other than 0, so the slice is as wide as
    // possible to find and click.
    val slice = rows("SELECT cpu, ts, dur, utid FROM sched WHERE utid != 0 ORDER BY dur DESC")[0]
    val utid = slice.getLong(3)
    val sched = CpuSchedPanel(state, CpuSchedTrack(state.qe, state.data.cpuInfo.cpus.first { it.id == slice.getInt(0) }))
    val colour = Theme.Thread.getSliceColorForThread(state.data.threads.getValue(utid), HashMultimap.create())
    // More than 100 pixels of the thread's colour count as the slice being drawn.
    renderUntil(sched) { count(it) { p -> p == colour.rgb } > 100 }
    // Clicks at the slice's middle in time: ts + dur / 2.
    click(sched, state.timeToPx(slice.getLong(1) + slice.getLong(2) / 2), 15.0)
    assertEquals(setOf(utid), state.getSelection(Selection.Kind.cpu))

    val track = CpuUtilSummaryTrack(state.qe, "test_summary", state.data.cpuInfo.cpus)
    val summary = CpuUtilSummaryPanel(state, track)
    renderUntil(summary) { count(it) { p -> p == Theme.Color.MAIN_TRACK_COUNTER_FILL.rgb } > 100 }
    // Polls until the summary data carries thread ids as well as utilisations.
    val data = waitFor { track.getData(state.toRequest()) {}?.takeIf { it.concatenatedThreadIds != null } }
    val bucket = data.bucketDurationNs
    // The start of the first bucket with non-zero utilisation. For example, a range starting at 0
    // with 1 ms buckets and the first busy bucket at index 3 gives 3 ms.
    val start = data.request.range.startNs + data.utilizations!!.indices.first { data.utilizations[it] > 0 } * bucket
    click(summary, state.timeToPx(start + bucket / 2), 10.0)
    // Threads whose sched slices overlap the bucket from start to start + bucket. Slices that only
    // touch an edge are left out, and the click must select exactly these threads.
    val ran = rows("SELECT DISTINCT utid FROM sched WHERE utid != 0 AND ts < ? AND ts + dur > ?", start + bucket, start)
    assertTrue(ran.isNotEmpty())
    assertEquals(ran.mapTo(HashSet()) { it.getLong(0) }, state.getSelection(Selection.Kind.cpu))
  }

  @Test
  fun counterDrawsTheValuesWithVsyncBandsBehindWhenHighlighted() {
    val state = state()
    val panel = SimpleCounterPanel(state, state.data.vsync!!.track)
    // Before vsyncHighlight is set, the counter fill must show and not one pixel may be
    // translucent.
    renderUntil(panel) { image -> count(image) { it == Theme.Color.MAIN_TRACK_COUNTER_FILL.rgb } > 100 && count(image, ::translucent) == 0 }
    onEdt { state.vsyncHighlight = true }
    renderUntil(panel) { image -> count(image, ::translucent) > 100 }
  }

  @Test
  fun sliceClickSelectsTheSliceWithItsFlowsAndArgs() {
    // Picks a flow and the track of its outgoing slice, and the slice panel below shows that
    // track.
    val flow = rows("SELECT f.slice_out, f.slice_in, s.track_id FROM flow f JOIN slice s ON s.id = f.slice_out")[0]
    val trackId = flow.getLong(2)
    // A slice on the same track that has an arg set, used to check the args in the selection.
    val withArgs = rows("SELECT id, arg_set_id FROM slice WHERE track_id = ? AND arg_set_id IS NOT NULL", trackId)[0]
    val state = state()
    val handler = TrackSliceDataHandler(state.qe, "test", listOf(trackId), "test")
    val panel = SlicePanel(state, SliceTrack(state.qe, "test", handler, Selection.Kind.slice, trackId))
    val view = onEdt { SelectionView(state) }

    // Selecting the flow's outgoing slice must list exactly that flow, from slice_out to slice_in.
    val out = select(state, panel, flow.getLong(0))
    assertEquals(listOf(flow.getLong(0) to flow.getLong(1)), out.flows[0].flows.map { it.begin.sliceId to it.end.sliceId })
    // The scroll bars' arrow buttons have no text.
    val buttons = onEdt { components(view).filterIsInstance<JButton>().filter { it.text != "" }.associate { it.text to it.isEnabled } }
    assertEquals(mapOf("Previous flow" to false, "Next flow" to true), buttons)

    val args = rows("SELECT key, display_value FROM args WHERE arg_set_id = ?", withArgs.getLong(1))
    // The selection's arg values must equal the args table's key-to-display_value pairs for that
    // arg set.
    assertEquals(args.associate { it.getString(0) to it.getString(1) }, select(state, panel, withArgs.getLong(0)).argsets[0].values)
  }

  @Test
  fun screenshotPanelDrawsThumbnailsAndFrameSelectionShowsTimingsAndScreenshot() {
    val state = state()
    val layer = state.data.frame.layers[0]
    val event = layer.events.first { it.name == "PresentFenceSignaled" }
    // The model's own track: a second handler of the same id would recreate its tables under it.
    val single = onEdt { state.tracks.findElement(event.viewName)!!.createUi(state, null) } as TrackUiFactory.Single
    @Suppress("UNCHECKED_CAST")
    val track = (single.trackPanel as SlicePanel<FrameEventsSliceDataHandler.Data>).sliceTrack
    val service = state.qe.project.getService(ScreenshotService::class.java)
    // The lowest frame number among the screenshots listed for the trace file.
    val frame = service.listScreenshots(state.qe.traceFile, 32, 64).get().keys.min()
    // Looks up that frame's frame_slice row through the event's view, together with its
    // latch-to-present time.
    val sql = "SELECT id, ts, latch_to_present_time FROM frame_slice WHERE id IN (SELECT id FROM ${event.viewName} WHERE frame_number = ?)"
    val slice = rows(sql, frame)[0]
    // An opaque thumbnail pixel right of the frame event's start.
    renderUntil(ScreenshotPanel(state, track)) { it.getRGB(state.timeToPx(slice.getLong(1)).toInt() + 16, 36) ushr 24 == 0xFF }

    val view = onEdt { SelectionView(state) }
    // Selects the frame slice through the selection utilities directly instead of by a click on
    // the panel.
    SliceSelectionUtils.onSliceClick(slice.getLong(0), Selection.Kind.frame, track, state, 0)
    // The timings table appears only after the selection loads, so it is polled.
    val table = waitFor { components(view).filterIsInstance<JTable>().firstOrNull() }
    val latchToPresent = onEdt { table.getValueAt(0, table.columnModel.getColumnIndex("Latch to present")) }
    assertEquals(TimeSpan.timeToString(slice.getLong(2)), latchToPresent)
    // A label carrying an icon means the screenshot image has been shown.
    waitFor { components(view).filterIsInstance<JLabel>().firstOrNull { it.icon != null } }
  }

  /** Shows slice [id] in the middle third, clicks it and returns the selection. */
  private fun select(state: PerfettoTraceState, panel: SlicePanel<*>, id: Long): Slices {
    val slice = rows("SELECT ts, dur, depth, name FROM slice WHERE id = ?", id)[0]
    // The visible span runs from ts - dur to ts + 2·dur, three durations wide, so the slice fills
    // the middle third. For example, ts 10 and dur 5 give a span from 5 to 20.
    onEdt { state.setVisibleTime(TimeSpan(slice.getLong(0) - slice.getLong(1), slice.getLong(0) + 2 * slice.getLong(1))) }
    // Two pixels into the slice's row: the padding plus depth row heights.
    val y = SlicePanel.PADDING + slice.getInt(2) * SlicePanel.ROW_HEIGHT + 2
    // Waits until the image reaches row y and x 340 on that row shows the colour for the slice's
    // name.
    renderUntil(panel) { it.height > y && it.getRGB(340, y.toInt()) == Theme.Thread.getSliceColor(slice.getString(3)).rgb }
    // x 500 lies in the middle third of the 1000 px track, where the slice is drawn.
    click(panel, 500.0, y)
    // Polls until the first selection is exactly this one slice.
    return waitFor { (state.selections?.firstSelection() as? Slices)?.takeIf { it.ids == listOf(id) } }
  }

  /**
   * Built on the Swing thread. Without visible, the whole trace time is shown.
   */
  private fun state(visible: TimeSpan? = null): PerfettoTraceState {
    val data = TestTraces.loadData()
    return onEdt { PerfettoTraceState(data).apply { width = 1000.0; setVisibleTime(visible ?: data.traceTime) } }
  }

  /**
   * Runs the SQL on the shared query engine, waits up to 30 seconds and returns every row as a
   * list.
   */
  private fun rows(sql: String, vararg params: Any?) =
    TestTraces.loadData().qe.query(sql, *params).get(30, TimeUnit.SECONDS).let { r -> List(r.numRows) { r.getRow(it) } }

  /**
   * Sends a mouse move on the Swing thread and asserts that its click reports true.
   */
  private fun click(panel: Panel, x: Double, y: Double) = assertTrue(onEdt { panel.onMouseMove({}, x, y, 0).click() })

  /**
   * Each try lays out at width 1000, paints into a fresh ARGB image as tall as the panel, and
   * returns the image once done accepts it. The empty repainter drops repaint requests, and
   * polling takes their place.
   */
  private fun renderUntil(panel: Panel, done: (BufferedImage) -> Boolean) = waitFor {
    panel.layout(1000.0)
    val image = BufferedImage(1000, panel.height.toInt(), BufferedImage.TYPE_INT_ARGB)
    panel.render(RenderContext(image.createGraphics())) {}
    image.takeIf(done)
  }

  /**
   * Counts the pixels of the whole image that match the predicate.
   */
  private fun count(image: BufferedImage, matches: (argb: Int) -> Boolean) =
    (0 until image.height).sumOf { y -> (0 until image.width).count { x -> matches(image.getRGB(x, y)) } }

  /** The vsync bands are the only translucent pixels. */
  private fun translucent(argb: Int) = argb ushr 24 in 1..254

  /**
   * Each try runs on the Swing thread. A null result retries after 50 ms, and once 30 seconds have
   * passed, check throws IllegalStateException.
   */
  private fun <T : Any> waitFor(value: () -> T?): T {
    val deadline = System.currentTimeMillis() + 30_000
    while (true) {
      onEdt(value)?.let { return it }
      check(System.currentTimeMillis() < deadline) { "timed out" }
      Thread.sleep(50)
    }
  }
}
