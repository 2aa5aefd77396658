/*
 * Builds a table with one row per selected utid, in the selection set's order. It looks up the
 * thread and then that thread's process. A missing thread or process leaves those cells empty, but
 * the utid cell is always filled.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.cpu

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable

/** Lists the selected threads with their processes. */
class CpuThreadsSelectionView(state: PerfettoTraceState, selection: CpuThreadsSelection) : JPanel(BorderLayout()) {
  init {
    val rows = selection.utids.map { utid ->
      val thread = state.data.threads[utid]
      val process = thread?.let { state.data.processes[it.upid] }
      arrayOf<Any>(thread?.name ?: "", thread?.tid ?: "", process?.name ?: "", process?.pid ?: "", utid)
    }
    val table = JTable(rows.toTypedArray(), arrayOf<Any>("Thread", "tid", "Process", "pid", "utid"))
    // A null default editor for Any makes every cell read-only.
    table.setDefaultEditor(Any::class.java, null)
    add(JScrollPane(table), BorderLayout.CENTER)
  }
}
