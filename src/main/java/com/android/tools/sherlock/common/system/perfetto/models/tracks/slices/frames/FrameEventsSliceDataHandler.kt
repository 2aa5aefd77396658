/*
 * Feeds a slice track from the view named by viewName, joining each row to the generic slices
 * table and, for one layer, to that frame's PresentFenceSignaled frame stats. The handler supplies
 * the SQL pieces (the source clause, column definitions and extra columns) to the SliceDataHandler
 * base. For track rows it keeps only the frame number in Data, while selected rows are turned into
 * FrameEventsSlices. FrameEventsSlices holds parallel per-slice lists that must stay aligned with
 * the base slice arrays, and combine merges another selection by slice id.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.ArgSet
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceColumn
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceFlows
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.Slices
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.slices.SlicesSelectionView

import java.awt.Component

/**
 * viewName goes into the SQL as a table name without quoting and also forms the handler key
 * "sfevents_<viewName>". layerName and eventName are copied into every selected slice rather than
 * read from the query.
 */
class FrameEventsSliceDataHandler(private val qe: QueryEngine, private val viewName: String, private val layerName: String, private val eventName: String): SliceDataHandler<FrameEventsSliceDataHandler.Data>(qe, "sfevents_$viewName")  {

    class Data(request: Track.DataRequest, rows: Int) : SliceDataHandler.Data(request, rows) {
        /**
         * Holds one entry per visualization row, sized by the row count given to createData and
         * filled by populateExtraData.
         */
        var frameNumbers = LongArray(rows)
    }

    companion object {
        private const val TITLE = "Frame Events"
    }

    enum class FrameEventColumns(override val colName: String) : SliceColumn {
        FRAME_NUMBER("frame_number"),
        QUEUE_TO_ACQUIRE_TIME("queue_to_acquire_time"),
        ACQUIRE_TO_LATCH_TIME("acquire_to_latch_time"),
        LATCH_TO_PRESENT_TIME("latch_to_present_time");

        /**
         * These columns come after all standard slice columns. For example, with N standard
         * columns, FRAME_NUMBER gets index N and LATCH_TO_PRESENT_TIME gets N+3.
         */
        override val columnIndex: Int
            get() = Slices.StandardSliceColumns.entries.size + this.ordinal
    }

    // The layer name is embedded as an SQL string literal, so single quotes are doubled.
    override fun getSourceTableClause(): String = """
        $viewName
        INNER JOIN slices ON $viewName.id = slices.id
        LEFT JOIN frame_slice AS stats
          ON $viewName.frame_number = stats.frame_number
          AND stats.layer_name = '${layerName.replace("'", "''")}'
          AND stats.name = 'PresentFenceSignaled'
      """.trimIndent()

    override fun getColumnDefinition(column: SliceColumn): String {
        return when (column) {
            is Slices.StandardSliceColumns -> "slices.${column.colName}"
            // The frame number is taken from the view, not from stats, so it is present even when
            // the LEFT JOIN finds no stats row.
            FrameEventColumns.FRAME_NUMBER -> "${viewName}.${column.colName}"
            // The timings come from the left-joined stats alias and are NULL when no
            // PresentFenceSignaled row exists for that frame number and layer.
            FrameEventColumns.QUEUE_TO_ACQUIRE_TIME,
            FrameEventColumns.ACQUIRE_TO_LATCH_TIME,
            FrameEventColumns.LATCH_TO_PRESENT_TIME -> "stats.${column.colName}"
            else -> super.getColumnDefinition(column)
        }
    }

    override fun getExtraDataColumns(): List<SliceColumn> =
        FrameEventColumns.entries

    /**
     * Drawing needs only the frame number. The three timings are included in getExtraDataColumns
     * but not here.
     */
    override fun getVisualizationExtraColumns(): List<SliceColumn> =
        listOf(FrameEventColumns.FRAME_NUMBER)

    /**
     * Resolved lazily on first use, then reused for every populated row.
     */
    private val frameNumberIdx by lazy { unifiedQueryColumnIndex(FrameEventColumns.FRAME_NUMBER) }

    override fun populateExtraData(data: Data, row: QueryEngine.Row, index: Int) {
        // index must be below the row count passed to createData.
        data.frameNumbers[index] = row.getLong(frameNumberIdx)
    }

