package com.android.tools.sherlock.common.system.views.common

import com.android.tools.sherlock.common.system.models.common.LoadableModel
import com.android.tools.sherlock.common.system.utils.Events
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import kotlin.math.roundToInt

/**
 * Shows the loading progress of [model] as text, then the error or, through [parentView], the
 * loaded component. Listener calls may come from any thread; the text changes on the Swing thread.
 */
abstract class LoadableView<L : Events.Listener>(
  private val model: LoadableModel<*, *, L>,
  protected val parentView: ParentView,
) : JPanel(BorderLayout()) {
  abstract val loadableName: String

  private val label = JLabel("Loading...", SwingConstants.CENTER)

  init {
    add(label, BorderLayout.CENTER)
  }

  abstract fun createListener(): L

  /** Starts loading; its events reach the listener from [createListener]. */
  abstract fun doLoad()

  fun load() {
    model.listeners.add(createListener())
    doLoad()
  }

  /** [progress] runs from 0 to 1. */
  fun updateLoadingStatus(status: String, progress: Double) = showText("$status (${(progress * 100).roundToInt()}%)")

  fun setError(message: String) = showText(message)

  /** Builds the loaded component on the Swing thread and shows it in [parentView]. */
  fun setResult(factory: () -> JComponent) = SwingUtilities.invokeLater { parentView.setContent(factory()) }

  private fun showText(text: String) = SwingUtilities.invokeLater { label.text = text }
}
