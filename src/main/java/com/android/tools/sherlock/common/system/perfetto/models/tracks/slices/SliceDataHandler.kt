package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track.DataRequest
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.Slices.StandardSliceColumns
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine.Row
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngineImpl
import com.android.tools.sherlock.common.system.perfetto.query.SqlDataHandler
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.enums.EnumEntries

/**
 * Base class for data handling in slice-based tracks.
 *
 * @param D type of the result data to be returned
 * @param qe query engine for executing Perfetto SQL queries
 * @param id instance identifier for this handler
 */
abstract class SliceDataHandler<D : SliceDataHandler.Data>(
  private val qe: QueryEngine,
  private val id: String,
) : SqlDataHandler<D> {
  companion object {
    protected const val SLICE_TABLE_NAME: String = "slice"
    val BASE_COLUMNS: EnumEntries<StandardSliceColumns> = StandardSliceColumns.entries

    /**
     * Quantized columns for mipmap queries. Standard columns (id, ts, dur, depth) are always
     * included in the mipmap view and also selected from source for simplicity.
     */
    private enum class QuantizedColumns(
      override val colName: String,
      override val columnIndex: Int,
    ) : SliceColumn {
      /**
       * Floors ts to a multiple of the resolution. For example, ts 123 at resolution 10 gives 120.
       */
      QUANTIZED_START("tsQ", 0) {
        override fun sqlDef(tableAlias: String, resolution: Long): String =
          "($tableAlias.ts / $resolution) * $resolution"
      },
      /**
       * Rounds dur up to a multiple of the resolution, so a nonzero duration never quantizes to
       * zero. At resolution 10, dur 1 gives 10, dur 10 stays 10, dur 11 gives 20, and dur 0 stays
       * 0.
       */
      QUANTIZED_DUR("durQ", 1) {
        override fun sqlDef(tableAlias: String, resolution: Long): String =
          "(($tableAlias.dur + $resolution - 1) / $resolution) * $resolution"
      },
      /**
       * Passed through unscaled. It is a count from the mipmap, not a time.
       */
      QUANTIZED_COUNT("count", 2) {
        override fun sqlDef(tableAlias: String, resolution: Long): String = "$tableAlias.count"
      };

      abstract fun sqlDef(tableAlias: String, resolution: Long): String

      companion object {
        /**
         * Offset of the first visualization column in the unified query. With three quantized
         * columns, visualization index 0 becomes column 3.
         */
        val COUNT: Int = entries.size
      }
    }
  }

  private val isInitialized = AtomicBoolean(false)

  /** Table name for the materialized slice data. */
  private val materializedTable = tableName("materialized_slices")

  /** Table name for the mipmap view. */
  private val mipmapTable = tableName("mipmap_slices")

  /**
   * Column indices for the unified mipmap query. Quantized columns come first (0-2), followed by
   * visualization columns at indices 3+.
   */
  private val colArgSetId by lazy { unifiedQueryColumnIndex(StandardSliceColumns.ARG_SET_ID) }

  /**
   * These are lazy because visualizationColumns is declared further down and is not yet assigned
   * while these initializers would run. Eager evaluation would read it before construction
   * finishes.
   */
  private val colId by lazy { unifiedQueryColumnIndex(StandardSliceColumns.ID) }

  private val colCategory by lazy { unifiedQueryColumnIndex(StandardSliceColumns.CATEGORY) }

  private val colName by lazy { unifiedQueryColumnIndex(StandardSliceColumns.NAME) }

  private val colDepth by lazy { unifiedQueryColumnIndex(StandardSliceColumns.DEPTH) }

  private val colDur by lazy { unifiedQueryColumnIndex(StandardSliceColumns.DUR) }

  private val colQuantizedStart = QuantizedColumns.QUANTIZED_START.columnIndex

  private val colQuantizedDur = QuantizedColumns.QUANTIZED_DUR.columnIndex

  private val colQuantizedCount = QuantizedColumns.QUANTIZED_COUNT.columnIndex

  /**
   * All columns needed for the materialized table. Always includes standard slice columns, plus any
   * additional columns from subclasses.
   */
  protected val allColumns: List<SliceColumn> = BASE_COLUMNS + getExtraDataColumns()

  /**
   * Columns for the visualization view. Includes all base columns plus visualization-specific
   * columns.
   */
  protected val visualizationColumns: List<SliceColumn> = BASE_COLUMNS + getVisualizationExtraColumns()

  /**
   * Transforms a standard column into a Perfetto SQL expression for selection, aliased to the
   * column name for proper column mapping. New handlers should override this method to provide
   * custom conversions. For example, to convert a BOOL column to an integer for UI compatibility:
   * ```kotlin
   * override fun getColumnDefinition(column: SliceColumn): String {
   *   return when (column) {
   *     MY_BOOL_COL -> "CAST(${MY_BOOL_COL.colName} AS INT)"
   *     else -> super.getColumnDefinition(column)
   *   }
   * }
   * ```
   */
  protected open fun getColumnDefinition(column: SliceColumn): String = column.colName

  /**
   * Returns the SQL clause to query the source slice data for materialization. Subclasses must
   * override this to specify their table(s) and any filtering conditions. Can be a simple table
   * name like "my_table" or a complex query with WHERE clauses like "my_table WHERE condition".
   */
  protected abstract fun getSourceTableClause(): String

  /** Returns additional columns needed by this handler beyond the standard slice columns. */
  open fun getExtraDataColumns(): List<SliceColumn> = emptyList()

  /**
   * Returns additional columns for the visualization view. Defaults to the same columns as
   * [getExtraDataColumns].
   */
  open fun getVisualizationExtraColumns(): List<SliceColumn> = getExtraDataColumns()

  /**
   * Creates a handler-specific data container for the query results. Implementations should create
   * and return their own Data subclass sized appropriately.
   */
  protected abstract fun createData(request: DataRequest, rows: Int): D

  /**
   * Populates handler-specific fields from a query row. Default implementation does nothing.
   * Override to extract additional data from the row into the result.
   */
  protected open fun populateExtraData(data: D, row: Row, index: Int) {}

  /** Create a new table name specific to this handler. */
  protected fun tableName(prefix: String): String = tableName(prefix, id)

  /** Builds SQL query that materializes all slice data from the source table. */
  private fun getMaterializedTableSql(): String {
    val selectList =
      allColumns.joinToString(",\n  ") { col ->
        val def = getColumnDefinition(col)
        // An alias is added only when the definition differs from the name. Either way, the
        // materialized table's columns are named exactly colName, which later queries select by.
        if (def == col.colName) col.colName else "$def AS ${col.colName}"
      }
    return "SELECT $selectList FROM ${getSourceTableClause()}"
  }

  /** Builds SQL query that creates a mipmap view over the materialized data. */
  private fun getMipmapSql(): String =
    """
        __intrinsic_slice_mipmap((
            SELECT
                id,
                ts,
                iif(dur = -1, trace_end() - ts, dur) AS dur,
                depth
            FROM $materializedTable
        ))
    """
      .trimIndent()

  override fun initialize(): ListenableFuture<QueryEngine.Result> {
    // The flag is set before the queries run and is never cleared. Any later call returns an empty
    // result at once, even while the first call's queries are still running.
    if (!isInitialized.compareAndSet(false, true)) {
      return Futures.immediateFuture(QueryEngine.Result.EMPTY)
    }

    // Both tables are dropped before either is recreated. The mipmap view reads materializedTable,
    // so materializedTable must be created first.
    return qe.queries(
      QueryEngineImpl.dropTable(materializedTable),
      QueryEngineImpl.dropTable(mipmapTable),
      QueryEngineImpl.createTableAs(materializedTable, getMaterializedTableSql()),
      QueryEngineImpl.createTable(mipmapTable, getMipmapSql()),
    )
  }

  override fun computeData(request: DataRequest): ListenableFuture<D> {
    return MoreFutures.transformAsync(qe.query(slicesSql(request))) { res ->
      MoreFutures.transform(
        qe.getAllArgs(res.stream().mapToLong { it.getLong(colArgSetId) })
      ) { args ->
        val result = createData(request, res.numRows)

        res.forEachRow { i, row ->
          val argSet = args.getOrDefault(row.getLong(colArgSetId), ArgSet.EMPTY)
          populateBaseData(result, row, i, argSet)
          populateExtraData(result, row, i)
        }

        result
      }
    }
  }

  /** Populates the base (slice-class) fields of the result from a query row. */
  private fun populateBaseData(result: D, row: Row, index: Int, argSet: ArgSet) {
    val startNs = row.getLong(colQuantizedStart)
    // The end is built from the quantized start and duration, so both bounds are resolution
    // multiples. At resolution 10, ts 123 and dur 5 give start 120 and end 130.
    val endNs = startNs + row.getLong(colQuantizedDur)
    result.starts[index] = startNs
    result.ends[index] = endNs
    result.counts[index] = row.getLong(colQuantizedCount)
    result.ids[index] = row.getLong(colId)
    result.categories[index] = row.getString(colCategory)
    result.titles[index] = row.getString(colName)
    result.depths[index] = row.getInt(colDepth)
    // The unquantized duration is kept because the quantized one may be rounded up.
    result.originalDurs[index] = row.getLong(colDur)
    result.args[index] = argSet
  }

  /**
   * Creates a SQL query to fetch quantized slice data for a given time range and sampling
   * interval. Returns quantized bounds and visualization-specific fields.
   */
  private fun slicesSql(request: DataRequest): String {
    val range = request.range
    val pixel = request.samplingIntervalNs
    val quantizedColumns =
      QuantizedColumns.entries.joinToString(",\n") { "${it.sqlDef("z", pixel)} AS ${it.colName}" }
    val sourceColumns = visualizationColumns.joinToString(", ") { "s.$it" }

    // USING (id) pairs each mipmap row with its source row, so every result row carries both
    // quantized bounds and original fields.
    return """
        SELECT
            $quantizedColumns,
            $sourceColumns
        FROM $mipmapTable(${range.startNs}, ${range.endNs}, $pixel) z
        CROSS JOIN $materializedTable s USING (id)
    """
      .trimIndent()
  }

  /**
   * Returns the column index for a standard slice column in the unified mipmap query results.
   * Quantized columns are at indices 0-2, visualization columns start at index 3.
   */
  protected fun unifiedQueryColumnIndex(column: SliceColumn): Int {
    // The unified query lists every QuantizedColumns entry first, then visualizationColumns in
    // order. This offset must match the SELECT order in slicesSql.
    return QuantizedColumns.COUNT + visualizationQueryColumnIndex(column)
  }

  /**
   * Returns the column index for a visualization column in query results.
   */
  protected fun visualizationQueryColumnIndex(column: SliceColumn): Int {
    val index = visualizationColumns.indexOf(column)
    // This throws IllegalArgumentException. Through the lazy column indices, it surfaces on first
    // use inside computeData.
    require(index != -1) { "Column '${column.colName}' not found in visualizationColumns" }
    return index
  }

  /**
   * Fetches the full [Slices] object for a specific slice by id. The slice data contains all the
   * data necessary to render the slice details in the UI, including flows and args.
   */
  fun getSlice(id: Long): ListenableFuture<Slices> {
    // expectOneRow means an id with no row does not yield a Slices.
    return MoreFutures.transformAsync(QueryEngineImpl.expectOneRow(qe.query(sliceSql(id)))) { row ->
      MoreFutures.transformAsync(getArgs(row)) { args ->
        MoreFutures.transform(getFlows(id)) { flows -> buildSlices(row, args, flows) }
      }
    }
  }

  /**
   * Returns the [Slices] object that overlaps a given range and depth. If the range contains only
   * one slice, the future returns a single-entry [Slices] object mimicking
   * [getSlice]. Otherwise, the returned object is built from all matching rows.
   */
  fun getSlices(range: TimeSpan, minDepth: Int, maxDepth: Int): ListenableFuture<Slices> {
    return MoreFutures.transformAsync(qe.query(sliceRangeSql(range, minDepth, maxDepth))) { result
      ->
      if (result.numRows == 1) {
        val row = result.getRow(0)
        MoreFutures.transformAsync(getArgs(row)) { args ->
          MoreFutures.transform(getFlows(row.getLong(0))) { flows -> buildSlices(row, args, flows) }
        }
      } else {
        Futures.immediateFuture(buildSlices(result))
      }
    }
  }

  /** Returns the [ArgSet] associated with a slice row. */
  private fun getArgs(row: Row): ListenableFuture<ArgSet> {
    // The standard column index is used against a row selected from allColumns. It holds only
    // while BASE_COLUMNS lead allColumns in entry order.
    return qe.getArgs(row.getLong(StandardSliceColumns.ARG_SET_ID.columnIndex))
  }

  /** Returns the flows associated with a slice by its id. */
  private fun getFlows(sliceId: Long): ListenableFuture<SliceFlows> {
    return MoreFutures.transform(qe.query(SliceFlows.flowsSql(sliceId))) { SliceFlows.of(it, sliceId) }
  }

  /** Builds SQL query to fetch all columns for a specific slice by id. */
  open fun sliceSql(id: Long): String =
    """
    SELECT ${allColumns.joinToString(", ") { "s.$it" }}
    FROM $materializedTable s
    WHERE s.id = $id
    """
      .trimIndent()

  /** Builds SQL query to fetch slices overlapping a time range and depth range. */
  open fun sliceRangeSql(range: TimeSpan, minDepth: Int, maxDepth: Int): String =
    """
    SELECT ${allColumns.joinToString(", ") { "s.$it" }}
    FROM $materializedTable s
    WHERE s.ts < ${range.endNs} AND iif(s.dur = -1, trace_end(), s.ts + s.dur) >= ${range.startNs}
    AND s.depth >= $minDepth AND s.depth <= $maxDepth
    """
      .trimIndent()

  /** Returns the column index for a slice column in the selection query result. */
  protected fun selectionQueryColumnIndex(column: SliceColumn): Int {
    // Indices refer to the order of allColumns, which sliceSql and sliceRangeSql select, not to
    // the unified mipmap query.
    val index = allColumns.indexOf(column)
    require(index != -1) { "Column '${column.colName}' not found in allColumns" }
    return index
  }

  /** Builds the [Slices] object that overlaps the range and depth. */
  protected abstract fun buildSlices(result: QueryEngine.Result): Slices

  /** Builds the selected [Slices] object that the viewer's side bar acts upon. */
  protected abstract fun buildSlices(row: Row, args: ArgSet, flows: SliceFlows): Slices

  /** Slice data specific to the timeline block slice rendering. */
  open class Data(request: DataRequest, rows: Int) : Track.Data(request) {
    var ids = LongArray(rows)
    var starts = LongArray(rows)
    var ends = LongArray(rows)
    var counts = LongArray(rows)
    var depths = IntArray(rows)
    /**
     * These defaults stand for any index that computeData never populates.
     */
    var titles = Array(rows) { "" }
    var categories = Array(rows) { "" }
    var originalDurs = LongArray(rows)
    var args = Array(rows) { ArgSet.EMPTY }

    /**
     * args is left out of equality, so two results differing only in arg sets compare equal.
     * hashCode leaves it out too, keeping the two consistent.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      other as Data
      if (request != other.request) return false
      if (!ids.contentEquals(other.ids)) return false
      if (!starts.contentEquals(other.starts)) return false
      if (!ends.contentEquals(other.ends)) return false
      if (!counts.contentEquals(other.counts)) return false
      if (!depths.contentEquals(other.depths)) return false
      if (!titles.contentEquals(other.titles)) return false
      if (!categories.contentEquals(other.categories)) return false
      if (!originalDurs.contentEquals(other.originalDurs)) return false
      return true
    }

    override fun hashCode(): Int {
      var result = request.hashCode()
      result = 31 * result + ids.contentHashCode()
      result = 31 * result + starts.contentHashCode()
      result = 31 * result + ends.contentHashCode()
      result = 31 * result + counts.contentHashCode()
      result = 31 * result + depths.contentHashCode()
      result = 31 * result + titles.contentHashCode()
      result = 31 * result + categories.contentHashCode()
      result = 31 * result + originalDurs.contentHashCode()
      return result
    }
  }
}
