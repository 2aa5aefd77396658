package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.views.constants.Theme

/** Marks a track whose data is not (yet) that of the visible range. */
object Loading {
  private const val TEXT = "Loading..."

  /**
   * With no [data] the whole track shows the loading text; with data of an older request only a
   * small label at the right edge does, while the old data stays drawn.
   */
  fun drawLoading(ctx: RenderContext, data: Any?, state: PerfettoTraceState, height: Double) {
    if (height <= 0) return
    if (data == null) {
      ctx.fillRect(0.0, 0.0, state.width, height, Theme.Color.LOADING_BACKGROUND)
      ctx.drawTextIfFits(TEXT, 0.0, 0.0, state.width, height, Theme.Color.LOADING_TEXT)
    } else if (data is Track.Data && data.request != state.toRequest()) {
      ctx.drawTextRightJustified(TEXT, state.width - 4.0, 0.0, height, Theme.Color.LOADING_TEXT)
    }
  }
}
