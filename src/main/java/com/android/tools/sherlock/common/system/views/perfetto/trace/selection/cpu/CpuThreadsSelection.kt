package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.cpu

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import java.awt.Component

/** Threads picked on a CPU track, by [utids]: the thread of a scheduling slice or those of a utilisation bucket. */
class CpuThreadsSelection(val utids: Set<Long>) : Selection {
  override val kind: Selection.Kind
    get() = Selection.Kind.cpu

  override fun selectedIds(): Collection<Long> = utids

  override fun buildUi(state: PerfettoTraceState): Component = CpuThreadsSelectionView(state, this)

  companion object {
    /** The threads of a bucket's comma-separated utids, e.g. "12,40". */
    fun of(concatenatedIds: String) =
      CpuThreadsSelection(concatenatedIds.split(',').filter { it.isNotEmpty() }.mapTo(LinkedHashSet()) { it.toLong() })
  }
}
