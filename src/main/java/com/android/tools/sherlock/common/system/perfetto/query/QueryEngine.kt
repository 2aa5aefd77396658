package com.android.tools.sherlock.common.system.perfetto.query

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.ArgSet
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.stream.IntStream
import java.util.stream.LongStream
import java.util.stream.Stream

/** Runs Perfetto SQL against one loaded trace. A failing statement fails its future. */
interface QueryEngine {
  /** The project the trace is open in. */
  val project: Project

  /** The trace file the queries read. */
  val traceFile: VirtualFile

  /** Runs [sql] with [params] bound to its `?` placeholders, in order. */
  fun query(sql: String, vararg params: Any?): ListenableFuture<Result>

  /** Runs the statements one after another and returns the last one's result. */
  fun queries(vararg sql: String): ListenableFuture<Result>

  fun getTraceTimeBounds(): ListenableFuture<TimeSpan>

  fun getArgs(argSetId: Long): ListenableFuture<ArgSet>

  /** The arg sets of [ids]; ids without args are left out. */
  fun getAllArgs(ids: LongStream): ListenableFuture<Map<Long, ArgSet>>

  interface Result {
    val numRows: Int
    val columnNames: List<String>

    fun getRow(i: Int): Row

    fun forEachRow(fn: (Int, Row) -> Unit) {
      for (i in 0 until numRows) fn(i, getRow(i))
    }

    fun stream(): Stream<Row> = IntStream.range(0, numRows).mapToObj { getRow(it) }

    companion object {
      val EMPTY: Result = object : Result {
        override val numRows = 0
        override val columnNames = emptyList<String>()
        override fun getRow(i: Int): Row = throw IndexOutOfBoundsException("Row $i of an empty result")
      }
    }
  }

  /** One result row; columns are 0-based. */
  interface Row {
    fun isNull(col: Int): Boolean

    /** The value as text; NULL gives "". */
    fun getString(col: Int): String

    /** NULL gives 0. */
    fun getLong(col: Int): Long = getLong(col, 0)

    /** NULL gives [default]. */
    fun getLong(col: Int, default: Long): Long

    fun getInt(col: Int): Int = getLong(col).toInt()

    /** NULL gives 0.0. */
    fun getDouble(col: Int): Double
  }
}
