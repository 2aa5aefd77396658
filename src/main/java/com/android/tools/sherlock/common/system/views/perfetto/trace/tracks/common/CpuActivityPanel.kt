/*
 * Draws a CPU utilization track as a stepped, filled area chart and handles hover tooltips and
 * clicks on its time buckets. renderTrack and onTrackMouseMove fetch the track's data for the
 * current state request and pass it to the subclass hooks doRenderTrack and trackHover, which can
 * use the protected helpers renderSummary and summaryHover. summaryHover stores the hovered bucket
 * in summaryTooltipContent, and the next renderSummary draws the tooltip from it; the returned
 * hover's stop clears it. Clicking a bucket that has thread ids hands its comma-joined id string
 * to onSummaryClick.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.common

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selectable
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.CpuActivityData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Loading
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TextMeasurer
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackPanel
import java.awt.Color
import java.awt.Cursor
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.util.Locale
import kotlin.math.max
import kotlin.math.round
import kotlin.math.roundToInt

abstract class CpuActivityPanel<T : Track<CpuActivityData>>(
  state: PerfettoTraceState,
  private val track: T
) : TrackPanel<CpuActivityPanel<T>>(state), Selectable {
  /** Contains data necessary to draw summary tooltips on a per-frame basis. */
  private data class SummaryTooltipContent(
    val bucketIndex: Int,
    val utilization: Double,
    val text: String,
    val textWidth: Double,
    val textHeight: Double
  )

  /**
   * Set by summaryHover and cleared when the pointer leaves the buckets or the hover stops; while
   * non-null, renderSummary draws a tooltip for it.
   */
  private var summaryTooltipContent: SummaryTooltipContent? = null

  protected var mouseXpos: Double = 0.0

  override fun renderTrack(ctx: RenderContext, repainter: Panel.Repainter, width: Double, height: Double) {
    val data = track.getData(state.toRequest(), onUiThread(repainter))
    // Runs before the null check, so it is called whether or not the data has arrived yet.
    Loading.drawLoading(ctx, data, state, height)
    if (data == null) {
      return
    }

    doRenderTrack(ctx, data, width, height)
  }

  override fun onTrackMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover {
    val data = track.getData(state.toRequest(), onUiThread(repainter))
    // With no data yet, the track offers no hover, cursor or click.
    if (data == null) {
      return Panel.Hover.NONE
    }

    return trackHover(data, x, y, mods)
  }

  protected abstract fun doRenderTrack(ctx: RenderContext, data: CpuActivityData, width: Double, height: Double)

  protected abstract fun trackHover(data: CpuActivityData, x: Double, y: Double, mods: Int): Panel.Hover

  abstract fun onSummaryClick(ids: String, mods: Int)

  open fun getSummaryFillColor(): Color = Theme.Color.MAIN_TRACK_COUNTER_FILL

  open fun getSummarySelectionColor(): Color = Theme.Color.COUNTER_HOVER_FILL

  protected fun renderSummary(
    ctx: RenderContext,
    state: PerfettoTraceState,
    startNs: Long,
    bucketDurationNs: Long,
    utilizations: DoubleArray,
    concatenatedIds: List<String>,
    width: Double,
    height: Double
  ) {
    // First bucket at or before the visible start. Example: visible start 250 ns, startNs 0, 100
    // ns buckets gives 2. A visible start before startNs gives zero or a negative quotient, which
    // max clamps to 0.
    val startingBucketIdx = max(0, ((state.visibleTime.startNs - startNs) / bucketDurationNs).toInt())

    val selectedValueIndices = mutableListOf<Int>()
    val selected = state.getSelection(Selection.Kind.cpu)
    // Render the summary path
    ctx.withPath { path: Path2D ->
      var x = 0.0
      // The path starts at the bottom-left corner so the filled area closes against the track's
      // bottom edge.
      var y = height
      path.moveTo(x, y)
      for (i in startingBucketIdx until utilizations.size) {
        // Stops once the previous step is past the right edge; the step that crossed it is still
        // added so the fill reaches the edge.
        if (x >= width) {
          break
        }
        val nextX: Double = state.timeToPx(startNs + i * bucketDurationNs)
        // Utilization 1 maps to y = 0 (top) and 0 to the bottom; round snaps the level to a whole
        // pixel row.
        val nextY: Double = round(height * (1 - utilizations[i]))
        // Horizontal to the bucket's start at the previous level, then vertical to the new level,
        // giving a stepped outline. Example: height 40, utilization 0.25 gives nextY = 30.
        path.lineTo(nextX, y)
        path.lineTo(nextX, nextY)

        x = nextX
        y = nextY

        // concatenatedIds is indexed in step with utilizations; a bucket is marked once if any of
        // its ids is in the CPU selection.
        if (concatenatedIds.isNotEmpty()) {
          val ids = concatenatedIds[i].split(",")
          // Based on how it is formatted, it might be ","
          for (id in ids) {
            if (id.isEmpty()) {
              // Skip if empty
              continue
            }
            if (selected.isEmpty()) {
              break
            }
            // Ids are compared to the selection as Long values.
            if (!selected.contains(id.toLong())) {
              continue
            }
            selectedValueIndices.add(i)
            break
          }
        }
      }
      // Drops from the last level back to the bottom so closePath seals the area along the
      // baseline.
      path.lineTo(x, height)
      path.closePath()

      ctx.setColor(getSummaryFillColor())
      ctx.fillPath(path, 0)
    }

    // Render the selection indicator
    selectedValueIndices.forEach {
      // A 3 px bar spanning the bucket's width, with its top 2 px above the bucket's rounded
      // level.
      ctx.fillRect(
        state.timeToPx(startNs + it * bucketDurationNs),
        (height * (1 - utilizations[it])).roundToInt() - 2.0,
        state.durationToDeltaPx(bucketDurationNs),
        3.0,
        getSummarySelectionColor()
      )
    }

    // Render the tooltip if necessary
    if (summaryTooltipContent != null) {
      // Uses the content stored by the latest summaryHover.
      renderSummaryTooltip(ctx, startNs, bucketDurationNs, width, height)
    }
  }

  private fun renderSummaryTooltip(ctx: RenderContext, startNs: Long, bucketDurationNs: Long,
                                   width: Double, height: Double) {
    // Only called after renderSummary has checked that the content is non-null.
    val tooltipContent = summaryTooltipContent!!
    // Pixel x of the hovered bucket's midpoint; the indicator circle is drawn here.
    val mouseX = state.timeToPx(startNs +
                                tooltipContent.bucketIndex * bucketDurationNs + bucketDurationNs / 2)
    val tooltipDimensions = getSummaryTooltipDimensions()

    /* If the tooltip's x-location is too far to the right side of the panel, we need to redraw the
     * tooltip to have the right side split to avoid going to the right lip of the overall screen.
     */
    var tooltipX = mouseX + CURSOR_INDICATOR_SIZE_PX / 2 + PANEL_HORIZ_MARGIN_PX * 2
    if (tooltipX >= width - tooltipDimensions.first - PANEL_HORIZ_MARGIN_PX) {
      tooltipX = mouseX - CURSOR_INDICATOR_SIZE_PX / 2 - PANEL_HORIZ_MARGIN_PX * 2 - tooltipDimensions.first
    }

    // Draw tooltip and text
    ctx.fillRect(
      tooltipX,
      height - SUMMARY_TOOLTIP_BOTTOM_MARGIN_PX - tooltipDimensions.second,
      tooltipDimensions.first,
      tooltipDimensions.second,
      Theme.Color.TOOLTIP_BACKGROUND
    )
    // Text is inset by the padding from the tooltip's left edge.
    ctx.drawText(
      tooltipContent.text,
      tooltipX + TOOLTIP_VERT_PADDING_PX,
      height - tooltipDimensions.second,
      Theme.Color.TEXT_MAIN
    )

    // Draw indicator circle
    ctx.drawCircle(
      mouseX,
      height * (1 - tooltipContent.utilization),
      CURSOR_INDICATOR_SIZE_PX / 2,
      Theme.Color.CURSOR_INDICATION_CIRCLE
    )
  }

  /**
   * Maps the pointer x to a bucket, stores tooltip content for it, and returns a hover whose
   * redraw area, cursor and click match that bucket.
   */
  protected fun summaryHover(state: PerfettoTraceState, data: CpuActivityData, x: Double, mods: Int): Panel.Hover {
    val time = state.pxToTime(x)
    // Rounds toward negative infinity, so times before the range start give a negative bucket.
    // Example: 50 ns before start with 100 ns buckets gives floorDiv(-50, 100) = -1.
    val bucketIndex = Math.floorDiv(time - data.request.range.startNs, data.bucketDurationNs).toInt()

    // Clear the tooltip when the pointer is outside the buckets
    if (bucketIndex < 0 || bucketIndex >= data.utilizations!!.size) {
      summaryTooltipContent = null
      return Panel.Hover.NONE
    }

    val utilization = data.utilizations[bucketIndex]
    // toInt truncates, so 0.456 shows as 45%.
    val percentUtil = (utilization * 100).toInt()
    // Shows the percentage, the busy time (utilization times bucket length) and the bucket length.
    val text = String.format(Locale.US, "%d%% (%s / %s)",
                             percentUtil,
                             TimeSpan.timeToString((utilization * data.bucketDurationNs).toLong()),
                             TimeSpan.timeToString(data.bucketDurationNs))

    val textDimensions: Rectangle2D = TextMeasurer.measure(text)
    summaryTooltipContent = SummaryTooltipContent(bucketIndex, utilization, text, textDimensions.width,
                                                  textDimensions.height)
    val mouseX = state.timeToPx(
      data.request.range.startNs + summaryTooltipContent!!.bucketIndex * data.bucketDurationNs + data.bucketDurationNs / 2
    )

    // Truncating division matches bucketIndex here, since the bounds check above has already
    // excluded times before the range start.
    val bucket = ((time - data.request.range.startNs) / data.bucketDurationNs).toInt()
    // A bucket with no id string gets an empty one, which leaves the default cursor and makes
    // click return false.
    val ids = data.concatenatedThreadIds?.getOrNull(bucket) ?: ""

    // Computed after summaryTooltipContent is set, so it reflects the new text.
    val tooltipDimensions = getSummaryTooltipDimensions()
    return object : Panel.Hover {
      override fun stop() {
        summaryTooltipContent = null
      }

      // Covers the tooltip plus room for the indicator, flipping to the left under the same kind
      // of width check as renderSummaryTooltip, but against state.width.
      override fun getRedraw(): Area {
        var tooltipWidth: Double = tooltipDimensions.first + CURSOR_INDICATOR_SIZE_PX * 3
        var tooltipX = mouseX - CURSOR_INDICATOR_SIZE_PX / 2

        /**
         * If the tooltip's x-location is too far to the right side of the panel, we need to redraw the
         * tooltip to have the right side split to avoid going to the right lip of the overall screen.
         */
        if (tooltipX >= state.width - tooltipWidth - PANEL_HORIZ_MARGIN_PX) {
          tooltipX = mouseX + CURSOR_INDICATOR_SIZE_PX / 2 - tooltipWidth
          tooltipWidth += CURSOR_INDICATOR_SIZE_PX / 2
        }

        // Starts 1 px further left and is 1 px wider, and begins above the top by the bottom
        // margin.
        return Area(
          tooltipX - 1,
          -SUMMARY_TOOLTIP_BOTTOM_MARGIN_PX,
          tooltipWidth + 1,
          height
        )
      }

      override fun getCursor(): Cursor? {
        return if (ids.isEmpty()) null else Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
      }

      // Returns whether the click was handled; buckets without ids leave it unhandled.
      override fun click(): Boolean {
        if (ids.isEmpty()) {
          return false
        }
        onSummaryClick(ids, mods)
        return true
      }
    }
  }

  /**
   * Text size plus padding on both sides; (0, 0) when there is no tooltip content.
   */
  private fun getSummaryTooltipDimensions() = summaryTooltipContent?.let {
    Pair(it.textWidth + TOOLTIP_VERT_PADDING_PX * 2, it.textHeight + TOOLTIP_VERT_PADDING_PX * 2)
  } ?: Pair(0.0, 0.0)

  companion object {
    private const val CURSOR_INDICATOR_SIZE_PX = 5.0
    private const val PANEL_HORIZ_MARGIN_PX = 5.0
    private const val TOOLTIP_VERT_PADDING_PX = 4.0
    // The tooltip sits above the track bottom by the same amount as its inner padding.
    private const val SUMMARY_TOOLTIP_BOTTOM_MARGIN_PX = TOOLTIP_VERT_PADDING_PX
  }
}
