package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.slices

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceTrack

object SliceSelectionUtils {
  /**
   * Selects slice [sliceId] of [track]: reads the whole slice (with its args and flows) and makes it
   * the selection on the UI thread. [selectionType] and [depth] (the track's selection kind and the
   * clicked row) are not needed for that: the slice read carries its own kind and depth.
   */
  @Suppress("UNUSED_PARAMETER")
  fun onSliceClick(sliceId: Long, selectionType: Selection.Kind, track: SliceTrack<*>, state: PerfettoTraceState, depth: Int) {
    state.thenOnUiThread(track.getSlice(sliceId)) { state.setSelection(it) }
  }
}
