package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.common

import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import java.awt.Cursor

/**
 * The hover of a track panel: repaints the whole panel ([width] x [height]), shows a hand when
 * [onClick] is set and runs it on a click, and calls [onStop] when the mouse moves on.
 */
class TrackHover(
  private val width: Double,
  private val height: Double,
  private val onClick: (() -> Unit)?,
  private val onStop: () -> Unit,
) : Panel.Hover {
  override fun getRedraw(): Area = Area(0.0, 0.0, width, height)

  override fun getCursor(): Cursor? = onClick?.let { Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) }

  override fun click(): Boolean {
    val action = onClick ?: return false
    action()
    return true
  }

  override fun stop() = onStop()
}
