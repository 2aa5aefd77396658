package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction

import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.ScrollablePanel
import javax.swing.Timer

/** A vertical scroll position; [onChange] runs when the user scrolls (see [scrollBy]). */
class VerticalScrollModel(private val onChange: () -> Unit) : ScrollablePanel.VerticalScrollState {
  override var vertScrollOffset = 0.0
    private set
  override var maxVertScrollOffset = 0.0
  private var animation: Timer? = null

  override fun scrollToY(y: Double): Boolean {
    val clamped = y.coerceIn(0.0, maxVertScrollOffset.coerceAtLeast(0.0))
    if (clamped == vertScrollOffset) return false
    vertScrollOffset = clamped
    return true
  }

  override fun scrollBy(dy: Double): Boolean {
    animation?.stop()
    return scrollToY(vertScrollOffset + dy).also { if (it) onChange() }
  }

  /** Scrolls to [y] (clamped; Double.MAX_VALUE is the end) in steps on the Swing thread, calling [onStep] after each. */
  fun scrollToYSmooth(y: Double, onStep: () -> Unit) {
    animation?.stop()
    val from = vertScrollOffset
    val to = y.coerceIn(0.0, maxVertScrollOffset.coerceAtLeast(0.0))
    var step = 0
    animation = Timer(STEP_MS) { e ->
      step++
      val t = step.toDouble() / STEPS
      // Ease out: fast first, slow at the end.
      vertScrollOffset = from + (to - from) * (1 - (1 - t) * (1 - t))
      if (step >= STEPS) (e.source as Timer).stop()
      onStep()
    }.apply { start() }
  }

  private companion object {
    const val STEPS = 12
    const val STEP_MS = 15
  }
}
