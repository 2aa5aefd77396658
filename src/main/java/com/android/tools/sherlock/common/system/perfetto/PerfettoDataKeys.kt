/*
 * Declares the typed keys under which the trace component offers its metadata and query engine to
 * toolbars and actions.
 */
package com.android.tools.sherlock.common.system.perfetto

import com.android.tools.sherlock.common.system.perfetto.models.TraceMetadata
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.intellij.openapi.actionSystem.DataKey

/** Data the trace component serves to toolbars and actions. */
object PerfettoDataKeys {
  /**
   * A lookup with this key yields a TraceMetadata; QUERY_ENGINE yields a QueryEngine.
   */
  val TRACE_METADATA: DataKey<TraceMetadata> = DataKey.create("sherlock.perfetto.traceMetadata")
  val QUERY_ENGINE: DataKey<QueryEngine> = DataKey.create("sherlock.perfetto.queryEngine")
}
