/*
 * Computes, draws and follows the flow arrows of a single selected slice. updateFlows takes the
 * flows from the selection and looks up each endpoint's track in both the pinned and main panel
 * groups. It resolves slice depths asynchronously, turns them into y positions, and then on the UI
 * thread replaces the render list, but only if no newer update has started meanwhile. renderFlows
 * reads that list on each draw and clips pinned arrows to the top area and main arrows to the
 * scrolling area below it. navigateNextFlow and navigatePrevFlow pick a flow and pass its far
 * endpoint to the state, while navigateToSlice expands the target track, selects the slice, then
 * scrolls and zooms.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.Flow
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.FlowEndpoint
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDepthResolver
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceFlows
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.Slices
import com.android.tools.sherlock.common.system.utils.MoreFutures.transform
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.slices.SliceSelectionUtils
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices.SlicePanel
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.awt.geom.Rectangle2D
import java.util.concurrent.atomic.AtomicInteger
import org.jetbrains.annotations.VisibleForTesting

/** [FlowHandler] computes, renders and navigates the [flow arrows][FlowPoints] of the selected slice. */
class FlowHandler(private val state: PerfettoTraceState) {
  /**
   * y is in panel-group coordinates; x is derived from ts at draw time, so arrows follow zoom and
   * pan without recomputing.
   */
  data class Point(val ts: Long, val y: Double)

  /**
   * inPinnedPanels chooses which y offset and clip region renderFlows uses.
   */
  data class FlowPoints(
    val start: Point,
    val end: Point,
    val inPinnedPanels: Boolean,
  )

  /**
   * Cleared and refilled as a whole, only inside the UI-thread callback of updateFlows.
   */
  @VisibleForTesting private val _flowsToRender = mutableListOf<FlowPoints>()
  val flowsToRender: List<FlowPoints>
    get() = _flowsToRender

  /**
   * Each updateFlows call takes a new id, so results of older calls that finish late are dropped.
   */
  private val lastFlowUpdateId = AtomicInteger(0)

  fun updateFlows(
    selections: Selection.Selections?,
    pinnedGroup: PanelGroup,
    mainGroup: PanelGroup,
    redraw: () -> Unit,
  ) {
    val flowUpdateId = lastFlowUpdateId.incrementAndGet()
    val sliceFlows = extractFlowData(selections)
    // A slice id of -1 counts as no slice, which makes calculateFlows return an empty list and so
    // clears the arrows.
    val sliceId = sliceFlows.sliceId.takeIf { it != -1L }
    val flowPointsFuture = calculateFlows(sliceId, sliceFlows.flows, pinnedGroup, mainGroup)
    state.thenOnUiThread(flowPointsFuture) { flows ->
      // Skip the update if a newer one has been started since.
      if (flowUpdateId != lastFlowUpdateId.get()) return@thenOnUiThread
      _flowsToRender.clear()
      _flowsToRender.addAll(flows)
      redraw()
    }
  }

  /**
   * Gives flows only for exactly one selection holding exactly one slice; two selected slices, for
   * example, give SliceFlows.EMPTY.
   */
  @VisibleForTesting
  fun extractFlowData(selections: Selection.Selections?): SliceFlows =
    selections
      ?.takeIf { it.count == 1 }
      ?.firstSelection()
      ?.takeIf { it is Slices && it.count == 1 }
      ?.let { (it as Slices).flows.firstOrNull() }
      ?: SliceFlows.EMPTY

