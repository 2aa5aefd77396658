package com.android.tools.sherlock.common.system.views.perfetto

import androidx.compose.runtime.internal.StabilityInferred

/**
 * By default, pinned tracks are shown and no preset filter is set.
 */
@StabilityInferred(parameters = 1)
data class PerfettoViewConfig(
  val showPinnedTracks: Boolean = true,
  val presetFilter: String? = null,
)
