/*
 * Builds the old trace view as one custom-painted canvas: the timeline on top, the pinned group
 * under it, then the scrolled main group. Track panels are created when the state reports that its
 * UI is initialized, which happens once the canvas first gives the state a positive width; a saved
 * editor state that arrives earlier waits in pendingState. Every paint lays all groups out again
 * and then draws them, with flags and flow arrows drawn over them. Mouse events go to whichever
 * region lies under the pointer, turned into that group's own coordinates.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace

import com.android.tools.sherlock.common.system.editor.PerfettoFileEditorState
import com.android.tools.sherlock.common.system.perfetto.PerfettoDataKeys
import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.FlowEndpoint
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FilterablePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlagHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlowHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.PanelGroup
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TextMeasurer
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TimelinePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TimelinePanel.Companion.LABEL_WIDTH
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionView
import com.android.tools.sherlock.common.system.views.topbar.FilterBar
import com.intellij.openapi.actionSystem.DataProvider
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.geom.Rectangle2D
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import kotlin.math.max
import kotlin.math.pow

/**
 * The old trace view: one canvas with the timeline, the pinned tracks ([PerfettoTraceState.pinnedPanels])
 * and below them the main tracks, scrolled by [PerfettoTraceState.scrollOffset]; the flags, the flow
 * arrows of the selected slice ('[' / ']' follow them) and the selection panel.
 */
class TraceComponent(traceState: PerfettoTraceState) : JPanel(BorderLayout()), PerfettoTraceState.Listener, DataProvider {
  val state = traceState
  /**
   * LABEL_WIDTH is the label strip that flag x positions are offset by.
   */
  val flagHandler = FlagHandler(state, LABEL_WIDTH)
  private val flowHandler = FlowHandler(state)
  private val timeline = TimelinePanel(state)
  private val mainGroup = PanelGroup()
  /**
   * Read from the state on each use, so layout, paint and hover always act on the state's current
   * pinned group.
   */
  private val pinnedGroup: PanelGroup
    get() = state.pinnedPanels.group
  private val canvas = Canvas()
  /**
   * onToggle does nothing; onSelectionChanged alone folds and unfolds this panel.
   */
  private val selectionPanel = CollapsiblePanel(
    "Selection", JScrollPane(SelectionView(state)).apply { preferredSize = Dimension(0, 200) }, initiallyExpanded = false) {}

  /** A state to restore once the canvas has a width. */
  private var pendingState: PerfettoFileEditorState? = null

  init {
    val topBar = JPanel(BorderLayout()).apply {
      // Toolbar changes only need a repaint here, because each paint lays the panels out again.
      add(TraceControlsToolbar(state, flagHandler, FilterBar(::updateFilter)) { canvas.repaint() }, BorderLayout.WEST)
      add(TraceInfoToolbar(), BorderLayout.EAST)
    }
    add(topBar, BorderLayout.NORTH)
    add(canvas, BorderLayout.CENTER)
    add(selectionPanel, BorderLayout.SOUTH)
    state.addListener(this)
    flagHandler.addListener(object : FlagHandler.Listener {
      override fun onFlagStateChanged() = canvas.repaint()
    })
  }

  /** Restores the saved visible range, flags, pins and scroll of the same trace; pins the defaults otherwise. */
  fun restoreState(editorState: PerfettoFileEditorState) {
    // With no width yet, the state cannot place a time range; onUiStateInitialized replays the
    // deferred state later.
    if (state.width <= 0) {
      pendingState = editorState
      return
    }
    // The saved view applies only to the trace it was saved for; any other trace gets the default
    // pins instead.
    if (editorState.traceUuid.isNotEmpty() && editorState.traceUuid == state.traceMetadata.traceUuid) {
      // -1 marks an unsaved range, and the state's current range stays.
      if (editorState.visibleStartNs != -1L && editorState.visibleEndNs != -1L) {
        state.setVisibleTime(TimeSpan(editorState.visibleStartNs, editorState.visibleEndNs))
      }
      flagHandler.setFlags(editorState.bookmarks)
      if (editorState.isInitialized) state.pinnedPanelsState.restorePinnedPanels(editorState.pinnedPanelIds)
      state.scrollOffset = editorState.scrollOffset
    } else {
      state.pinnedPanelsState.pinDefaultPanels(state.tracks)
    }
    canvas.repaint()
  }

