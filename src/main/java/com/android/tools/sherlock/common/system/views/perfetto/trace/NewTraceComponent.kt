/*
 * Builds the Swing view of a Perfetto trace: a timeline strip, pinned and main track panels above
 * one shared horizontal scrollbar, and a collapsible selection panel below. Trace state events
 * such as selection, layout, visible area and theme arrive through listener callbacks and fan out
 * as redraw or relayout calls to the three NewTracePanel instances. Two VerticalScrollModel
 * instances scroll the pinned and main panels separately, while the interaction manager owns
 * horizontal zoom and the shared scrollbar. A saved editor state is held while the state width is
 * zero or less, then onUiStateInitialized applies it to visible time, flags, pinned panels and the
 * main vertical offset.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace

import com.android.tools.sherlock.common.system.editor.PerfettoFileEditorState
import com.android.tools.sherlock.common.system.perfetto.PerfettoDataKeys
import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.state.PinnedPanelsState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.FlowEndpoint
import com.android.tools.sherlock.common.system.services.SherlockThemeService
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.constants.ThemePalette
import com.android.tools.sherlock.common.system.views.perfetto.PerfettoViewConfig
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlagHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.HighlightHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.NewFlowHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.NewTracePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.ScrollablePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TimelinePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.TraceInteractionManager
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.TraceViewportController
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.TrackSelectionHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.VerticalScrollModel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.main.MainTracksRootPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.main.PinnedTracksRootPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.main.TimelineRootPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionView
import com.android.tools.sherlock.common.system.views.topbar.FilterBar
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.ui.Divider
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.ClientProperty
import com.intellij.ui.JBColor
import com.intellij.ui.JBSplitter
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.Magnificator
import com.intellij.ui.components.ZoomableViewport
import com.intellij.util.application
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.LayoutManager
import java.awt.Point
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlin.math.exp
import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.VisibleForTesting

/**
 * Root of the trace editor view; besides listening to trace and theme changes, it answers pinch
 * gestures as a ZoomableViewport and gives actions the trace metadata and query engine as a
 * DataProvider.
 */
