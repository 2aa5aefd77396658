package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory

/**
 * Panels stacked top to bottom. A collapsed group ([expanded] false) and panels hidden by the
 * filter take no space. The parent may set [height] to the visible height after [layout].
 */
class PanelGroup : Panel() {
  private val panels = mutableListOf<Panel>()
  private val hidden = HashSet<Panel>()
  /** The shown panels and their y, as of the last [layout]. */
  private var laidOut = listOf<Pair<Panel, Double>>()

  var expanded = true

  val count: Int
    get() = panels.size

  /** The panels the filter leaves shown. */
  val visiblePanels: List<Panel>
    get() = panels.filter { it !in hidden }

  fun getPanelAt(i: Int): Panel = panels[i]

  fun add(p: Panel) {
    panels.add(p)
  }

  fun remove(p: Panel) {
    panels.remove(p)
    hidden.remove(p)
  }

  fun clear() {
    panels.clear()
    hidden.clear()
    laidOut = listOf()
  }

  override val preferredHeight: Double
    get() = if (expanded) visiblePanels.sumOf { it.preferredHeight } else 0.0

  override fun layout(width: Double) {
    this.width = width
    var y = 0.0
    laidOut = if (!expanded) listOf() else visiblePanels.map { p ->
      p.layout(width)
      (p to y).also { y += p.height }
    }
    height = y
  }

  override fun render(ctx: RenderContext, repainter: Repainter) {
    val clip = ctx.getClip()?.bounds2D
    for ((p, y) in laidOut) {
      if (clip != null && (y > clip.maxY || y + p.height < clip.minY)) continue
      ctx.withTranslation(0.0, y) { p.render(ctx, repainter) }
    }
  }

  override fun onMouseMove(repainter: Repainter, x: Double, y: Double, mods: Int): Hover =
    at(y)?.let { (p, top) -> p.onMouseMove(repainter, x, y - top, mods) } ?: Hover.NONE

  private fun at(y: Double): Pair<Panel, Double>? = laidOut.firstOrNull { (p, top) -> y >= top && y < top + p.height }

  /**
   * Applies [f] to every panel, top-down: [Panel.FilterValue.Include] shows the panel with all it
   * holds; the Descend values filter a group's children and show the group when one of them is
   * shown, while a panel without children is excluded or included as the value says.
   * Returns whether any panel is shown.
   */
  fun updateFilter(f: (Panel) -> FilterValue): Boolean {
    hidden.clear()
    for (p in panels) {
      val children = (p as? TrackUiFactory.Group)?.body
      val shown = when (f(p)) {
        FilterValue.Include -> true.also { children?.showAll() }
        FilterValue.DescendOrExclude -> children?.updateFilter(f) ?: false
        FilterValue.DescendOrInclude -> children?.updateFilter(f) ?: true
      }
      if (!shown) hidden.add(p)
    }
    return hidden.size < panels.size
  }

  private fun showAll() {
    hidden.clear()
    panels.forEach { (it as? TrackUiFactory.Group)?.body?.showAll() }
  }
}
