/*
 * Perfetto view options: by default pinned tracks are shown and no preset filter is set.
 */
package com.android.tools.sherlock.common.system.views.perfetto

data class PerfettoViewConfig(
  val showPinnedTracks: Boolean = true,
  val presetFilter: String? = null,
)
