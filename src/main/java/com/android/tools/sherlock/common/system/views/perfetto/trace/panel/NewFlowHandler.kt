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
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.VerticalScrollModel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.common.TracksRootPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.slices.SliceSelectionUtils
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices.SlicePanel
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import org.jetbrains.annotations.VisibleForTesting
import java.awt.geom.Rectangle2D
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

/**
 * Handles the internal logic for calculating, updating, and rendering flow arrows.
 *
 *  FLOW ARROW RENDERING PIPELINE
 *
 * This handler manages the lifecycle of visualizing flow connections between slices
 * across potentially different tracks and depths. The pipeline operates in four distinct phases:
 *
 * PHASE 1: EXTRACTION (Synchronous)
 * -------------------------------------------------------------------------
 * * Trigger: A call to [updateFlows] with the current selections.
 * * Logic: [extractFlowData] identifies if the current selection contains a [Slices]
 * object with associated [Flow] data.
 *
 * PHASE 2: RESOLUTION (Asynchronous)
 * -------------------------------------------------------------------------
 * * Goal: Resolve the logical flow into timestamps and pixel Y coordinates.
 * * Complexity: Flows can connect different tracks. To calculate the correct pixel Y,
 * we must determine whether the parent groups of the track are expanded.
 * * Boundary: Resolves the slice's corrected depth via [SliceDepthResolver] before calculating Y.
 * * Consistency Check: Each [updateFlows] call is tagged with a new update id. If the user
 * makes a second selection while the first is still pending in Phase 2, the ids no longer
 * match and the stale result is dropped.
 *
 * PHASE 3: RENDERING
 * -------------------------------------------------------------------------
 * * [flowsToRender] is used as a bucket.
 * * Filtering: [renderFlows] only draws flows whose [FlowPoints.ownerGroup] is the
 * group of the current [panel].
 * * Clipping: Each flow is drawn within the given clip, excluding the area reserved on the left.
 *
 * PHASE 4: LIFECYCLE & CLEANLINESS
 * -------------------------------------------------------------------------
 * * Invalidation: Flows are cleared once the update finishes if the selection is lost or the
 * new selection has no flow data.
 *
 * Responsibilities:
 * 1. Manages the lifecycle of flow arrow states, including staleness checks.
 * 2. Resolves logical Track IDs in the panel hierarchy to physical Y-coordinates.
 * 3. Coordinates with [SliceDepthResolver] to ensure flows anchor to actual visual row depths.
 * 4. Renders flow arrows while ensuring correct clipping.
 * 5. Provides mechanisms for programmatic navigation and viewport adjustment to flow endpoints.
 *
 * The state for the calculated flows are stored in [flowsToRender].
 */
