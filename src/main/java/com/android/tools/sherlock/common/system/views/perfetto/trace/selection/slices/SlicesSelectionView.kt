/*
 * Builds a vertical box inside a scroll pane: the slice table, then the flow table and navigation
 * buttons when there is one slice. A frame screenshot may be docked to the east. Each table row
 * reads index i across the parallel arrays of Slices. Times are shown relative to the trace start.
 * The screenshot loads asynchronously, and the label is updated through the state's UI-thread
 * callback.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.slices

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.Flow
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.FlowEndpoint
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.Slices
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames.FrameEventsSliceDataHandler.FrameEventsSlices
import com.android.tools.sherlock.common.system.services.ScreenshotService
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.Box
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable

/**
 * Shows the selected [slices] as a table (one row per slice, with its args); a single slice also
 * lists its flows with buttons that follow the previous or next one. Frame events add their frame
 * timings and the original screenshot of the first frame.
 */
class SlicesSelectionView(private val state: PerfettoTraceState, private val slices: Slices) : JPanel(BorderLayout()) {
  init {
    val content = Box.createVerticalBox()
    // One row per index from 0 to count minus 1; with zero slices only the header is shown.
    addTable(content, columns(), (0 until slices.count).map { row(it) })
    // Flows are listed only for a single slice, so the flow data at index 0 is the one that
    // applies.
    if (slices.count == 1 && slices.flows[0].flows.isNotEmpty()) {
      addFlows(content, slices.ids[0], slices.flows[0].flows)
    }
    add(JScrollPane(content), BorderLayout.CENTER)
    if (slices is FrameEventsSlices && state.data.hasScreenshots) {
      add(screenshot(slices.frameNumbers[0]), BorderLayout.EAST)
    }
  }

  private fun columns(): List<String> {
    val columns = listOf("Name", "Category", "Start", "Duration", "Depth", "Args")
    val frameColumns = listOf("Frame", "Queue to acquire", "Acquire to latch", "Latch to present")
    // The frame columns follow the six base columns, in the same order that row() appends its
    // frame values.
    return if (slices is FrameEventsSlices) columns + frameColumns else columns
  }

  private fun row(i: Int): List<String> {
    // Produces text such as "a = 1, b = 2"; an empty argset gives an empty cell.
    val args = slices.argsets[i].values.entries.joinToString(", ") { (key, value) -> "$key = $value" }
    // A negative duration is shown as "Did not end" rather than as a formatted time.
    val row = listOf(
      slices.names[i] ?: "", slices.categories[i] ?: "", relativeTime(slices.startsNs[i]),
      if (slices.durationsNs[i] < 0) "Did not end" else TimeSpan.timeToString(slices.durationsNs[i]),
      slices.depths[i].toString(), args,
    )
    // Past this check, the smart cast to FrameEventsSlices lets the frame arrays be read.
    if (slices !is FrameEventsSlices) {
      return row
    }
    // A frame with no PresentFenceSignaled row has no timings (-1).
    fun timing(ns: Long) = if (ns < 0) "-" else TimeSpan.timeToString(ns)
    return row + listOf(
      slices.frameNumbers[i].toString(), timing(slices.queueToAcquireTimesNs[i]), timing(slices.acquireToLatchTimesNs[i]),
      timing(slices.latchToPresentTimesNs[i]),
    )
  }

  /** The flows of slice [id]; next follows the last flow leaving it, previous the last one entering it. */
  private fun addFlows(content: Box, id: Long, flows: List<Flow>) {
    addTable(content, listOf("Flow", "Slice", "Start", "Duration"), flows.map { flow ->
      val (direction, other) = if (flow.begin.sliceId == id) "Outgoing to" to flow.end else "Incoming from" to flow.begin
      // The duration is that of the other slice, its end minus its start.
      val duration = TimeSpan.timeToString(other.sliceEndTs - other.sliceStartTs)
      listOf(direction, other.sliceId.toString(), relativeTime(other.sliceStartTs), duration)
    })
    val buttons = JPanel(FlowLayout(FlowLayout.LEFT))
    // Each target pairs the track of this slice's own endpoint with the opposite endpoint. Only
    // the last matching flow in list order is used.
    buttons.add(navigationButton("Previous flow", flows.lastOrNull { it.end.sliceId == id }?.let { it.end.trackId to it.begin }))
    buttons.add(navigationButton("Next flow", flows.lastOrNull { it.begin.sliceId == id }?.let { it.begin.trackId to it.end }))
    content.add(buttons)
  }

  /** A button that navigates from the source track to the target slice; disabled without a target. */
  private fun navigationButton(text: String, target: Pair<Long, FlowEndpoint>?): JButton {
    val button = JButton(text)
    // Without a target the button stays disabled and gets no listener.
    button.isEnabled = target != null
    target?.let { (sourceTrackId, endpoint) ->
      button.addActionListener { state.requestNavigationToSlice(sourceTrackId, endpoint) }
    }
    return button
  }

  /** The frame's original screenshot, loaded in the background and shown at most [SCREENSHOT_HEIGHT] high. */
  private fun screenshot(frameNumber: Long): JComponent {
    val label = JLabel("Loading screenshot...")
    val service = state.qe.project.getService(ScreenshotService::class.java)
    // The callback runs on the UI thread, so the label can be changed here directly.
    state.thenOnUiThread(service.getOriginalScreenshotByFrame(state.qe.traceFile, frameNumber)) { image ->
      if (image == null) {
        label.text = "No screenshot of frame $frameNumber"
        return@thenOnUiThread
      }
      // Scales to the target height while keeping the aspect ratio with integer arithmetic. For
      // example, 1080x2400 becomes 1080*300/2400 = 135 wide and 300 high. Images at or below 300
      // px high are kept as they are.
      val scaled = if (image.height <= SCREENSHOT_HEIGHT) image
        else RenderContext.scaleImage(image, image.width * SCREENSHOT_HEIGHT / image.height, SCREENSHOT_HEIGHT)
      // Clears the loading text so that only the image is shown.
      label.text = null
      label.icon = ImageIcon(scaled)
    }
    return label
  }

  /**
   * For example, with the trace starting at 1000 ns, a slice at 1500 ns is shown as 500 ns.
   */
  private fun relativeTime(ns: Long) = TimeSpan.timeToString(ns - state.traceTime.startNs)

  private fun addTable(content: Box, columns: List<String>, rows: List<List<String>>) {
    val table = JTable(rows.map { it.toTypedArray<Any>() }.toTypedArray(), columns.toTypedArray<Any>())
    table.setDefaultEditor(Any::class.java, null)
    // The table sits in a box, not directly in a scroll pane, so its header must be added by hand
    // or it would not appear.
    content.add(table.tableHeader)
    content.add(table)
  }

  companion object {
    private const val SCREENSHOT_HEIGHT = 300
  }
}
