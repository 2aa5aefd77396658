package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices.SlicePanel

/**
 * Finds track panels in a [PanelGroup] tree by the perfetto track id of their slice track, and
 * their y in the group. Positions follow the preferred heights, so they hold before the next layout.
 */
object PanelSearchUtils {
  /** The groups holding a track, outermost first, and the track's row panel. */
  data class TrackPath(val groups: List<TrackUiFactory.Group>, val panel: Panel)

  /** A visible row: a track, a group's header or another panel, with its y and height. */
  data class Row(val panel: Panel, val y: Double, val height: Double)

  /**
   * The slice panel of [trackId]; with [updateState] the collapsed groups holding it are expanded,
   * which changes the layout.
   */
  fun findAndExpandTrack(group: PanelGroup, trackId: Long, updateState: Boolean): SlicePanel<*>? {
    val path = findTrackPath(group, trackId) ?: return null
    if (updateState) path.groups.filter { !it.expanded }.forEach { it.toggle() }
    return slicePanelOf(path.panel)
  }

  /** Null when the track is not in [group] or is hidden by the filter. */
  fun findTrackPath(group: PanelGroup, trackId: Long): TrackPath? =
    find(group, listOf()) { slicePanelOf(it)?.sliceTrack?.trackId == trackId }

  private fun find(group: PanelGroup, path: List<TrackUiFactory.Group>, match: (Panel) -> Boolean): TrackPath? {
    for (p in group.visiblePanels) {
      if (match(p)) return TrackPath(path, p)
      if (p is TrackUiFactory.Group) find(p.body, path + p, match)?.let { return it }
    }
    return null
  }

  /** The y of [panel] in [group], or null when it is not shown. */
  fun findPanelY(group: PanelGroup, panel: Panel): Double? = rows(group).firstOrNull { it.panel === panel }?.y

  /** The y of the track's row, or of the first collapsed group holding it. */
  fun findPanelYByTrackId(group: PanelGroup, trackId: Long): Double? {
    val path = findTrackPath(group, trackId) ?: return null
    return findPanelY(group, path.groups.firstOrNull { !it.expanded } ?: path.panel)
  }

  /** The shown rows of [group] top to bottom; a group gives its header row, then its children. */
  fun rows(group: PanelGroup): List<Row> = mutableListOf<Row>().also { collect(group, 0.0, it) }

  private fun collect(group: PanelGroup, top: Double, out: MutableList<Row>) {
    if (!group.expanded) return
    var y = top
    for (p in group.visiblePanels) {
      if (p is TrackUiFactory.Group) {
        out.add(Row(p, y, p.headerHeight))
        collect(p.body, y + p.headerHeight, out)
      } else {
        out.add(Row(p, y, p.preferredHeight))
      }
      y += p.preferredHeight
    }
  }

  fun rowAt(group: PanelGroup, y: Double): Row? = rows(group).firstOrNull { y >= it.y && y < it.y + it.height }

  /** The track element id of a track or group row. */
  fun idOf(panel: Panel): String? = (panel as? TrackUiFactory.Single)?.id ?: (panel as? TrackUiFactory.Group)?.id

  private fun slicePanelOf(panel: Panel): SlicePanel<*>? =
    (panel as? TrackUiFactory.Single)?.trackPanel as? SlicePanel<*> ?: (panel as? TrackUiFactory.Group)?.header as? SlicePanel<*>
}
