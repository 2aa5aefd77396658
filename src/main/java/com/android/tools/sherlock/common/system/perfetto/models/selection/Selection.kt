package com.android.tools.sherlock.common.system.perfetto.models.selection

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import java.awt.Component

/** Something the user selected in the trace: slices, threads of a CPU bucket, frame events. */
interface Selection {
  val kind: Kind

  fun selectedIds(): Collection<Long>

  /** The content of the selection panel for this selection, or null when there is none. */
  fun buildUi(state: PerfettoTraceState): Component?

  @Suppress("EnumEntryName")
  enum class Kind { slice, cpu, frame }

  /** The current selections, in the order they were made. */
  class Selections(val selections: List<Selection>) {
    val count: Int
      get() = selections.size

    fun firstSelection(): Selection? = selections.firstOrNull()
  }
}
