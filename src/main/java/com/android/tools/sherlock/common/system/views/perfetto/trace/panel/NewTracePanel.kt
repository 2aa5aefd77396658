package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.common.AbstractRootPanel
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import kotlin.math.max

/**
 * Paints one root panel through a [RenderContext], scrolled by [scroll]. A scrolled (track) panel
 * sets [PerfettoTraceState.width] to its width minus the label strip when laid out.
 */
class NewTracePanel(
  internal val root: AbstractRootPanel,
  scroll: ScrollablePanel.VerticalScrollState,
  private val state: PerfettoTraceState,
) : ScrollablePanel(scroll) {
  /** Set by the interaction manager: recomputes the hover at the last mouse position. */
  internal var refreshAtMouse: () -> Unit = {}

  /** Repaints on new track data; the interaction manager widens it to all panels, which may share a track. */
  internal var repaintAll: () -> Unit = { repaint() }

  init {
    font = TextMeasurer.FONT
    isOpaque = true
    isFocusable = true
  }

  override fun getPreferredSize(): Dimension = Dimension(0, root.preferredHeight.toInt())

  override fun doLayout() {
    layoutRoot()
  }

  private fun layoutRoot() {
    if (scroll !== ScrollablePanel.VerticalScrollState.NONE && width > 0) {
      state.width = max(0.0, width - TimelinePanel.LABEL_WIDTH)
    }
    root.height = height.toDouble()
    root.layout(width.toDouble())
    scroll.maxVertScrollOffset = max(0.0, root.preferredHeight - height)
    scroll.scrollToY(scroll.vertScrollOffset)
  }

  override fun paintComponent(g: Graphics) {
    val g2 = g.create() as Graphics2D
    try {
      g2.font = TextMeasurer.FONT
      g2.color = Theme.Color.BACKGROUND
      g2.fillRect(0, 0, width, height)
      root.layout(width.toDouble())
      val ctx = RenderContext(g2)
      root.render(ctx) { repaintAll() }
      ctx.renderOverlays { _, _ -> }
    } finally {
      g2.dispose()
    }
  }

  fun redraw(area: Area, refreshAtMouse: Boolean) {
    if (refreshAtMouse) this.refreshAtMouse()
    repaint()
  }

  fun updateScrollbars() = updateVerticalBar()

  fun updateLayoutAndRedraw(refreshAtMouse: Boolean) {
    layoutRoot()
    updateVerticalBar()
    redraw(Area.FULL, refreshAtMouse)
  }

  fun focusTrace() {
    requestFocusInWindow()
  }
}
