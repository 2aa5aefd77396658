package com.android.tools.sherlock.common.system.perfetto.models.tracks.async

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.ArgSet
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceColumn
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceFlows
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.Slices
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine

/** The slices of the async track [info], with the frame-timeline jank of each (see Theme.Async). */
class AsyncSliceDataHandler(qe: QueryEngine, private val info: AsyncInfo) :
  SliceDataHandler<AsyncSliceDataHandler.Data>(qe, "async_${info.trackId}") {

  /**
   * @property jankTags the frame-timeline jank tag of each slice, e.g. "Self Jank" (null if none).
   * @property jankSeverities the jank severity type of each slice, e.g. "Partial" (null if none).
   */
  class Data(request: Track.DataRequest, rows: Int) : SliceDataHandler.Data(request, rows) {
    var jankTags = arrayOfNulls<String>(rows)
    var jankSeverities = arrayOfNulls<String>(rows)
  }

  /** Columns after the standard ones; the entry names are the column names in upper case. */
  enum class AsyncColumns(override val colName: String) : SliceColumn {
    JANK_TAG("jank_tag"),
    JANK_SEVERITY_TYPE("jank_severity_type");

    override val columnIndex: Int
      get() = Slices.StandardSliceColumns.entries.size + ordinal
  }

  private val jankTagIdx by lazy { unifiedQueryColumnIndex(AsyncColumns.JANK_TAG) }
  private val jankSeverityIdx by lazy { unifiedQueryColumnIndex(AsyncColumns.JANK_SEVERITY_TYPE) }

  // The track id is a number. Only the jank columns are taken from the frame timeline, so the standard
  // column names stay unambiguous.
  override fun getSourceTableClause(): String = """
    slice LEFT JOIN (SELECT id, jank_tag, jank_severity_type FROM actual_frame_timeline_slice) USING (id)
    WHERE track_id = ${info.trackId}
  """.trimIndent()

  override fun getExtraDataColumns(): List<SliceColumn> = AsyncColumns.entries

  override fun createData(request: Track.DataRequest, rows: Int) = Data(request, rows)

  override fun populateExtraData(data: Data, row: QueryEngine.Row, index: Int) {
    data.jankTags[index] = if (row.isNull(jankTagIdx)) null else row.getString(jankTagIdx)
    data.jankSeverities[index] = if (row.isNull(jankSeverityIdx)) null else row.getString(jankSeverityIdx)
  }

  override fun buildSlices(result: QueryEngine.Result) = Slices(result, info.name)

  override fun buildSlices(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows) = Slices(row, args, flows, info.name)
}
