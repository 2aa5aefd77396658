package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

/** A panel that the filter bar checks against its query. */
interface FilterablePanel {
  fun include(query: String): Boolean
}
