package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

/** The args of one arg set: key to display value. */
class ArgSet(val values: Map<String, String>) {
  companion object {
    val EMPTY: ArgSet = ArgSet(emptyMap())
  }
}