  override fun onUiStateInitialized() {
    // Wraps each track in its UI panel, in track order.
    state.tracks.elements.forEach { mainGroup.add(it.createUi(state, state.pinnedPanelsState)) }
    // Uses a fresh PerfettoFileEditorState when no state was deferred; clearing the field
    // afterwards stops a later call from replaying it.
    restoreState(pendingState ?: PerfettoFileEditorState())
    pendingState = null
  }

  override fun onSelectionChanged(selection: Selection.Selections?) {
    // Shows the selection details when something is selected and folds them away on a null
    // selection.
    selectionPanel.setExpanded(selection != null)
    // Recomputes the flow arrows for the new selection.
    onLayoutChanged()
  }

  override fun onLayoutChanged() {
    // Flows are found in both groups, since a selected slice may sit in either one.
    flowHandler.updateFlows(state.selections, pinnedGroup, mainGroup) { canvas.repaint() }
    canvas.repaint()
  }

  override fun onVisibleAreaChanged() = canvas.repaint()

  override fun onNavigationRequested(sourceTrackId: Long, targetSlice: FlowEndpoint) =
    flowHandler.navigateToSlice(sourceTrackId, targetSlice, state, mainGroup) { canvas.repaint() }

  private fun updateFilter(query: String) {
    // Panels that cannot be filtered let their children decide; filterable ones are kept on a
    // match, otherwise excluded unless a descendant matches.
    mainGroup.updateFilter { panel ->
      when {
        panel !is FilterablePanel -> Panel.FilterValue.DescendOrInclude
        panel.include(query) -> Panel.FilterValue.Include
        else -> Panel.FilterValue.DescendOrExclude
      }
    }
    // Tells the state's listeners that the layout has changed.
    state.notifyLayoutChanged()
  }

  /**
   * Lets IntelliJ data-context lookups, such as the trace info button's, find this trace's
   * metadata and query engine.
   */
  override fun getData(dataId: String): Any? = when {
    PerfettoDataKeys.TRACE_METADATA.`is`(dataId) -> state.traceMetadata
    PerfettoDataKeys.QUERY_ENGINE.`is`(dataId) -> state.qe
    else -> null
  }

  /** Fills the parent, like the new component. */
  override fun getPreferredSize(): Dimension = parent?.size ?: Dimension(0, 0)

