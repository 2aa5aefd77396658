package com.android.tools.sherlock.common.system.perfetto.models

import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine

/** The trace's metadata: [entries] are (name, value text) in query order. */
class TraceMetadata(val entries: List<Pair<String, String>>) {
  /** The value of `trace_uuid`, or "" when the trace has none. */
  val traceUuid: String = entries.firstOrNull { it.first == "trace_uuid" }?.second ?: ""

  companion object {
    /** From a result of (name, value) rows. */
    fun create(result: QueryEngine.Result): TraceMetadata =
      TraceMetadata(List(result.numRows) { result.getRow(it).let { row -> row.getString(0) to row.getString(1) } })
  }
}
