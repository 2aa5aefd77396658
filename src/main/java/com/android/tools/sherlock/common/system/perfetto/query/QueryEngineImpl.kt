package com.android.tools.sherlock.common.system.perfetto.query

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.ArgSet
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine.Result
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine.Row
import com.android.tools.sherlock.common.system.server.Client
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.gapid.proto.service.path.Path
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.stream.LongStream

/** Runs queries for [capture] through [client], the trace-processor server that loaded [traceFile]. */
class QueryEngineImpl(
  override val project: Project,
  private val client: Client,
  private val capture: Path.Capture,
  override val traceFile: VirtualFile,
) : QueryEngine {
  override fun query(sql: String, vararg params: Any?): ListenableFuture<Result> =
    MoreFutures.transform(client.query(capture, sql, params.toList())) { ResultImpl(it) }

  override fun queries(vararg sql: String): ListenableFuture<Result> =
    sql.fold(Futures.immediateFuture(Result.EMPTY)) { previous, statement ->
      MoreFutures.transformAsync(previous) { query(statement) }
    }

  override fun getTraceTimeBounds(): ListenableFuture<TimeSpan> =
    MoreFutures.transform(expectOneRow(query("SELECT start_ts, end_ts FROM trace_bounds"))) {
      TimeSpan(it.getLong(0), it.getLong(1))
    }

  override fun getArgs(argSetId: Long): ListenableFuture<ArgSet> =
    MoreFutures.transform(getAllArgs(LongStream.of(argSetId))) { it[argSetId] ?: ArgSet.EMPTY }

  override fun getAllArgs(ids: LongStream): ListenableFuture<Map<Long, ArgSet>> {
    val distinct = ids.distinct().toArray()
    if (distinct.isEmpty()) return Futures.immediateFuture(emptyMap())
    val placeholders = distinct.joinToString(", ") { "?" }
    val sql = "SELECT arg_set_id, key, display_value FROM args WHERE arg_set_id IN ($placeholders) ORDER BY arg_set_id, id"
    return MoreFutures.transform(query(sql, *distinct.toTypedArray())) { result ->
      val byId = LinkedHashMap<Long, MutableMap<String, String>>()
      result.forEachRow { _, row ->
        byId.getOrPut(row.getLong(0)) { LinkedHashMap() }[row.getString(1)] = row.getString(2)
      }
      byId.mapValues { ArgSet(it.value) }
    }
  }

  private class ResultImpl(private val result: Client.QueryResult) : Result {
    override val numRows: Int get() = result.rows.size
    override val columnNames: List<String> get() = result.columns

    override fun getRow(i: Int): Row = RowImpl(result.rows[i])
  }

  /** Cells are Long, Double, String or null, as the server typed them. */
  private class RowImpl(private val cells: List<Any?>) : Row {
    override fun isNull(col: Int): Boolean = cells[col] == null

    override fun getString(col: Int): String = cells[col]?.toString() ?: ""

    override fun getLong(col: Int, default: Long): Long = when (val v = cells[col]) {
      null -> default
      is Number -> v.toLong()
      else -> v.toString().toLong()
    }

    override fun getDouble(col: Int): Double = when (val v = cells[col]) {
      null -> 0.0
      is Number -> v.toDouble()
      else -> v.toString().toDouble()
    }
  }

  companion object {
    fun dropTable(name: String): String = "DROP TABLE IF EXISTS $name"

    fun dropView(name: String): String = "DROP VIEW IF EXISTS $name"

    /** A window table, positioned later with an UPDATE. */
    fun createWindow(name: String): String = "CREATE VIRTUAL TABLE $name USING window"

    /**
     * A span join of the two tables in [spec], e.g. "sched PARTITIONED cpu, win". A `LEFT` after
     * the first table ("sched PARTITIONED cpu LEFT, freq PARTITIONED cpu") makes it a left join,
     * which keeps the first table's spans that have no match.
     */
    fun createSpan(name: String, spec: String): String {
      val left = Regex("\\s+LEFT\\s*,")
      return if (left.containsMatchIn(spec)) {
        "CREATE VIRTUAL TABLE $name USING span_left_join(${spec.replaceFirst(left, ",")})"
      } else {
        "CREATE VIRTUAL TABLE $name USING span_join($spec)"
      }
    }

    fun createView(name: String, select: String): String = "CREATE VIEW $name AS $select"

    fun createTableAs(name: String, select: String): String = "CREATE TABLE $name AS $select"

    /** A virtual table of module [spec], e.g. `__intrinsic_slice_mipmap((SELECT ...))`. */
    fun createTable(name: String, spec: String): String = "CREATE VIRTUAL TABLE $name USING $spec"

    /** The only row of the result; fails unless there is exactly one. */
    fun expectOneRow(f: ListenableFuture<Result>): ListenableFuture<Row> = MoreFutures.transform(f) {
      check(it.numRows == 1) { "Expected one row, got ${it.numRows}" }
      it.getRow(0)
    }
  }
}
