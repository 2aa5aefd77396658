package com.android.tools.sherlock.common.system.perfetto.models.state

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.TraceMetadata
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackConfig
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.FlowEndpoint
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.PanelGroup
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.VerticalScrollModel
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.intellij.openapi.diagnostic.Logger
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities
import kotlin.math.max

/** The UI state of a loaded trace: visible range and its pixel mapping, selection, pins, listeners. */
class PerfettoTraceState(val data: PerfettoModel.Data) {
  interface Listener {
    /** [selection] is null when the selection was cleared. */
    fun onSelectionChanged(selection: Selection.Selections?) {}

    fun onNavigationRequested(sourceTrackId: Long, targetSlice: FlowEndpoint) {}

    /** Fired once, when the content width first becomes positive. */
    fun onUiStateInitialized() {}

    fun onLayoutChanged() {}

    fun onVisibleAreaChanged() {}
  }

  private val listeners = CopyOnWriteArrayList<Listener>()

  val qe: QueryEngine = data.qe
  val traceMetadata: TraceMetadata = data.traceMetadata
  val tracks: TrackConfig = data.tracks
  val traceTime: TimeSpan = data.traceTime

  var visibleTime: TimeSpan = clamp(data.visibleTime)
    private set

  /** Content width in pixels (the track area right of the label strip). */
  var width: Double = 0.0
    set(value) {
      val first = !initialized && value > 0
      field = value
      if (first) {
        initialized = true
        listeners.forEach { it.onUiStateInitialized() }
      }
    }
  private var initialized = false

  var selections: Selection.Selections? = null
    private set

  /** Whether panels draw the vsync bands. */
  var vsyncHighlight: Boolean = false

  val pinnedPanelsState = PinnedPanelsState()

  /** Old architecture: the pinned panels shown above the main tracks. */
  val pinnedPanels: PinnedPanels by lazy { PinnedPanels(this) }

  /** Old architecture: the main tracks' scroll, within 0..[maxScrollOffset] (set by the component). */
  private val oldArchScroll = VerticalScrollModel {}.apply { maxVertScrollOffset = Double.MAX_VALUE }

  var scrollOffset: Double
    get() = oldArchScroll.vertScrollOffset
    set(value) {
      oldArchScroll.scrollToY(value)
    }

  var maxScrollOffset: Double
    get() = oldArchScroll.maxVertScrollOffset
    set(value) {
      oldArchScroll.maxVertScrollOffset = value
    }

  fun scrollToYSmooth(targetY: Double, onStep: () -> Unit) = oldArchScroll.scrollToYSmooth(targetY, onStep)

  fun addListener(l: Listener) {
    listeners.add(l)
  }

  /** Sets the visible range, kept within the trace and at least [MIN_VISIBLE_DURATION_NS] long. */
  fun setVisibleTime(span: TimeSpan) {
    val clamped = clamp(span)
    if (clamped == visibleTime) return
    visibleTime = clamped
    listeners.forEach { it.onVisibleAreaChanged() }
  }

  private fun clamp(span: TimeSpan): TimeSpan {
    val traceDuration = traceTime.endNs - traceTime.startNs
    val duration = (span.endNs - span.startNs).coerceIn(MIN_VISIBLE_DURATION_NS.coerceAtMost(traceDuration), traceDuration)
    val start = if (duration > span.endNs - span.startNs) (span.startNs + span.endNs) / 2 - duration / 2 else span.startNs
    val clampedStart = start.coerceIn(traceTime.startNs, traceTime.endNs - duration)
    return TimeSpan(clampedStart, clampedStart + duration)
  }

  private val visibleDuration: Long
    get() = visibleTime.endNs - visibleTime.startNs

  fun timeToPx(ns: Long): Double = (ns - visibleTime.startNs) * width / visibleDuration

  fun pxToTime(px: Double): Long = visibleTime.startNs + (px * visibleDuration / width).toLong()

  fun durationToDeltaPx(ns: Long): Double = ns * width / visibleDuration

  /** The data request of the visible range, sampled once per pixel. */
  fun toRequest(): Track.DataRequest =
    Track.DataRequest(visibleTime, max(1L, (visibleDuration / max(width, 1.0)).toLong()))

  /** Replaces the selection with [selection] (null clears it). */
  fun setSelection(selection: Selection?) {
    selections = selection?.let { Selection.Selections(listOf(it)) }
    listeners.forEach { it.onSelectionChanged(selections) }
  }

  /** The ids selected in selections of [kind] (e.g. the utids of selected threads for cpu). */
  fun getSelection(kind: Selection.Kind): Set<Long> =
    selections?.selections.orEmpty().filter { it.kind == kind }.flatMapTo(HashSet()) { it.selectedIds() }

  /** Runs [callback] on the Swing thread once [future] succeeds, also when it is already done. */
  fun <T> thenOnUiThread(future: ListenableFuture<T>, callback: (T) -> Unit) {
    Futures.addCallback(future, object : FutureCallback<T> {
      override fun onSuccess(result: T) = SwingUtilities.invokeLater { callback(result) }

      override fun onFailure(t: Throwable) = LOG.warn("Trace view computation failed: $t")
    }, MoreExecutors.directExecutor())
  }

  /** The bodies of this state's track groups, weakly held. */
  private val groupBodies: MutableSet<PanelGroup> = Collections.newSetFromMap(WeakHashMap())

  internal fun registerGroup(body: PanelGroup) {
    groupBodies.add(body)
  }

  /** Folds or unfolds every track group, then notifies the layout change. */
  fun setAllGroupsExpanded(expanded: Boolean) {
    groupBodies.forEach { it.expanded = expanded }
    notifyLayoutChanged()
  }

  fun notifyLayoutChanged() = listeners.forEach { it.onLayoutChanged() }

  fun requestNavigationToSlice(sourceTrackId: Long, target: FlowEndpoint) =
    listeners.forEach { it.onNavigationRequested(sourceTrackId, target) }

  companion object {
    /** The narrowest visible range. */
    const val MIN_VISIBLE_DURATION_NS = 1_000L
    private val LOG = Logger.getInstance(PerfettoTraceState::class.java)
  }
}
