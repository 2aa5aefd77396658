package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.slices.SlicesSelectionView
import java.awt.Component

/**
 * A selection of slices under [title]. The per-slice lists share one index: entry i of each describes
 * the i-th slice. Rows are read by [StandardSliceColumns] index, so they must lead the selected columns.
 */
open class Slices private constructor(val title: String) : Selection {
  val ids = mutableListOf<Long>()
  val startsNs = mutableListOf<Long>()
  val durationsNs = mutableListOf<Long>()
  val categories = mutableListOf<String?>()
  val names = mutableListOf<String?>()
  val depths = mutableListOf<Int>()
  val stackIds = mutableListOf<Long>()
  val parentIds = mutableListOf<Long>()
  val argsets = mutableListOf<ArgSet>()
  /** Flows per slice; [SliceFlows.EMPTY] where they were not loaded. */
  val flows = mutableListOf<SliceFlows>()
  /** The ids, for lookups. */
  val sliceKeys = mutableSetOf<Long>()

  val count: Int
    get() = ids.size

  override val kind: Selection.Kind
    get() = Selection.Kind.slice

  /** One slice, with its args and flows. */
  constructor(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows, title: String) : this(title) {
    addRow(row, args, flows)
  }

  /** One slice per row, in row order, without args or flows. */
  constructor(result: QueryEngine.Result, title: String) : this(title) {
    result.forEachRow { _, row -> addRow(row, ArgSet.EMPTY, null) }
  }

  private fun addRow(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows?) {
    fun long(c: StandardSliceColumns) = row.getLong(c.columnIndex)
    fun string(c: StandardSliceColumns) = row.getString(c.columnIndex)
    add(
      long(StandardSliceColumns.ID), long(StandardSliceColumns.TS), long(StandardSliceColumns.DUR),
      string(StandardSliceColumns.CATEGORY), string(StandardSliceColumns.NAME),
      row.getInt(StandardSliceColumns.DEPTH.columnIndex), long(StandardSliceColumns.STACK_ID),
      row.getLong(StandardSliceColumns.PARENT_ID.columnIndex, -1), args, flows,
    )
  }

  fun add(
    id: Long,
    startNs: Long,
    durationNs: Long,
    category: String?,
    name: String?,
    depth: Int,
    stackId: Long,
    parentId: Long,
    argset: ArgSet,
    flows: SliceFlows?,
  ) {
    ids += id
    startsNs += startNs
    durationsNs += durationNs
    categories += category
    names += name
    depths += depth
    stackIds += stackId
    parentIds += parentId
    argsets += argset
    this.flows += flows ?: SliceFlows.EMPTY
    sliceKeys += id
  }

  override fun selectedIds(): Collection<Long> = ids

  override fun buildUi(state: PerfettoTraceState): Component? =
    if (count > 0) SlicesSelectionView(state, this) else null

  /** Adds the slices of [other] that are not here yet and returns this. */
  open fun combine(other: Slices): Slices {
    for (i in 0 until other.count) {
      if (!sliceKeys.contains(other.ids[i])) {
        add(
          other.ids[i], other.startsNs[i], other.durationsNs[i], other.categories[i], other.names[i],
          other.depths[i], other.stackIds[i], other.parentIds[i], other.argsets[i], other.flows[i],
        )
      }
    }
    return this
  }

  /** The columns of table `slice` every slice query selects first, in this order (columnIndex = ordinal). */
  enum class StandardSliceColumns(override val colName: String) : SliceColumn {
    ID("id"),
    TS("ts"),
    DUR("dur"),
    CATEGORY("category"),
    NAME("name"),
    DEPTH("depth"),
    STACK_ID("stack_id"),
    PARENT_ID("parent_id"),
    ARG_SET_ID("arg_set_id");

    override val columnIndex: Int
      get() = ordinal
  }
}