  private fun calculateFlows(
    selectedSliceId: Long?,
    selectedFlows: List<Flow>,
    pinnedGroup: PanelGroup,
    mainGroup: PanelGroup,
  ): ListenableFuture<List<FlowPoints>> {
    // An already-completed empty future still reaches the callback, so old arrows are removed.
    if (selectedSliceId == null || selectedFlows.isEmpty()) return Futures.immediateFuture(listOf())

    // Each flow is tried once per group, so a flow found in both groups gives two arrows; a flow
    // whose track is missing in a group is dropped by mapNotNull.
    val flowPointFutures =
      selectedFlows.mapNotNull { calculateFlowPoints(selectedSliceId, it, pinnedGroup) } +
        selectedFlows.mapNotNull { calculateFlowPoints(selectedSliceId, it, mainGroup) }
    // Every input already turns failures into null, so allAsList does not fail; filterNotNull
    // drops flows whose y could not be found.
    return Futures.allAsList(flowPointFutures).transform { it.filterNotNull() }
  }

  private fun calculateFlowPoints(
    selectedSliceId: Long,
    flow: Flow,
    panelGroup: PanelGroup,
  ): ListenableFuture<FlowPoints?>? {
    // The endpoint on the selected slice becomes the source whichever way the flow points.
    val (source, target) = if (flow.begin.sliceId == selectedSliceId) flow.begin to flow.end else flow.end to flow.begin
    // Lookups pass updateState = false, unlike navigateToSlice, which passes true.
    val sourceTrack = PanelSearchUtils.findAndExpandTrack(panelGroup, source.trackId, updateState = false)
    val targetTrack = PanelSearchUtils.findAndExpandTrack(panelGroup, target.trackId, updateState = false)
    if (sourceTrack == null || targetTrack == null) return null
    val flowPointsFuture = Futures.allAsList(
        getCorrectedDepthFuture(sourceTrack, source.sliceId, source.depth),
        getCorrectedDepthFuture(targetTrack, target.sliceId, target.depth),
      )
      .transform { (sourceDepth, targetDepth) ->
        val sourceY = calculateTargetY(source, sourceTrack, sourceDepth, panelGroup) ?: return@transform null
        val targetY = calculateTargetY(target, targetTrack, targetDepth, panelGroup) ?: return@transform null
        // Puts the y values back in begin/end order so the arrow always runs from flow.begin to
        // flow.end.
        val (y1, y2) = if (flow.begin.sliceId == selectedSliceId) sourceY to targetY else targetY to sourceY
        val inPinnedPanels = panelGroup === state.pinnedPanels.group
        // The arrow leaves at the end of the begin slice and arrives at the start of the end
        // slice.
        FlowPoints(Point(flow.begin.sliceEndTs, y1), Point(flow.end.sliceStartTs, y2), inPinnedPanels)
      }
    // An exception from depth resolution or y lookup becomes null, so one bad flow does not fail
    // the whole list.
    return Futures.catching(flowPointsFuture, Exception::class.java, { null }, MoreExecutors.directExecutor())
  }

  private fun calculateTargetY(
    targetSlice: FlowEndpoint,
    targetTrack: SlicePanel<*>,
    targetDepth: Int,
    panelGroup: PanelGroup,
  ): Double? {
    // If any group on the track's path is collapsed, the arrow points to the vertical middle of
    // the first collapsed group found.
    val (groupsOnPath) = PanelSearchUtils.findTrackPath(panelGroup, targetSlice.trackId) ?: return null
    return groupsOnPath.firstOrNull { !it.expanded }?.let { collapsedGroup ->
      val y = PanelSearchUtils.findPanelY(panelGroup, collapsedGroup) ?: return null
      y + (collapsedGroup.preferredHeight / 2.0)
    } ?: run {
      val trackY = PanelSearchUtils.findPanelYByTrackId(panelGroup, targetSlice.trackId) ?: return null
      val bounds = targetTrack.getDepthVerticalBounds(targetDepth)
      // Example: trackY 200, bounds.y 30 and height 20 give 200 + 30 + 10 + 4 = 244.
      trackY + bounds.y + (bounds.height / 2.0) + 4.0
    }
  }

