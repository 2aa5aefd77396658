/*
 * Draws a row's label strip starting from the row's top-left corner. Left to right it has depth
 * indentation bands, the fold icon, the name, and the pin icon at PIN_X. Icons and text fit within
 * the top LABEL_ROW_HEIGHT of the row. The pin hover test uses the same PIN_X and row height, so
 * the click target matches the drawn icon.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks

import com.android.tools.sherlock.common.system.perfetto.models.state.PinnedPanelsState
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TimelinePanel.Companion.LABEL_WIDTH
import java.awt.Cursor
import kotlin.math.min

/** The label strip of the track rows: indentation bands, fold icon, name and pin icon. */
internal object TrackLabel {
  const val INDENT = 8.0
  const val FOLD_WIDTH = 20.0
  private const val PIN_X = LABEL_WIDTH - 22.0
  private const val LABEL_ROW_HEIGHT = 30.0

  fun draw(ctx: RenderContext, depth: Int, rowHeight: Double, name: String?, truncate: RenderContext.Truncate,
           fold: Theme.Icon?, pinned: PinnedPanelsState?, id: String) {
    // A row with zero or negative height draws nothing.
    if (rowHeight <= 0) return
    // One band of INDENT width per depth level, coloured by the level index.
    for (i in 0 until depth) ctx.fillRect(i * INDENT, 0.0, INDENT, rowHeight, Theme.Color.getAlternatingIndentColor(i))
    // Keeps icons and text in the top 30 px even when the row is taller.
    val labelHeight = min(rowHeight, LABEL_ROW_HEIGHT)
    fold?.let { ctx.drawIcon(it, depth * INDENT + 1, 0.0, labelHeight) }
    // For example, depth 2 puts the text at 2*8+20 = 36.
    val textX = depth * INDENT + FOLD_WIDTH
    // The name is skipped when indentation pushes its start past the pin icon.
    if (name != null && PIN_X > textX) ctx.drawTextTruncate(name, textX, 0.0, PIN_X - textX, labelHeight, Theme.Color.TEXT_MAIN, truncate)
    pinned?.let { ctx.drawIcon(if (it.isPinned(id)) Theme.Icon.PIN_ACTIVE else Theme.Icon.PIN_INACTIVE, PIN_X, 0.0, labelHeight) }
  }

  /** The pin icon's hover at ([x], [y]) of a strip: a click pins or unpins [id]. */
  fun pinHover(pinned: PinnedPanelsState?, id: String, x: Double, y: Double): Panel.Hover? =
    if (pinned == null || x < PIN_X || x >= PIN_X + 20 || y >= LABEL_ROW_HEIGHT) null
    else clickHover { if (pinned.isPinned(id)) pinned.unpin(id) else pinned.pin(id) }

  fun clickHover(action: () -> Unit) = object : Panel.Hover {
    override fun getCursor(): Cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

    // Runs the action and then reports the click as handled.
    override fun click(): Boolean = true.also { action() }
  }
}
