package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.state.PinnedPanelsState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackConfig
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.CopyablePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FilterablePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.PanelGroup
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TimelinePanel.Companion.LABEL_WIDTH
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TitlePanel

/**
 * Makes the row panel of a track element: a [Single] track or a [Group]. Rows have a label strip
 * (indentation, fold icon, name, pin icon) of [LABEL_WIDTH] left of their content.
 */
abstract class TrackUiFactory {
  abstract fun createUi(state: PerfettoTraceState, pinned: PinnedPanelsState?, element: TrackConfig.Element): CopyablePanel

  /** Pinned by default, as [TrackConfig.Element.pin]. */
  open val pin: Boolean
    get() = false

  companion object {
    /** A track showing the panel [create] makes; only a [filterable] one is matched by the filter. */
    fun single(create: (PerfettoTraceState) -> TrackPanel<*>, filterable: Boolean, truncate: RenderContext.Truncate, pin: Boolean = false): TrackUiFactory {
      val pinByDefault = pin
      return object : TrackUiFactory() {
        override val pin = pinByDefault

        override fun createUi(state: PerfettoTraceState, pinned: PinnedPanelsState?, element: TrackConfig.Element) =
          Single(state, pinned, element.id, element.name, create(state), filterable, truncate, 0, false)
      }
    }

    /** A group whose header is the panel [create] makes from the state, element id and name. */
    fun group(create: (PerfettoTraceState, String, String) -> Panel, expanded: Boolean): TrackUiFactory =
      object : TrackUiFactory() {
        override fun createUi(state: PerfettoTraceState, pinned: PinnedPanelsState?, element: TrackConfig.Element): CopyablePanel {
          val body = PanelGroup().apply {
            this.expanded = expanded
            element.children.forEach { add(it.createUi(state, pinned)) }
          }
          return Group(state, pinned, element.id, element.name, create(state, element.id, element.name), body, 0)
        }
      }

    fun group(create: () -> Panel, expanded: Boolean): TrackUiFactory = group({ _, _, _ -> create() }, expanded)
  }

  /** One track: the label strip, [trackPanel] right of it; [depth] sets the indentation. */
  class Single internal constructor(
    private val state: PerfettoTraceState, private val pinned: PinnedPanelsState?, val id: String, val name: String,
    val trackPanel: TrackPanel<*>, private val filterable: Boolean, private val truncate: RenderContext.Truncate,
    internal var depth: Int, private val separator: Boolean,
  ) : CopyablePanel(), FilterablePanel {
    override val preferredHeight: Double
      get() = trackPanel.preferredHeight

    override fun layout(width: Double) {
      super.layout(width)
      trackPanel.layout(width - LABEL_WIDTH)
    }

    override fun render(ctx: RenderContext, repainter: Repainter) {
      TrackLabel.draw(ctx, depth, height, name, truncate, null, pinned, id)
      ctx.withTranslation(LABEL_WIDTH, 0.0) {
        ctx.withClip(0.0, 0.0, trackPanel.width, height) { trackPanel.render(ctx, repainter) }
      }
      if (separator) ctx.drawLine(0.0, height - 1, width, height - 1, Theme.Color.PANEL_BORDER)
    }

    override fun onMouseMove(repainter: Repainter, x: Double, y: Double, mods: Int): Hover =
      if (x >= LABEL_WIDTH) trackPanel.onMouseMove(repainter, x - LABEL_WIDTH, y, mods) else TrackLabel.pinHover(pinned, id, x, y) ?: Hover.NONE

    override fun include(query: String): Boolean =
      !filterable || ((trackPanel as? FilterablePanel)?.include(query) ?: name.contains(query, ignoreCase = true))

    /** A copy at [depth] with a separator line below it (pinned tracks). */
    fun copyWithSeparator(depth: Int) = Single(state, pinned, id, name, trackPanel, filterable, truncate, depth, true)

    override fun copy(depth: Int) = Single(state, pinned, id, name, trackPanel, filterable, truncate, depth, separator)
  }

  /**
   * A [header] row over the [body] rows, shown while expanded. A [TitlePanel] header spans the row
   * after the fold icon, others sit right of the label strip. A click on the strip (or title) folds.
   */
  class Group internal constructor(
    private val state: PerfettoTraceState, private val pinned: PinnedPanelsState?, val id: String, val name: String,
    val header: Panel, val body: PanelGroup, depth: Int,
  ) : CopyablePanel(), FilterablePanel {
    internal var depth: Int = depth
      set(value) {
        field = value
        body.forEachPanel {
          if (it is Single) it.depth = value + 1
          if (it is Group) it.depth = value + 1
        }
      }

    init {
      this.depth = depth
      state.registerGroup(body)
    }

    var expanded: Boolean
      get() = body.expanded
      set(value) {
        body.expanded = value
      }

    val headerHeight: Double
      get() = header.preferredHeight

    private val headerX: Double
      get() = if (header is TitlePanel) depth * TrackLabel.INDENT + TrackLabel.FOLD_WIDTH else LABEL_WIDTH

    override val preferredHeight: Double
      get() = headerHeight + body.preferredHeight

    override fun layout(width: Double) {
      this.width = width
      header.layout(width - headerX)
      body.layout(width)
      height = preferredHeight
    }

    override fun render(ctx: RenderContext, repainter: Repainter) {
      val fold = if (expanded) Theme.Icon.ARROW_DOWN else Theme.Icon.ARROW_RIGHT
      TrackLabel.draw(ctx, depth, headerHeight, name.takeIf { header !is TitlePanel }, RenderContext.Truncate.RIGHT, fold, pinned, id)
      ctx.withTranslation(headerX, 0.0) {
        ctx.withClip(0.0, 0.0, header.width, headerHeight) { header.render(ctx, repainter) }
      }
      ctx.withTranslation(0.0, headerHeight) { body.render(ctx, repainter) }
    }

    override fun onMouseMove(repainter: Repainter, x: Double, y: Double, mods: Int): Hover = when {
      y >= headerHeight -> body.onMouseMove(repainter, x, y - headerHeight, mods)
      x >= LABEL_WIDTH && header !is TitlePanel -> header.onMouseMove(repainter, x - LABEL_WIDTH, y, mods)
      else -> TrackLabel.pinHover(pinned, id, x, y) ?: TrackLabel.clickHover(::toggle)
    }

    /** Folds or unfolds the group and notifies the layout change. */
    fun toggle() {
      expanded = !expanded
      state.notifyLayoutChanged()
    }

    override fun include(query: String): Boolean =
      name.contains(query, ignoreCase = true) || (header as? FilterablePanel)?.include(query) == true

    override fun copy(depth: Int): Group {
      val copies = PanelGroup().apply {
        expanded = body.expanded
        body.forEachPanel { add((it as? CopyablePanel)?.copy(depth + 1) ?: it) }
      }
      return Group(state, pinned, id, name, header, copies, depth)
    }
  }
}

private fun PanelGroup.forEachPanel(fn: (Panel) -> Unit) {
  for (i in 0 until count) fn(getPanelAt(i))
}
