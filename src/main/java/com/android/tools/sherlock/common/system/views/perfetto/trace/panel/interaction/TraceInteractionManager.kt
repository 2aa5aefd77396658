/*
 * Routes the mouse, wheel and keys of every registered trace panel to hover, click, drag and
 * viewport changes. One hover is shared by all panels: the old one is stopped before a new one is
 * computed, and the last mouse position and modifiers are kept so that a panel can recompute it
 * after a redraw. A press asks the panel's root for a dragger and pans when there is none. The
 * horizontal scrollbar maps the trace duration onto a fixed integer range.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.NewFlowHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.NewTracePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import java.awt.Cursor
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import javax.swing.JScrollBar
import kotlin.math.exp

/**
 * Mouse and keys of the trace panels: hover, click, drag (a panel's dragger, else a pan); wheel
 * scrolls, ctrl/cmd+wheel zooms, shift+wheel pans; W/S zoom, A/D and arrows pan or scroll, ]/[
 * follow the next/previous flow, Escape clears the selections. Owns [sharedScrollbar] over the
 * trace time.
 */
class TraceInteractionManager(
  private val state: PerfettoTraceState,
  private val flowHandler: NewFlowHandler,
  private val selectionHandler: TrackSelectionHandler,
  private val redraw: (refreshAtMouse: Boolean) -> Unit,
) {
  val viewportController = TraceViewportController(state)
  val sharedScrollbar = JScrollBar(JScrollBar.HORIZONTAL)

  /**
   * True while updateScrollbars writes the scrollbar, so that write is not taken for a user move.
   */
  private var updatingScrollbar = false
  private var hover: Panel.Hover = Panel.Hover.NONE
  private var hoverPanel: NewTracePanel? = null
  private var mouseX = 0
  private var mouseY = 0
  private var mods = 0
  private var dragger: Panel.Dragger? = null
  /**
   * The x of the last pan event; null when a dragger owns the drag or no button is down.
   */
  private var panX: Int? = null
  private val panels = mutableListOf<NewTracePanel>()

  init {
    sharedScrollbar.addAdjustmentListener {
      if (!updatingScrollbar) onScrollbarMoved(it.value)
    }
  }

  fun addPanel(panel: NewTracePanel) {
    panels.add(panel)
    // The lambda reads the list when it runs, so it also repaints panels added later.
    panel.repaintAll = { panels.forEach { it.repaint() } }
    val mouse = object : MouseAdapter() {
      override fun mouseMoved(e: MouseEvent) = moveTo(panel, e)

      override fun mouseExited(e: MouseEvent) {
        stopHover()
        hoverPanel = null
        panel.repaint()
      }

      override fun mouseClicked(e: MouseEvent) {
        moveTo(panel, e)
        if (hover.click()) redraw(true)
      }

      override fun mousePressed(e: MouseEvent) {
        panel.focusTrace()
        dragger = panel.root.onDragStart(e.x.toDouble(), e.y.toDouble(), e.modifiersEx)
        // Pan only when the root gives no dragger, so a drag either drives the dragger or pans,
        // never both.
        panX = if (dragger == null) e.x else null
      }

      override fun mouseDragged(e: MouseEvent) {
        dragger?.onDrag(e.x.toDouble(), e.y.toDouble())
        panX?.let {
          // The previous x minus the current x: moving the mouse right gives a negative dx, which
          // moves the range earlier so the content follows the cursor. Storing e.x makes each
          // event pan by its own delta only.
          viewportController.pan((it - e.x).toDouble())
          panX = e.x
        }
      }

      override fun mouseReleased(e: MouseEvent) {
        dragger?.onDragEnd(e.x.toDouble(), e.y.toDouble())
        dragger = null
        panX = null
      }

      override fun mouseWheelMoved(e: MouseWheelEvent) {
        val rotation = e.preciseWheelRotation
        when {
          // exp keeps opposite notches symmetric: rotation 1 scales the duration by about 1.16
          // (zoom out), and rotation -1 by about 0.86, which cancels it exactly.
          e.isControlDown || e.isMetaDown -> viewportController.zoomByFactor(e.x, exp(ZOOM_PER_NOTCH * rotation))
          e.isShiftDown -> viewportController.pan(rotation * PAN_PX)
          else -> panel.scroll.scrollBy(rotation * SCROLL_PX)
        }
      }
    }
    panel.addMouseListener(mouse)
    panel.addMouseMotionListener(mouse)
    panel.addMouseWheelListener(mouse)
    panel.addKeyListener(object : KeyAdapter() {
      override fun keyPressed(e: KeyEvent) = onKey(panel, e)
    })
    // Recompute only when this panel holds the mouse; another panel's coordinates would be wrong
    // here.
    panel.refreshAtMouse = { if (hoverPanel === panel) updateHover(panel) }
  }

  private fun moveTo(panel: NewTracePanel, e: MouseEvent) {
    mouseX = e.x
    mouseY = e.y
    mods = e.modifiersEx
    updateHover(panel)
  }

  /** Stops the previous hover first, since both may share state. */
  private fun updateHover(panel: NewTracePanel) {
    val previous = hoverPanel
    stopHover()
    hoverPanel = panel
    hover = panel.root.onMouseMove({ panel.redraw(it, false) }, mouseX.toDouble(), mouseY.toDouble(), mods)
    panel.cursor = hover.getCursor() ?: Cursor.getDefaultCursor()
    // The panel the mouse left is repainted so its hover drawing goes away.
    if (previous != null && previous !== panel) previous.repaint()
    panel.repaint()
  }

  private fun stopHover() {
    hover.stop()
    hover = Panel.Hover.NONE
  }

  private fun onKey(panel: NewTracePanel, e: KeyEvent) {
    // Without the mouse over this panel, the width is 280 px more than the content's, so
    // zoomByFactor, which subtracts the 280 px label strip, anchors on the middle of the content.
    val x = if (hoverPanel === panel) mouseX else panel.width / 2 + 140
    when (e.keyCode) {
      KeyEvent.VK_W -> viewportController.zoomByFactor(x, KEY_ZOOM_IN)
      KeyEvent.VK_S -> viewportController.zoomByFactor(x, 1 / KEY_ZOOM_IN)
      KeyEvent.VK_A, KeyEvent.VK_LEFT -> viewportController.pan(-state.width * KEY_PAN)
      KeyEvent.VK_D, KeyEvent.VK_RIGHT -> viewportController.pan(state.width * KEY_PAN)
      KeyEvent.VK_UP -> panel.scroll.scrollBy(-SCROLL_PX)
      KeyEvent.VK_DOWN -> panel.scroll.scrollBy(SCROLL_PX)
      KeyEvent.VK_CLOSE_BRACKET -> flowHandler.navigateNextFlow()
      KeyEvent.VK_OPEN_BRACKET -> flowHandler.navigatePrevFlow()
      KeyEvent.VK_ESCAPE -> {
        selectionHandler.clear()
        state.setSelection(null)
      }
      else -> return
    }
    // Only handled keys reach here; the others return early and stay unconsumed.
    e.consume()
  }

  fun updateScrollbars() {
    val trace = state.traceTime
    val visible = state.visibleTime
    val traceDuration = (trace.endNs - trace.startNs).coerceAtLeast(1).toDouble()
    // Example: trace 0..10 s with 2..4 s visible gives value 200,000 and extent 200,000 out of
    // 1,000,000.
    val value = ((visible.startNs - trace.startNs) * SCROLL_UNITS / traceDuration).toInt()
    // At least 1, so a very deep zoom still leaves a thumb.
    val extent = ((visible.endNs - visible.startNs) * SCROLL_UNITS / traceDuration).toInt().coerceAtLeast(1)
    updatingScrollbar = true
    sharedScrollbar.setValues(value, extent, 0, SCROLL_UNITS)
    sharedScrollbar.blockIncrement = extent
    sharedScrollbar.unitIncrement = (extent / 10).coerceAtLeast(1)
    updatingScrollbar = false
  }

  private fun onScrollbarMoved(value: Int) {
    val trace = state.traceTime
    val duration = state.visibleTime.endNs - state.visibleTime.startNs
    // Maps the value back to a start time and keeps the visible duration, so the scrollbar pans
    // but never zooms.
    val start = trace.startNs + (value.toDouble() * (trace.endNs - trace.startNs) / SCROLL_UNITS).toLong()
    state.setVisibleTime(TimeSpan(start, start + duration))
  }

  private companion object {
    const val SCROLL_UNITS = 1_000_000
    const val ZOOM_PER_NOTCH = 0.15
    const val KEY_ZOOM_IN = 0.8
    const val KEY_PAN = 0.1
    const val PAN_PX = 50.0
    const val SCROLL_PX = 40.0
  }
}
