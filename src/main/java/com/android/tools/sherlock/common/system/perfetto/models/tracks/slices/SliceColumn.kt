package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

/** A column of a slice table: its SQL name and its index in a row selected from all columns. */
interface SliceColumn {
  val colName: String
  val columnIndex: Int
}