  private fun getCorrectedDepthFuture(
    track: SlicePanel<*>,
    sliceId: Long,
    fallbackDepth: Int,
  ): ListenableFuture<Int> {
    // Tracks that resolve depth are queried asynchronously; others use the recorded depth plus
    // flowableSliceRowOffset, so depth 2 with offset 1 gives 3.
    return if (track.sliceTrack is SliceDepthResolver) {
      track.sliceTrack.resolveDepth(sliceId)
    } else {
      Futures.immediateFuture(fallbackDepth + track.flowableSliceRowOffset)
    }
  }

  /**
   * Example: trackY 100, depth 2 and sliceHeight 20 give 100 + 50 + 4 = 154.
   */
  @VisibleForTesting
  fun calculateSliceY(trackY: Double, depth: Int, sliceHeight: Double): Double =
    trackY + ((depth + 0.5) * sliceHeight) + 4.0

  fun renderFlows(ctx: RenderContext, clip: Rectangle2D, topHeight: Double) {
    flowsToRender.forEach { flow ->
      val x1 = state.timeToPx(flow.start.ts) + TimelinePanel.LABEL_WIDTH
      val x2 = state.timeToPx(flow.end.ts) + TimelinePanel.LABEL_WIDTH
      // The clip's left edge is kept at or right of LABEL_WIDTH and the width shrinks by the same
      // amount, so arrows never draw over the label column.
      val clipXMin = clip.x.coerceAtLeast(TimelinePanel.LABEL_WIDTH)
      val effectiveWidth = clip.width - (clipXMin - clip.x)
      // Pinned arrows ignore scrolling; they get a fixed 40 offset and are clipped between y 0 and
      // topHeight.
      if (flow.inPinnedPanels) {
        val y1 = flow.start.y + 40.0
        val y2 = flow.end.y + 40.0
        val effectiveMinY = clip.y.coerceAtLeast(0.0)
        val effectiveHeight = (clip.height).coerceAtMost(topHeight - effectiveMinY)
        if (effectiveHeight > 0.0)
          ctx.withClip(clipXMin, effectiveMinY, effectiveWidth, effectiveHeight) {
            ctx.drawFlowArrow(x1, y1, x2, y2, color = Theme.Color.FLOW_ARROW)
          }
      } else {
        // Main arrows scroll and sit below the pinned area: y 500, scrollOffset 300 and topHeight
        // 120 give 320.
        val y1 = flow.start.y - state.scrollOffset + topHeight
        val y2 = flow.end.y - state.scrollOffset + topHeight
        // The clip starts at topHeight or lower, so main arrows never cover the pinned panels.
        val effectiveMinY = clip.y.coerceAtLeast(topHeight)
        val effectiveHeight = clip.height - (effectiveMinY - clip.y)
        if (effectiveHeight > 0.0)
          ctx.withClip(clipXMin, effectiveMinY, effectiveWidth, effectiveHeight) {
            ctx.drawFlowArrow(x1, y1, x2, y2, color = Theme.Color.FLOW_ARROW)
          }
      }
    }
  }

  fun navigateToSlice(
    sourceTrackId: Long,
    targetSlice: FlowEndpoint,
    state: PerfettoTraceState,
    searchablePanel: PanelGroup,
    redraw: () -> Unit,
  ) {
    // Both y positions are read before the target track is expanded, and any failed lookup ends
    // navigation silently.
    val sourceY = PanelSearchUtils.findPanelYByTrackId(searchablePanel, sourceTrackId) ?: return
    val targetTrackId = targetSlice.trackId
    val targetY = PanelSearchUtils.findPanelYByTrackId(searchablePanel, targetTrackId) ?: return
    val targetPanel = PanelSearchUtils.findAndExpandTrack(searchablePanel, targetTrackId, updateState = true) ?: return
    val sliceTrack = targetPanel.sliceTrack
    // Selection and viewport change run only after the track's initialize future completes.
    sliceTrack.initialize().transform {
      updateSelection(targetSlice.sliceId, sliceTrack, state)
      adjustViewport(targetSlice, targetPanel, sourceY, targetY, searchablePanel, state, redraw)
    }
  }