  /** The canvas: lays the panels out on each paint and routes the mouse to the panel under it. */
  private inner class Canvas : JComponent() {
    private var hover = Panel.Hover.NONE
    // Panels call this to ask for a repaint of the whole canvas.
    private val repainter = Panel.Repainter { repaint() }
    private val mainTop: Double
      get() = timeline.height + pinnedGroup.height

    init {
      font = TextMeasurer.FONT
      // Focus is needed for the bracket keys; a click takes it.
      isFocusable = true
      val mouse = object : MouseAdapter() {
        override fun mouseMoved(e: MouseEvent) = setHover(e)

        override fun mouseExited(e: MouseEvent) {
          hover.stop()
          hover = Panel.Hover.NONE
          repaint()
        }

        override fun mouseClicked(e: MouseEvent) {
          requestFocusInWindow()
          // A click that no hover consumes clears the selection.
          if (!hover.click()) state.setSelection(null)
          // Hovers again, since the click may have changed what lies under the pointer.
          setHover(e)
        }

        override fun mouseWheelMoved(e: MouseWheelEvent) = wheel(e)
      }
      addMouseListener(mouse)
      addMouseMotionListener(mouse)
      addMouseWheelListener(mouse)
      addKeyListener(object : KeyAdapter() {
        override fun keyPressed(e: KeyEvent) = when (e.keyCode) {
          KeyEvent.VK_CLOSE_BRACKET -> flowHandler.navigateNextFlow()
          KeyEvent.VK_OPEN_BRACKET -> flowHandler.navigatePrevFlow()
          else -> {}
        }
      })
    }

    private fun layoutPanels() {
      // The first positive width initializes the state, which fills the main group.
      state.width = max(0.0, width - LABEL_WIDTH)
      timeline.layout(width.toDouble())
      pinnedGroup.layout(width.toDouble())
      mainGroup.layout(width.toDouble())
      // The main group keeps its visible height, by which flow navigation scrolls.
      val contentHeight = mainGroup.height
      mainGroup.height = max(0.0, height - mainTop)
      // Example: content 1000 px, canvas 600 px, timeline 40 px, pinned 60 px, so mainTop is 100,
      // the viewport 500 px and the max scroll 500 px.
      state.maxScrollOffset = max(0.0, contentHeight - mainGroup.height)
      // Its setter clamps: content that folding shortened brings the offset back within it.
      state.scrollOffset = state.scrollOffset
    }

    override fun doLayout() = layoutPanels()

    /** Lays out again first, since arriving track data changes row heights. */
    override fun paintComponent(g: Graphics) {
      layoutPanels()
      // A copy of the graphics keeps the font, color and transform changes away from Swing; it is
      // disposed in finally, even if a panel throws.
      val g2 = g.create() as Graphics2D
      try {
        g2.font = TextMeasurer.FONT
        g2.color = Theme.Color.BACKGROUND
        g2.fillRect(0, 0, width, height)
        val ctx = RenderContext(g2)
        timeline.render(ctx, repainter)
        flagHandler.renderFlags(ctx, timeline)
        ctx.withTranslation(0.0, timeline.height) {
          pinnedGroup.render(ctx, repainter)
          flagHandler.renderFlags(ctx, pinnedGroup)
        }
        // The clip keeps scrolled main rows from drawing over the timeline or the pinned panels.
        ctx.withClip(0.0, mainTop, width.toDouble(), mainGroup.height) {
          // Shifting up by scrollOffset makes group y = scrollOffset appear at mainTop.
          ctx.withTranslation(0.0, mainTop - state.scrollOffset) {
            mainGroup.render(ctx, repainter)
            flagHandler.renderFlags(ctx, mainGroup)
          }
        }
        // Flows are drawn outside the clip, so arrows can join slices in the pinned and main
        // groups.
        flowHandler.renderFlows(ctx, Rectangle2D.Double(0.0, 0.0, width.toDouble(), height.toDouble()), mainTop)
        ctx.renderOverlays { _, _ -> }
      } finally {
        g2.dispose()
      }
    }

    /** Stops the last hover before asking for the new one, since both may share handler state. */
    private fun setHover(e: MouseEvent) {
      hover.stop()
      val x = e.x.toDouble()
      val y = e.y.toDouble()
      // Regions are tested bottom-up. Example: y 350 with mainTop 100 and scroll 200 reaches the
      // main group as y 450. The flag strip is the timeline's lower half right of the labels.
      hover = when {
        y >= mainTop -> mainGroup.onMouseMove(repainter, x, y - mainTop + state.scrollOffset, e.modifiersEx)
        y >= timeline.height -> pinnedGroup.onMouseMove(repainter, x, y - timeline.height, e.modifiersEx)
        y >= timeline.height / 2 && x > LABEL_WIDTH -> flagHandler.flagHover(x, timeline.height)
        else -> timeline.onMouseMove(repainter, x, y, e.modifiersEx)
      }
      cursor = hover.getCursor() ?: Cursor.getDefaultCursor()
      repaint()
    }

    /** Wheel scrolls the tracks; with Ctrl/Cmd it zooms around the mouse, with Shift it pans. */
    private fun wheel(e: MouseWheelEvent) {
      val rotation = e.preciseWheelRotation
      val visible = state.visibleTime
      when {
        e.isControlDown || e.isMetaDown -> {
          // The time under the pointer stays fixed while the span scales around it.
          val anchor = state.pxToTime(e.x - LABEL_WIDTH)
          // Example: visible 0..1000 ns, anchor 400, rotation 1, factor 1.2, giving -80..1120
          // (zoom out); a negative rotation zooms in.
          val factor = 1.2.pow(rotation)
          state.setVisibleTime(
            TimeSpan(anchor - ((anchor - visible.startNs) * factor).toLong(), anchor + ((visible.endNs - anchor) * factor).toLong()))
        }
        e.isShiftDown -> {
          // A tenth of the span per wheel unit: a 1000 ns span with rotation 1 moves 100 ns.
          val dt = ((visible.endNs - visible.startNs) * rotation / 10).toLong()
          state.setVisibleTime(TimeSpan(visible.startNs + dt, visible.endNs + dt))
        }
        else -> {
          // The scrollOffset setter clamps the result to the range that layoutPanels computed.
          state.scrollOffset += rotation * SCROLL_PX
          repaint()
        }
      }
    }
  }

  private companion object {
    const val SCROLL_PX = 40.0
  }
}