class NewFlowHandler(
  private val state: PerfettoTraceState,
  private val mainVerticalScrollState: VerticalScrollModel,
) {
  /**
   * Internal data structure representing a rendered flow in Perfetto pixel-space.
   * @property start The starting data point (timestamp and Y-coordinate).
   * @property end The ending data point (timestamp and Y-coordinate).
   * @property ownerGroup The PanelGroup that "contains" this flow, used for filtering.
   */
  data class FlowPoints(
    val start: Point,
    val end: Point,
    val ownerGroup: PanelGroup
  )

  /**
   * A 2D coordinate in the timeline.
   * @property ts The timestamp of the point.
   * @property y The vertical pixel coordinate of the point.
   */
  data class Point(
    val ts: Long,
    val y: Double
  )

  /**
   * NEXT follows flows that begin at the selected slice; PREV follows those that end there.
   */
  private enum class FlowDirection {
    NEXT,
    PREV
  }

  companion object {
    /**
     * Minimum "optimal" slice size. If the target slice is smaller than this, it should be zoomed.
     */
    @VisibleForTesting
    const val MIN_SLICE_WIDTH_PX = 50.0

    /**
     * Maximum "optimal" slice size. If the target slice is larger than this, it should be zoomed.
     */
    @VisibleForTesting
    const val MAX_SLICE_WIDTH_PX = 600.0

    /**
     * How wide the new duration should be compared to original slice duration
     * This gives context to the target slice even if it is zoomed to fit [MIN_SLICE_WIDTH_PX]
     * and [MAX_SLICE_WIDTH_PX].
     */
    private const val VIEWPORT_DURATION_MULTIPLIER = 6.0
  }

  /**
   * The list of currently visible flows on the screen.
   */
  @VisibleForTesting
  val flowsToRender: MutableList<FlowPoints> = mutableListOf()

  /**
   * Atomic ID used to discard stale asynchronous flow calculations. When the selection changes,
   * results of pending calculations for the old selection are ignored by updating the flow id.
   */
  private val lastFlowUpdateId = AtomicInteger(0)

  /**
   * Main entry point triggered when the user changes selection.
   * Fetches relevant flow data and kicks off the calculation of geometric flow paths.
   * Once the calculation is done, we redraw the flows.
   *
   * @param selections The newly selected objects in the trace.
   * @param searchableGroups The top-level layout structure used to map Track IDs to Y coordinates.
   * @param redraw Callback to refresh the UI once flows are resolved.
   */
  fun updateFlows(
    selections: Selection.Selections?,
    searchableGroups: List<PanelGroup>,
    redraw: () -> Unit
  ) {
    // The id is bumped before anything else, so even an empty selection makes every pending
    // calculation stale. The empty result then clears the drawn flows.
    val flowUpdateId = lastFlowUpdateId.incrementAndGet()
    val sliceFlows = extractFlowData(selections)
    // If -1, there is no slice selected -> clear flows
    val sliceId: Long? = sliceFlows.sliceId.takeIf { it != -1L }

    val future = calculateFlows(sliceId, sliceFlows.flows, searchableGroups)
    // Results arrive asynchronously, so a newer update may have started by the time this runs on
    // the UI thread.
    state.thenOnUiThread(future) { newFlows ->
      // If the flowUpdateId differs, this future refers to an older selection.
      if (flowUpdateId != lastFlowUpdateId.get()) return@thenOnUiThread
      // flowsToRender is replaced as a whole, so flows from the previous selection never mix with
      // the new ones.
      flowsToRender.clear()
      flowsToRender.addAll(newFlows)
      redraw()
    }
  }

  /**
   * Validates whether the current selection is eligible for flow drawing.
   * Supports only single slice selections.
   *
   * Returns All possible flows that can be drawn for the current selected slice.
   */
  @VisibleForTesting
  fun extractFlowData(
    selections: Selection.Selections?
  ): SliceFlows {
    // A null selection has a null count, which is not 1, so it also yields EMPTY.
    if (selections?.count != 1) return SliceFlows.EMPTY

    val selection = selections.firstSelection()
    // Multi-slice selections and non-slice selections get no flows.
    if (selection !is Slices || selection.count != 1) return SliceFlows.EMPTY

    // Return first internally and check if empty in calculateFlows()
    return selection.flows.firstOrNull() ?: SliceFlows.EMPTY
  }

  /**
   * Resolves a list of [selectedFlows] into geometric [FlowPoints],
   * depending on the current [searchableGroups] structure. Once all [ListenableFuture]s
   * are resolved, all flows that were resolved are combined and returned.
   */
  private fun calculateFlows(
    selectedSliceId: Long?,
    selectedFlows: List<Flow>,
    searchableGroups: List<PanelGroup>
  ): ListenableFuture<List<FlowPoints>> {
    // An empty result still passes through thenOnUiThread in updateFlows, so clearing the
    // selection clears flowsToRender and triggers a redraw.
    if (selectedSliceId == null || selectedFlows.isEmpty()) return Futures.immediateFuture(emptyList())

    // Each flow is resolved against every searchable group, so one flow can produce one FlowPoints
    // per group containing both tracks. renderFlows keeps only the copy owned by the panel being
    // drawn.
    val tasks = searchableGroups.flatMap { group ->
      selectedFlows.mapNotNull { flow ->
        calculateFlowPoints(selectedSliceId, flow, group)
      }
    }
    // allAsList would fail as a whole on one failed input. Each task is wrapped in catching, so a
    // failure becomes null and is dropped here.
    return MoreFutures.transform(Futures.allAsList(tasks)) { it.filterNotNull() }
  }


  /**
   * Calculates the coordinates for a specific `flow` relative to a `panelGroup`.
   * This involves determining the correct row `depth` for the slices and
   * accounting for whether parent tracks are expanded or collapsed.
   */
  private fun calculateFlowPoints(
    selectedSliceId: Long,
    flow: Flow,
    panelGroup: PanelGroup
  ): ListenableFuture<FlowPoints?>? {
    // Determine flow direction relative to selection
    val (begin, end) = if (flow.begin.sliceId == selectedSliceId) {
      // The endpoint on the selected slice is resolved first as begin, whichever side of the flow
      // it is on.
      flow.begin to flow.end
    } else {
      flow.end to flow.begin
    }

    // Locate tracks
    val beginTrack = PanelSearchUtils.findAndExpandTrack(panelGroup, begin.trackId, false)
    val endTrack = PanelSearchUtils.findAndExpandTrack(panelGroup, end.trackId, false)
    // A track missing from this group yields no future at all, and mapNotNull in calculateFlows
    // drops it.
    if (beginTrack == null || endTrack == null) return null

    val beginDepthFuture = getCorrectedDepthFuture(beginTrack, begin.sliceId, begin.depth)
    val endDepthFuture = getCorrectedDepthFuture(endTrack, end.sliceId, end.depth)

    // Wait for depths, then calculate final coordinates
    val flowPointsFuture = MoreFutures.transform(Futures.allAsList(beginDepthFuture, endDepthFuture)) { depths ->
      val beginDepth = depths[0]
      // The depths come back in the order passed to allAsList, begin then end.
      val endDepth = depths[1]

      // Calculate Y for 'begin' endpoint
      val flowBeginY = calculateTargetY(begin, beginTrack, beginDepth, panelGroup) ?: return@transform null
      // Calculate Y for 'end' endpoint
      val flowEndY = calculateTargetY(end, endTrack, endDepth, panelGroup) ?: return@transform null

      // begin was swapped to be the selected slice's endpoint, so swap the Y values back. This
      // keeps startY on flow.begin to match the start timestamp. For example, if the selected
      // slice is flow.end, flowBeginY holds flow.end's Y, and flowEndY becomes startY.
      val (startY, endY) = if (flow.begin.sliceId == selectedSliceId) {
        flowBeginY to flowEndY
      } else {
        flowEndY to flowBeginY
      }

      // The arrow leaves the end of the begin slice and lands on the start of the end slice.
      FlowPoints(
        start = Point(flow.begin.sliceEndTs, startY),
        end = Point(flow.end.sliceStartTs, endY),
        ownerGroup = panelGroup
      )
    }
    // A failed calculation yields no flow instead of failing all flows
    return Futures.catching(flowPointsFuture, Exception::class.java, { null }, MoreExecutors.directExecutor())
  }

  private fun calculateTargetY(
    targetSlice: FlowEndpoint,
    targetTrack: SlicePanel<*>,
    targetDepth: Int,
    panelGroup: PanelGroup
  ): Double? {
    // A null path means the track is not in this group, and the endpoint gets no Y.
    val (collapsedGroups) = PanelSearchUtils.findTrackPath(panelGroup, targetSlice.trackId) ?:
    // If this is null, it means the trackId was not even found in panelGroup
    return null

    // If a group is collapsed, point to the collapsed group.
    val firstCollapsedGroup = collapsedGroups.firstOrNull { !it.expanded }
    // While any group on the path is collapsed, the endpoint anchors to the first such group
    // instead of the hidden track.
    if (firstCollapsedGroup != null) {
      val groupY = PanelSearchUtils.findPanelY(panelGroup, firstCollapsedGroup) ?: return null
      // Middle of the collapsed group. Example: groupY 100 with preferredHeight 30 gives 115.
      return groupY + firstCollapsedGroup.preferredHeight / 2.0
    }
    // Otherwise, point to the specific track
    val trackY = PanelSearchUtils.findPanelYByTrackId(panelGroup, targetSlice.trackId) ?: return null
    // Bounds are relative to the track, so trackY is added below.
    val bounds = targetTrack.getDepthVerticalBounds(targetDepth)

    val sliceTopY = bounds.y

    val sliceMiddleY = sliceTopY + bounds.height / 2.0

    // The 4.0 is the same top padding as in calculateSliceY. Example: trackY 200, bounds.y 20,
    // height 10 gives 229.
    return trackY + sliceMiddleY + 4.0
  }

  /**
   * Depth correction step. Resolves the visual row depth of a slice:
   * 1. [SliceDepthResolver.resolveDepth] if the track supports it.
   * 2. Otherwise the endpoint's depth plus the panel's flowable slice row offset.
   */
  private fun getCorrectedDepthFuture(
    track: SlicePanel<*>,
    sliceId: Long,
    fallbackDepth: Int
  ): ListenableFuture<Int> {
    val sliceTrack = track.sliceTrack
    // A resolver answers asynchronously; the fallback is already complete.
    return if (sliceTrack is SliceDepthResolver) {
      // Use the source of truth, specific depth for sliceId and track.
      sliceTrack.resolveDepth(sliceId)
    } else {
      // Fallback to the "guess-based" approach using both sources.
      val total = fallbackDepth + track.flowableSliceRowOffset
      // Example: endpoint depth 2 with a row offset of 1 resolves to row 3.
      Futures.immediateFuture(total)
    }
  }

  /**
   * Calculates the exact Y-pixel coordinate for the vertical center of a slice row.
   *
   * Internal Alignment Breakdown:
   * - depth * sliceHeight: Moves down to the top of the target row.
   * - 0.5 * sliceHeight: Centers the coordinate within that specific row.
   *
   * Placement Alignment:
   * - + 4.0: Adds the top padding of the track to align with the slice rectangles.
   */
  @VisibleForTesting
  fun calculateSliceY(trackY: Double, depth: Int, sliceHeight: Double): Double {
    // Row-based math: (Index * Height) + HalfHeight
    val rowCenterOffset = (depth + 0.5) * sliceHeight

    // Add the track's top padding
    return trackY + rowCenterOffset + 4.0
  }

  /**
   * Draws the necessary flow arrows so long as they are within the current clipping area.
   * Skips each flow if it is not within the panel that is being drawn.
   */
  fun renderFlows(ctx: RenderContext, clip: Rectangle2D, panel: TracksRootPanel) {
    // Flows for all groups are stored together; only those owned by this panel's group are drawn.
    flowsToRender.filter { it.ownerGroup == panel.group }.forEach { flow -> renderFlow(ctx, clip, flow) }
  }

  /**
   * Low-level implementation of the flow arrow rendering.
   * Adjusts the clipping rectangle (excluding the reserved left area), maps coordinates to pixels, and
   * renders the geometric arrow path.
   */
  private fun renderFlow(ctx: RenderContext, clip: Rectangle2D, flow: FlowPoints) {
    // Shift past the 280px area reserved on the left.
    val x1 = state.timeToPx(flow.start.ts) + TimelinePanel.LABEL_WIDTH

    // Shift past the 280px area reserved on the left.
    val x2 = state.timeToPx(flow.end.ts) + TimelinePanel.LABEL_WIDTH

    // Timestamps are mapped into the area right of the 280px left strip, and the clip never
    // reaches into that strip. Example: clip.x 0 with width 1000 becomes 280 with width 720.
    val clipX = max(clip.x, TimelinePanel.LABEL_WIDTH)

    // Shrink the width by the amount the left edge moved.
    val clipW = clip.width - (clipX - clip.x)

    // Y values are used as stored, with no horizontal-style offset applied.
    val y1 = flow.start.y
    val y2 = flow.end.y

    // Clip the top so we do not get random flows for previous nodes
    val clipY = max(clip.y, 0.0)

    // Shrink the height by the amount the top edge moved.
    val clipH = clip.height - (clipY - clip.y)
    // A clip lying entirely above y 0 leaves no height, so nothing is drawn.
    if (clipH > 0.0) {
      ctx.withClip(clipX, clipY, clipW, clipH) {
        ctx.drawFlowArrow(x1, y1, x2, y2, color = Theme.Color.FLOW_ARROW)
      }
    }
  }

  // =====================================================================================
  // NAVIGATION & SELECTION LOGIC
  // =====================================================================================

  /**
   * Navigates along the last outgoing flow of the selected slice.
   * Delegates to [PerfettoTraceState.requestNavigationToSlice]
   */
  fun navigateNextFlow() = navigateFlow(FlowDirection.NEXT)

  /**
   * Backwards equivalent of [navigateNextFlow]
   */
  fun navigatePrevFlow() = navigateFlow(FlowDirection.PREV)

  /**
   * Internal navigation engine.
   * Identifies which outgoing/incoming flow to follow based on the requested [direction]
   * and asks the central state to navigate to its other endpoint via
   * [PerfettoTraceState.requestNavigationToSlice].
   */
  private fun navigateFlow(direction: FlowDirection) {
    // Navigation accepts the same single-slice selections as extractFlowData.
    val selections = state.selections ?: return
    if (selections.count != 1) return // Only single selections are supported

    val selection = selections.firstSelection()
    if (selection !is Slices || selection.count != 1) return

    val sourceSliceId = selection.ids.first()
    // This uses the first SliceFlows entry, the same one extractFlowData picks for drawing.
    val firstSlicesFlow = selection.flows.first().flows
    val targetFlow = when (direction) {
      // When several flows match, the last one in list order is followed.
      FlowDirection.NEXT -> firstSlicesFlow.lastOrNull { it.begin.sliceId == sourceSliceId }
      FlowDirection.PREV -> firstSlicesFlow.lastOrNull { it.end.sliceId == sourceSliceId }
    } ?: return // No flow for the direction

    // The source track is always the selected slice's track. The target is the opposite endpoint.
    val (sourceTrackId, targetNode) = when (direction) {
      FlowDirection.NEXT -> targetFlow.begin.trackId to targetFlow.end
      FlowDirection.PREV -> targetFlow.end.trackId to targetFlow.begin
    }

    state.requestNavigationToSlice(sourceTrackId, targetNode)
  }

  /**
   * The "Execution" phase of navigation.
   * * Responsibilities:
   * 1. Finds the targetPanel in the group hierarchy and expands it.
   * 2. Initializes the slice track of the target panel.
   * 3. updates the global selection to the target slice.
   * 4. Scrolls and zooms to show the target of the flow arrow on the screen
   */
  fun navigateToSlice(
    sourceTrackId: Long,
    targetSlice: FlowEndpoint,
    state: PerfettoTraceState,
    searchablePanel: PanelGroup,
    redraw: () -> Unit
  ) {
    // Find initial (before expanding) position of both source and target
    val sourceY = PanelSearchUtils.findPanelYByTrackId(searchablePanel, sourceTrackId) ?: return
    // Both Y positions are measured before findAndExpandTrack changes the layout, so the up/down
    // decision uses the pre-expansion positions.
    val targetTrackId = targetSlice.trackId
    val targetY = PanelSearchUtils.findPanelYByTrackId(searchablePanel, targetTrackId) ?: return

    // Getting the proper targetPanel after expanding
    val targetPanel = PanelSearchUtils.findAndExpandTrack(searchablePanel, targetTrackId, true) ?: return

    val sliceTrack = targetPanel.sliceTrack

    // Selection and viewport changes wait for the target track to initialize. If initialization
    // fails, the transform body never runs.
    val initFuture = sliceTrack.initialize()
    MoreFutures.transform(initFuture) {
      updateSelection(targetSlice.sliceId, sliceTrack, state)
      adjustViewport(targetSlice, targetPanel, sourceY, targetY, searchablePanel, state, redraw)
    }
  }

  /**
   * Notifies the [PerfettoTraceState] that the specific slice has been selected.
   */
  private fun updateSelection(
    targetSliceId: Long,
    sliceTrack: SliceTrack<*>,
    state: PerfettoTraceState
  ) {
    SliceSelectionUtils.onSliceClick(targetSliceId, sliceTrack.selectionType, sliceTrack, state, 0)
  }

  /**
   * Handles the visual "landing" of the navigation.
   *
   * 1. Vertical Scrolling:
   * - If the flow points downwards, it scrolls the target into view from the bottom.
   * - If the flow points upwards, it scrolls the target into view from the top position.
   * 2: Horizontal Zooming:
   * - Smart Zoom: Uses [calculateZoomCorrection] to adjust the time range if the new slice
   * is too small (<[MIN_SLICE_WIDTH_PX]) or too large (>[MAX_SLICE_WIDTH_PX])
   */
  private fun adjustViewport(
    targetSlice: FlowEndpoint,
    targetPanel: SlicePanel<*>,
    sourceY: Double,
    targetY: Double,
    searchablePanel: PanelGroup,
    state: PerfettoTraceState,
    redraw: () -> Unit
  ) {
    // brings target into view
    val isPointingUp = sourceY > targetY

    // Pointing up puts the target at the top of the viewport. Otherwise the target's bottom edge
    // lines up with the viewport bottom. Example: targetY 1000, viewport height 400, panel height
    // 50 gives a scroll of 654, showing 654..1054.
    val scrollY = if (isPointingUp) {
      targetY
    } else {
      // Subtract viewport size to bring the target into view from the bottom
      targetY - searchablePanel.height + targetPanel.preferredHeight + 4.0
    }
    // Vertical scroll is applied before the zoom check and does not depend on it.
    mainVerticalScrollState.scrollToYSmooth(scrollY, redraw)

    val correctedRange = calculateZoomCorrection(targetSlice, state)

    if (correctedRange != null) {
      state.setVisibleTime(correctedRange)
    }
  }

  /**
   * We try to guarantee that the resulting slice takes up a proportional
   * amount of space to avoid confusion arising from the target slice
   * being too small or too large.
   *
   * PRIORITY:
   * 1. Correct incorrect slice OPTIMAL size.
   * 2. If slice takes up proper size but not visible, adjust
   */
  @VisibleForTesting
  fun calculateZoomCorrection(targetSlice: FlowEndpoint, state: PerfettoTraceState): TimeSpan? {
    // A zero-length slice gives 0 pixels, which always triggers correction and yields a span whose
    // start equals its end.
    val targetDurNs = targetSlice.sliceEndTs - targetSlice.sliceStartTs

    val pixels = state.durationToDeltaPx(targetDurNs)

    val currentVisibleRange = state.visibleTime
    val targetSpan = TimeSpan(targetSlice.sliceStartTs, targetSlice.sliceEndTs)

    // 1. Whether the whole slice is already on screen
    val sliceIsVisible = currentVisibleRange.contains(targetSpan)

    // 2. The actual trigger: If it's too small/large OR not fully visible
    val shouldCorrect = !sliceIsVisible ||
      (pixels !in MIN_SLICE_WIDTH_PX..MAX_SLICE_WIDTH_PX)

    // Correction applies when the slice is partly off screen or its width falls outside 50..600
    // px.
    if (shouldCorrect) {
      // The new span is six slice durations centred on the slice. Example: slice 1000..1100 gives
      // center 1050, half width 300, span 750..1350.
      val sliceCenterTs = targetSlice.sliceStartTs + (targetDurNs / 2.0)

      val halfNewDur = (targetDurNs * VIEWPORT_DURATION_MULTIPLIER) / 2.0

      // toLong truncates the fractional part of each bound.
      val newStartTs = (sliceCenterTs - halfNewDur).toLong()
      val newEndTs = (sliceCenterTs + halfNewDur).toLong()

      return TimeSpan(newStartTs, newEndTs)
    }

    // Null means the visible range is left unchanged.
    return null
  }
}