    override fun createData(request: Track.DataRequest, rows: Int) = Data(request, rows)
    override fun buildSlices(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows): Slices = FrameEventsSlices(row, args, flows)
    override fun buildSlices(result: QueryEngine.Result): Slices = FrameEventsSlices(result)

    inner class FrameEventsSlices : Slices {

        // Every list below is indexed like the base slice arrays, with entry i belonging to slice
        // i, and combine depends on that alignment.
        val frameNumbers = mutableListOf<Long>()
        val layerNames = mutableListOf<String>()
        val eventNames = mutableListOf<String>()

        val queueToAcquireTimesNs = mutableListOf<Long>()
        val acquireToLatchTimesNs = mutableListOf<Long>()
        val latchToPresentTimesNs = mutableListOf<Long>()

        // As a set, it counts a frame shared by several slices only once.
        val selectedFrameNumbers = mutableSetOf<Long>()

        constructor(
            row: QueryEngine.Row,
            args: ArgSet,
            flows: SliceFlows
        ) : super(row, args, flows, TITLE) {
            addFrameEvent(row)
        }

        constructor(result: QueryEngine.Result) : super(result, TITLE) {
            result.forEachRow { _, row -> addFrameEvent(row) }
        }

        private fun addFrameEvent(row: QueryEngine.Row) {
            val frameNumber = row.getLong(selectionQueryColumnIndex(FrameEventColumns.FRAME_NUMBER))
            // -1 is the fallback value for these timings, which marks a frame with no matching
            // stats row.
            val qaTime = row.getLong(selectionQueryColumnIndex(FrameEventColumns.QUEUE_TO_ACQUIRE_TIME), -1)
            val alTime = row.getLong(selectionQueryColumnIndex(FrameEventColumns.ACQUIRE_TO_LATCH_TIME), -1)
            val lpTime = row.getLong(selectionQueryColumnIndex(FrameEventColumns.LATCH_TO_PRESENT_TIME), -1)
            addFrameData(frameNumber, layerName, eventName, qaTime, alTime, lpTime)
        }

        // Adds a slice together with its frame data.
        private fun add(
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
            frameNumber: Long,
            layerName: String,
            eventName: String,
            qaTime: Long,
            alTime: Long,
            lpTime: Long
        ) {
            // The base slice is added first and its frame data right after, so both sets of lists
            // grow together and keep the same index.
            add(id, startNs, durationNs, category, name, depth, stackId, parentId, argset, flows)
            addFrameData(frameNumber, layerName, eventName, qaTime, alTime, lpTime)
        }

        private fun addFrameData(frameNumber: Long, layerName: String, eventName: String, qaTime: Long, alTime: Long, lpTime: Long) {
            frameNumbers += frameNumber
            layerNames += layerName
            eventNames += eventName
            queueToAcquireTimesNs += qaTime
            acquireToLatchTimesNs += alTime
            latchToPresentTimesNs += lpTime

            selectedFrameNumbers += frameNumber
        }

        // An empty selection yields no view.
        override fun buildUi(state: PerfettoTraceState): Component? =
            if(count > 0) SlicesSelectionView(state, this) else null

        // Other slice types fall back to the default combine.
        override fun combine(other: Slices) =
            if (other !is FrameEventsSlices) {
                super.combine(other)
            } else {
                val otherCount = other.count
                for (i in 0 until otherCount) {
                    // Ids already held are skipped, so overlapping selections do not duplicate
                    // slices. For example, if this holds ids {1,2} and other holds {2,3}, only 3
                    // is appended.
                    if (!sliceKeys.contains(other.ids[i])) {
                        add(
                            other.ids[i], other.startsNs[i], other.durationsNs[i],
                            other.categories[i], other.names[i], other.depths[i], other.stackIds[i], other.parentIds[i],
                            other.argsets[i], other.flows[i],
                            other.frameNumbers[i], other.layerNames[i], other.eventNames[i], other.queueToAcquireTimesNs[i], other.acquireToLatchTimesNs[i], other.latchToPresentTimesNs[i]
                        )
                    }
                }
                // The merge happens in place, and this same object is returned.
                this
            }
    }
}