class NewTraceComponent(
  val state: PerfettoTraceState,
  private val config: PerfettoViewConfig
) : JBPanel<NewTraceComponent>(BorderLayout()),
  PerfettoTraceState.Listener,
  SherlockThemeService.ThemeChangedListener,
  Disposable,
  ZoomableViewport,
  DataProvider {

  // --- Controller & Interaction Layer ---
  private val pinnedVerticalScrollModel = VerticalScrollModel { state.notifyLayoutChanged() }
  /**
   * Each scroll model reports a change through state.notifyLayoutChanged instead of redrawing
   * panels itself.
   */
  private val mainVerticalScrollModel = VerticalScrollModel { state.notifyLayoutChanged() }
  /**
   * Both handlers receive the same TimelinePanel.LABEL_WIDTH that the timeline uses, so flag and
   * highlight positions line up across panels.
   */
  internal val flagHandler = FlagHandler(state, TimelinePanel.LABEL_WIDTH)
  private val highlightHandler = HighlightHandler(state, TimelinePanel.LABEL_WIDTH)
  /**
   * Flow handling is tied to the main scroll model only, not to the pinned one.
   */
  private val flowHandler = NewFlowHandler(state, mainVerticalScrollModel)
  /**
   * Track selection changes only repaint; they never trigger a relayout.
   */
  private val selectionHandler =
    TrackSelectionHandler { redrawPanels(allPanels, refreshAtMouse = false) }
  /**
   * The callback picks the cost: refreshAtMouse true relayouts every panel, false only redraws
   * them. It reads the lazy allPanels, so it works even though the panels are declared further
   * down.
   */
  private val interactionManager =
    TraceInteractionManager(state, flowHandler, selectionHandler) { refreshAtMouse ->
      if (refreshAtMouse) {
        updateLayoutAndRedrawPanels(true)
      } else {
        redrawPanels(allPanels, refreshAtMouse = false)
      }
    }
  /**
   * Pinch zoom in magnify goes through this controller, taken from the interaction manager.
   */
  private val controller: TraceViewportController = interactionManager.viewportController

  /**
   * Null when the config hides pinned tracks; later uses go through ?. so pinning, restoring and
   * pin listeners are then skipped.
   */
  val pinnedPanelsState: PinnedPanelsState? = if (config.showPinnedTracks) state.pinnedPanelsState else null

  // --- Root Panels ---
  private val timelineRootPanel = TimelineRootPanel(state, flagHandler, highlightHandler)
  /**
   * Every filter text change goes to updateFilter, which filters the main tracks only.
   */
  val filterBar = FilterBar(::updateFilter)

  /**
   * Pinned and main root panels share the flag, highlight, flow and selection handlers but each
   * has its own scroll model.
   */
  internal val pinnedRootPanel =
    PinnedTracksRootPanel(
      state,
      pinnedVerticalScrollModel,
      pinnedPanelsState,
      flagHandler,
      highlightHandler,
      flowHandler,
      selectionHandler
    )

  /**
   * onSelectionChanged, onNavigationRequested and updateFilter read this property on every call,
   * while mainPanel keeps the instance passed to it at construction.
   */
  @VisibleForTesting
  var mainTracksRootPanel =
    MainTracksRootPanel(
      state,
      mainVerticalScrollModel,
      pinnedPanelsState,
      flagHandler,
      highlightHandler,
      flowHandler,
      selectionHandler
    )

  // --- UI Panels ---
  private val timelinePanel =
    NewTracePanel(timelineRootPanel, ScrollablePanel.VerticalScrollState.NONE, state)
  /**
   * The timeline has no vertical scroll state; pinned and main panels each wrap their root panel
   * with their own scroll model.
   */
  private val pinnedPanel =
    NewTracePanel(pinnedRootPanel, pinnedVerticalScrollModel, state)
  private val mainPanel =
    NewTracePanel(mainTracksRootPanel, mainVerticalScrollModel, state)
  // Lists for operations
  private val trackPanels: List<NewTracePanel> by lazy { listOf(pinnedPanel, mainPanel) }
  /**
   * Lazy, so the callbacks created above can name these lists before the panels exist; they are
   * first read once all three panels are built.
   */
  private val allPanels: List<NewTracePanel> by lazy { trackPanels + listOf(timelinePanel) }

  // --- Scrollbars & Layout ---
  // The shared scrollbar is owned by TraceInteractionManager

  private val pinnedContainer =
    transparentPanel(BorderLayout()).apply {
      add(pinnedPanel, BorderLayout.CENTER)
      add(pinnedPanel.verticalScrollbar, BorderLayout.EAST) // Independent scrollbar
    }

  /**
   * When pinned tracks are disabled or none are pinned, this container sits directly in
   * traceContent instead of inside trackSplitter.
   */
  private val mainContainer =
    transparentPanel(BorderLayout()).apply {
      add(mainPanel, BorderLayout.CENTER)
      add(mainPanel.verticalScrollbar, BorderLayout.EAST) // Independent scrollbar
    }

  /**
   * Pinned tracks on top, main tracks below; the starting proportion of 0.3 is replaced by
   * updatePinnedTracksVisibility as long as the user has not dragged the divider.
   */
  private val trackSplitter =
    object : JBSplitter(/* vertical= */ true, /* proportion= */ 0.3f) {
        override fun createDivider(): Divider {
          return super.createDivider().apply {
            background = JBColor.LIGHT_GRAY
          }
        }
      }
      .apply { isOpaque = false }

  private val traceContent = transparentPanel(BorderLayout())
  /**
   * Filler at the east end of the bottom bar, beside the shared scrollbar.
   */
  private val corner = transparentPanel()

  // Pinch-to-zoom gesture state
  private var currentMagnificationPoint: Point? = null
  /**
   * Last magnification value of the current gesture; null at the start, so the first magnify call
   * only records a baseline.
   */
  private var lastMagnificationValue: Double? = null

  // Holder for state restoration request when width is 0
  private var pendingRestoredState: PerfettoFileEditorState? = null

  /**
   * Has no initializer; Kotlin accepts this because the init block assigns it inside the outer
   * splitter's apply block.
   */
  private var collapsiblePanel: CollapsiblePanel

  /**
   * Proportion of the outer splitter to return to when the selection panel expands again; starts
   * at 0.8.
   */
  private var lastSplitterProportion: Float = SPLITTER_PROPORTION_EXPANDED_FIRST_TIME
  /**
   * Set once the user drags the track divider, which stops automatic sizing of the pinned area;
   * cleared when the pinned area is removed.
   */
  private var userResizedSplitter = false
  /**
   * Raised while code itself sets the track proportion, so the property listener does not count
   * that as a user drag.
   */
  private var isUpdatingProportion = false

  /**
   * Set by onPanelPinned and consumed by the next onLayoutChanged, which then scrolls the pinned
   * panel down.
   */
  private var shouldScrollPinnedToBottom = false

  /**
   * Panels are registered with the interaction manager before the state and theme listeners are
   * added, so events that follow reach a manager that knows all three panels.
   */
  init {

    // 1. Register Panels to manager
    registerPanelsWithInteractionManager()

    // 2. Listen to State Events
    state.addListener(this)
    // Passing this as the second argument ties the theme listener's lifetime to this component's
    // disposal.
    SherlockThemeService.getInstance().addListener(this, this)

    // 3. Setup Callbacks from Internal Components
    setupInternalListeners()

    // 4. Layout Assembly
    add(
      JBSplitter(true, 1.0f)
        .apply {
          // Outer vertical splitter: trace view above, selection panel below; it starts at
          // proportion 1.0, giving the trace view all the height.
          isOpaque = false

          val traceView = transparentPanel(BorderLayout())
          traceView.border = BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.Color.SPLIT_PANE_DIVIDER)
          val topBar = transparentPanel(BorderLayout())
          val traceControlsPanel =
            TraceControlsToolbar(state, flagHandler, filterBar) {
              updateLayoutAndRedrawPanels(true)
            }
          val traceInfoPanel = TraceInfoToolbar()
          topBar.add(traceControlsPanel, BorderLayout.WEST)
          topBar.add(traceInfoPanel, BorderLayout.EAST)

          val bottomPanel = transparentPanel(BorderLayout())
          bottomPanel.add(interactionManager.sharedScrollbar, BorderLayout.CENTER)
          bottomPanel.add(corner, BorderLayout.EAST)

          trackSplitter.setFirstComponent(pinnedContainer)
          trackSplitter.setSecondComponent(mainContainer)
          trackSplitter.dividerWidth = SPLITTER_DIVIDER_WIDTH
          // Any proportion change made while isUpdatingProportion is false is treated as a user
          // resize.
          trackSplitter.addPropertyChangeListener(JBSplitter.PROP_PROPORTION) {
            if (!isUpdatingProportion) {
              userResizedSplitter = true
            }
          }

          traceContent.add(timelinePanel, BorderLayout.NORTH)

          // Show pinned tracks panel only if enabled in the passed configuration
          if (config.showPinnedTracks) {
            // Default placement; updatePinnedTracksVisibility later swaps the splitter for
            // mainContainer alone when nothing is pinned.
            traceContent.add(trackSplitter, BorderLayout.CENTER)
          } else {
            traceContent.add(mainContainer, BorderLayout.CENTER)
          }

          traceContent.border = BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.Color.SPLIT_PANE_DIVIDER)

          traceView.add(topBar, BorderLayout.NORTH)
          traceView.add(traceContent, BorderLayout.CENTER)
          traceView.add(bottomPanel, BorderLayout.SOUTH)

          firstComponent = traceView

          val selectionView = SelectionView(state)
          collapsiblePanel = CollapsiblePanel("Selection", selectionView, initiallyExpanded = true) { isExpanded ->
            application.invokeLater {
              // On collapse the current proportion is saved only if below 1.0, so collapsing twice
              // keeps the earlier value. Example: expanded at 0.7, collapse saves 0.7 and sets
              // 1.0; expanding restores 0.7. The change is posted with invokeLater and ends by
              // refocusing the main trace.
              this.proportion = if (isExpanded) lastSplitterProportion else {
                if (this.proportion < SPLITTER_PROPORTION_COLLAPSED) {
                  lastSplitterProportion = proportion
                }
                SPLITTER_PROPORTION_COLLAPSED
              }
              setDividerEnabled(this, isExpanded)
              revalidate()
              repaint()
              mainPanel.focusTrace()
            }
          }
          secondComponent = collapsiblePanel
          // The divider starts locked although the selection panel is built expanded; only the
          // expansion callback unlocks it.
          setDividerEnabled(this, false)
        })

    // Pinch handling is installed only on macOS.
    setupPlatformGestureHandling()
    updateThemeColors()
  }

  /**
   * Reports the main panel's offset only; the pinned panel's scroll is not included.
   */
  fun getVerticalScrollOffset(): Double = mainVerticalScrollModel.vertScrollOffset

  private fun updateThemeColors() {
    background = Theme.Color.BACKGROUND
  }

  // --- PerfettoTraceState.Listener ---
  override fun onSelectionChanged(selection: Selection.Selections?) {
    // The selection panel expands when a selection exists and collapses when it is cleared.
    collapsiblePanel.setExpanded(selection != null)
    // Update flows which can be rendered in the different panels
    flowHandler.updateFlows(selection, listOf(pinnedRootPanel.group, mainTracksRootPanel.group)) {
      redrawPanels(allPanels, refreshAtMouse = true)
    }
    redrawPanels(allPanels, refreshAtMouse = true)
    mainPanel.focusTrace()
  }

  override fun onNavigationRequested(sourceTrackId: Long, targetSlice: FlowEndpoint) {
    // Navigation searches only the main track group.
    flowHandler.navigateToSlice(sourceTrackId, targetSlice, state, mainTracksRootPanel.group) {
      redrawPanels(allPanels, refreshAtMouse = true)
    }
  }

  override fun onUiStateInitialized() {
    // Applies a restore that restoreState deferred because the width was zero, then a non-empty
    // preset filter, then relayouts every panel.
    pendingRestoredState?.let {
      restoreState(it)
      pendingRestoredState = null
    }
    config.presetFilter?.let {
      if (it.isNotEmpty()) {
        filterBar.setFilterText(it)
      }
    }
    updateLayoutAndRedrawPanels(true)
  }

  // --- Layout & Rendering Update ---

  override fun onLayoutChanged() {
    // Runs first so the splitter structure matches the pinned count before panels are laid out.
    updatePinnedTracksVisibility()
    // Update flows whenever the layout is changed
    val selection = state.selections
    flowHandler.updateFlows(
      selection,
      listOf(pinnedRootPanel.group, mainTracksRootPanel.group),
    ) {
      redrawPanels(allPanels, refreshAtMouse = true)
    }

    updateLayoutAndRedrawPanels(true)
    mainPanel.focusTrace()
    // Double.MAX_VALUE is the target offset; the callback redraws only the pinned panel and its
    // scrollbars. The flag is cleared right after the call, not in the callback, so a second
    // layout change does not start another scroll.
    if (shouldScrollPinnedToBottom) {
      pinnedVerticalScrollModel.scrollToYSmooth(Double.MAX_VALUE) {
        pinnedPanel.redraw(Area.FULL, false)
        pinnedPanel.updateScrollbars()
      }
      shouldScrollPinnedToBottom = false
    }
    updateScrollbars()
  }

  // Called on PerfettoTraceState listener
  override fun onVisibleAreaChanged() {
    // A visible area change only redraws; track layout is untouched.
    redrawPanels(allPanels, refreshAtMouse = false)
    updateScrollbars()
  }

  override fun onThemeChanged(newPalette: ThemePalette) {
    updateThemeColors()
    redrawPanels(allPanels, refreshAtMouse = false)
  }

  override fun dispose() {}

  private fun setupPlatformGestureHandling() {
    if (SystemInfo.isMac) {
      // Installs a Magnificator that returns the point unchanged; getMagnificator reads it back
      // through the same client property.
      putClientProperty(Magnificator.CLIENT_PROPERTY_KEY, Magnificator { scale, at -> at })
    }
  }

  override fun getMagnificator(): Magnificator? {
    return ClientProperty.get(this, Magnificator.CLIENT_PROPERTY_KEY) as Magnificator?
  }

  override fun magnificationStarted(at: Point?) {
    // Records the gesture anchor and resets the baseline for magnify.
    currentMagnificationPoint = at
    lastMagnificationValue = null
  }

  override fun magnificationFinished(magnification: Double) {
    currentMagnificationPoint = null
    lastMagnificationValue = null
  }

  override fun magnify(magnification: Double) {
    val pt = currentMagnificationPoint ?: return
    // The gesture point is converted twice: into main panel coordinates for the zoom anchor and
    // into traceContent to check that it lies over the track area.
    val ptInMainPanel = SwingUtilities.convertPoint(this, pt, mainPanel)
    val ptInTraceContent = SwingUtilities.convertPoint(this, pt, traceContent)
    // Outside the track area the event is dropped before the baseline is updated.
    if (!traceContent.contains(ptInTraceContent)) return

    val oldMagnification = lastMagnificationValue
    lastMagnificationValue = magnification
    if (oldMagnification == null) return
    val delta = magnification - oldMagnification
    // Each step zooms by exp(-delta): delta 0.1 gives about 0.905, delta -0.1 about 1.105, so
    // equal and opposite steps cancel out. Panels redraw only when zoomByFactor returns true.
    val factor = exp(-delta)
    if (controller.zoomByFactor(ptInMainPanel.x, factor)) {
      redrawPanels(allPanels, refreshAtMouse = false)
    }
  }

  // --- Helpers & Utilities ---

  fun restoreState(editorState: PerfettoFileEditorState) {
    // Defer until the component has been laid out with a non-zero width
    if (state.width <= 0) {
      pendingRestoredState = editorState
      return
    }

    val currentTraceUuid = state.traceMetadata.traceUuid

    // Check if we should restore state by comparing UUID
    val shouldRestore =
      (editorState.traceUuid.isNotEmpty() && currentTraceUuid == editorState.traceUuid)

    if (shouldRestore) {
      // -1 in either end means no saved range, so the visible time is kept.
      if (editorState.visibleStartNs != -1L && editorState.visibleEndNs != -1L) {
        state.setVisibleTime(TimeSpan(editorState.visibleStartNs, editorState.visibleEndNs))
      }
      flagHandler.setFlags(editorState.bookmarks)

      // Only restore pinned panels if the state is initialized
      if (editorState.isInitialized) {
        pinnedPanelsState?.restorePinnedPanels(editorState.pinnedPanelIds)
      }
    } else {
      // Default pinning logic for a new trace or one that wasn't saved
      pinnedPanelsState?.pinDefaultPanels(state.tracks)
    }

    // Trigger layout update
    updateLayoutAndRedrawPanels(refreshAtMouse = false)

    // Vertical Scroll Restore scoped to mainPanel
    if (shouldRestore && mainVerticalScrollModel.scrollToY(editorState.scrollOffset)) {
      redrawPanels(listOf(mainPanel), refreshAtMouse = false)
    }
  }

  @TestOnly
  fun setMainPanelScroll(y: Double) {
    // Raises the maximum first so the target is not cut off at the old maximum.
    if (mainVerticalScrollModel.maxVertScrollOffset < y) {
      mainVerticalScrollModel.maxVertScrollOffset = y
    }
    mainVerticalScrollModel.scrollToY(y)
  }

  // --- Redraw Helpers ---

  private fun redrawPanels(
    panels: List<NewTracePanel>,
    area: Area = Area.FULL,
    refreshAtMouse: Boolean
  ) {
    panels.forEach { it.redraw(area, refreshAtMouse) }
  }

  /**
   * Unlike redrawPanels, this always covers every panel, including the timeline.
   */
  private fun updateLayoutAndRedrawPanels(refreshAtMouse: Boolean) {
    allPanels.forEach { it.updateLayoutAndRedraw(refreshAtMouse) }
  }

  internal fun updateFilter(query: String) {
    // Only the main track group is filtered; pinned tracks stay as they are.
    mainTracksRootPanel.updateFilter(query)
    updateLayoutAndRedrawPanels(refreshAtMouse = true)
  }

  // --- Scroll Utilities ---

  private fun updateScrollbars() {
    // Both vertical bars first, then the shared horizontal one.
    pinnedPanel.updateVerticalBar()
    mainPanel.updateVerticalBar()
    interactionManager.updateScrollbars()
  }

  private fun updateCorner() {
    val scrollbarWidth = mainPanel.verticalScrollbar.width
    corner.preferredSize = Dimension(scrollbarWidth, interactionManager.sharedScrollbar.height)
  }

  /**
   * Ensures that the track splitter reflects the current number of pinned tracks. If there are
   * zero pinned tracks, the splitter is replaced by the main container alone.
   */
  private fun updatePinnedTracksVisibility() {
    if (!config.showPinnedTracks) {
      // Do nothing if the config disables pinned tracks
      return
    }

    val pinnedCount = pinnedRootPanel.group.count
    if (pinnedCount == 0) {
      // Hide pinned container, show only main
      if (trackSplitter.parent == traceContent) {
        trackSplitter.setSecondComponent(null)
        traceContent.remove(trackSplitter)
        traceContent.add(mainContainer, BorderLayout.CENTER)
        traceContent.revalidate()
        traceContent.repaint()
        userResizedSplitter = false
      }
    } else {
      // Show pinned container
      if (trackSplitter.parent != traceContent) {
        traceContent.remove(mainContainer)
        // Both components are set again because the empty branch cleared the second one.
        trackSplitter.setFirstComponent(pinnedContainer)
        trackSplitter.setSecondComponent(mainContainer)
        traceContent.add(trackSplitter, BorderLayout.CENTER)
        trackSplitter.revalidate()
        traceContent.revalidate()
        traceContent.repaint()
      }

      // Robustness: If splitter is being removed/hidden (dividerWidth <= 1), restore it
      if (trackSplitter.dividerWidth <= 1 || !trackSplitter.divider.isVisible) {
        trackSplitter.dividerWidth = SPLITTER_DIVIDER_WIDTH
        trackSplitter.isResizeEnabled = true
        if (!trackSplitter.divider.isVisible) {
          trackSplitter.divider.isVisible = true
        }
      }

      // Sizes the pinned area to its preferred height, capped at half the space. Example: splitter
      // 805 high, divider 5, available 800; preferred 300 gives 0.375, preferred 600 is capped to
      // 400 giving 0.5. Falls back to traceContent height while the splitter height is 0, and
      // skips changes of 0.01 or less.
      if (!userResizedSplitter) {
        val totalHeight = if (trackSplitter.height > 0) trackSplitter.height else traceContent.height
        val availableHeight = totalHeight - trackSplitter.dividerWidth
        if (availableHeight > 0) {
          val pinnedHeight = pinnedRootPanel.preferredHeight
          val maxPinnedHeight = availableHeight * MAX_PINNED_PROPORTION
          val targetHeight = minOf(pinnedHeight, maxPinnedHeight)
          val targetProportion = (targetHeight / availableHeight).toFloat()
          if (Math.abs(trackSplitter.proportion - targetProportion) > 0.01f) {
            isUpdatingProportion = true
            trackSplitter.proportion = targetProportion
            // Lays out the splitter and pinned panel at once instead of waiting for the next
            // layout pass.
            trackSplitter.doLayout()
            pinnedContainer.doLayout()
            pinnedPanel.doLayout()
            isUpdatingProportion = false
          }
        }
      }
    }
  }

  private fun setDividerEnabled(splitter: JBSplitter, enabled: Boolean) {
    // Both resizing and the divider component are switched together.
    splitter.setResizeEnabled(enabled)
    splitter.divider.isEnabled = enabled
  }

  private fun registerPanelsWithInteractionManager() {
    interactionManager.addPanel(timelinePanel)
    interactionManager.addPanel(pinnedPanel)
    interactionManager.addPanel(mainPanel)
  }

  private fun setupInternalListeners() {
    // FlagHandler Listener
    flagHandler.addListener(
      object : FlagHandler.Listener {
        override fun onFlagStateChanged() {
          redrawPanels(allPanels, refreshAtMouse = false)
        }
      },
    )

    highlightHandler.addListener(
      object : HighlightHandler.Listener {
        override fun onHighlightChanged() {
          redrawPanels(allPanels, refreshAtMouse = false)
        }
      }
    )

    // Pinned Panel State Listener to trigger scroll-to-bottom
    pinnedPanelsState?.addListener(
      object : PinnedPanelsState.Listener {
        override fun onPanelPinned(id: String) {
          // Only marks the request; the scroll happens in the next onLayoutChanged.
          shouldScrollPinnedToBottom = true
        }
      }
    )
  }

  override fun getData(dataId: String): Any? {
    // Answers only the trace metadata and query engine keys; every other id gets null.
    return when {
      PerfettoDataKeys.TRACE_METADATA.`is`(dataId) -> state.traceMetadata
      PerfettoDataKeys.QUERY_ENGINE.`is`(dataId) -> state.qe
      else -> null
    }
  }

  override fun getPreferredSize(): Dimension {
    // Takes the parent's current size, or 0 by 0 when detached, so the component fills whatever
    // space it is given.
    return parent?.size ?: Dimension(0, 0)
  }

  companion object {
    /**
     * 1.0 gives the whole outer splitter to the trace view, hiding the selection panel.
     */
    private const val SPLITTER_PROPORTION_COLLAPSED = 1.0f
    private const val SPLITTER_PROPORTION_EXPANDED_FIRST_TIME = 0.80f
    private const val SPLITTER_DIVIDER_WIDTH = 5
    /**
     * The pinned area may take at most half of the track area's height.
     */
    private const val MAX_PINNED_PROPORTION = 0.5

    /**
     * Non-opaque, so the component's themed background shows through.
     */
    private fun transparentPanel(layout: LayoutManager? = null) =
      JPanel(layout).apply { isOpaque = false }
  }
}
