package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.views.constants.Theme

/** The header of a label group: its title in bold across the row. */
class TitlePanel(private val title: String) : Panel() {
  override val preferredHeight: Double
    get() = 30.0

  override fun render(ctx: RenderContext, repainter: Repainter) {
    ctx.drawBoldText(title, 0.0, 0.0, height, Theme.Color.TEXT_MAIN)
  }
}