  private fun updateSelection(targetSliceId: Long, sliceTrack: SliceTrack<*>, state: PerfettoTraceState) {
    SliceSelectionUtils.onSliceClick(targetSliceId, sliceTrack.selectionType, sliceTrack, state, depth = 0)
  }

  private fun adjustViewport(
    targetSlice: FlowEndpoint,
    targetPanel: SlicePanel<*>,
    sourceY: Double,
    targetY: Double,
    searchablePanel: PanelGroup,
    state: PerfettoTraceState,
    redraw: () -> Unit,
  ) {
    // Going up puts the target's top at the top of the view; going down lines up its bottom, e.g.
    // targetY 900, height 600, preferredHeight 80 give 384.
    val isUp = sourceY > targetY
    val scrollTargetY = if (isUp) {
      targetY
    } else {
      targetY - searchablePanel.height + targetPanel.preferredHeight + 4.0
    }
    state.scrollToYSmooth(targetY = scrollTargetY, redraw)
    // The visible time changes only when a correction is returned.
    calculateZoomCorrection(targetSlice, state)?.let { state.setVisibleTime(it) }
  }

  @VisibleForTesting
  fun calculateZoomCorrection(targetSlice: FlowEndpoint, state: PerfettoTraceState): TimeSpan? {
    val durationNs = targetSlice.sliceEndTs - targetSlice.sliceStartTs
    val pixelWidth = state.durationToDeltaPx(durationNs)
    val fullyInView = state.visibleTime.contains(TimeSpan(targetSlice.sliceStartTs, targetSlice.sliceEndTs))
    val unscaled = !fullyInView || pixelWidth !in MIN_SLICE_WIDTH_PX..MAX_SLICE_WIDTH_PX
    if (unscaled) {
      val centerNs = targetSlice.sliceStartTs + (durationNs / 2.0)
      val halfNewDurationNs = (durationNs * VIEWPORT_DURATION_MULTIPLIER) / 2.0
      val startTime = (centerNs - halfNewDurationNs).toLong()
      val endTime = (centerNs + halfNewDurationNs).toLong()
      return TimeSpan(startTime, endTime)
    }
    return null
  }

  fun navigateNextFlow() {
    navigateFlow(FlowDirection.NEXT)
  }

  fun navigatePrevFlow() {
    navigateFlow(FlowDirection.PREV)
  }

  private fun navigateFlow(direction: FlowDirection) {
    // Same rule as extractFlowData: exactly one selection holding exactly one slice.
    val selections = state.selections ?: return
    if (selections.count != 1) return
    val selection = selections.firstSelection() as? Slices ?: return
    if (selection.count != 1) return

    val currentSliceId = selection.ids.first()
    val allFlows = selection.flows.first().flows
    val targetFlow = when (direction) {
        // NEXT follows a flow leaving the selected slice and PREV one entering it; with several
        // matches, the last one in list order wins.
        FlowDirection.NEXT -> allFlows.lastOrNull { it.begin.sliceId == currentSliceId }
        FlowDirection.PREV -> allFlows.lastOrNull { it.end.sliceId == currentSliceId }
      } ?: return
    // The source is the selected slice's own track; the target is the flow's other endpoint.
    val (sourceTrackId, targetSlice) = when (direction) {
      FlowDirection.NEXT -> targetFlow.begin.trackId to targetFlow.end
      FlowDirection.PREV -> targetFlow.end.trackId to targetFlow.begin
    }
    state.requestNavigationToSlice(sourceTrackId, targetSlice)
  }

  private enum class FlowDirection {
    NEXT,
    PREV,
  }

  /**
   * The pixel-width bounds and span multiplier used by calculateZoomCorrection.
   */
  companion object {
    @VisibleForTesting const val MIN_SLICE_WIDTH_PX: Double = 50.0
    @VisibleForTesting const val MAX_SLICE_WIDTH_PX: Double = 600.0
    private const val VIEWPORT_DURATION_MULTIPLIER = 6.0
  }
}
