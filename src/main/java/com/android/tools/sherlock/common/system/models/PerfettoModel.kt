/*
 * Loads a Perfetto trace for a capture into an immutable snapshot and reports progress to
 * listeners. doLoad creates a query engine, wraps it in a mutable Data.Builder and passes that
 * builder through a fixed list of asynchronous steps, one after another. Each step runs queries
 * and stores its results on the builder. The final step hands the builder to the track builders,
 * and then build() freezes everything into Data. Listeners get a status message before each step
 * starts and receive the finished Data through fireLoadedEvent.
 */
package com.android.tools.sherlock.common.system.models

import com.android.tools.sherlock.common.system.models.common.LoadableModel
import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.CpuInfo
import com.android.tools.sherlock.common.system.perfetto.models.ProcessInfo
import com.android.tools.sherlock.common.system.perfetto.models.ThreadInfo
import com.android.tools.sherlock.common.system.perfetto.models.TraceMetadata
import com.android.tools.sherlock.common.system.perfetto.models.tracks.async.AsyncInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackConfig
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterTrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu.CpuTrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.gpu.GpuInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.gpu.GpuTrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.processes.ProcessTrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames.FrameEventsTrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames.FrameInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.vsync.VSync
import com.android.tools.sherlock.common.system.perfetto.models.tracks.vsync.VSyncTrackBuilder
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngineImpl
import com.android.tools.sherlock.common.system.server.Client
import com.android.tools.sherlock.common.system.utils.Events
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.android.tools.sherlock.common.system.utils.Scheduler
import com.google.common.collect.ImmutableListMultimap
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.gapid.proto.service.path.Path
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.Callable
import java.util.function.Function
import java.util.stream.Collectors

/** A model holding loaded perfetto data. */
class PerfettoModel(
    private val project: Project,
    private val capture: Path.Capture,
    private val client: Client,
    private val traceFile: VirtualFile,
) : LoadableModel<PerfettoModel.Data, Path.Capture, PerfettoModel.Listener>(Listener::class.java) {

    /**
     * Pairs a status message with an asynchronous step. The step receives the shared builder and
     * completes with it, so steps can be chained.
     */
    private data class LoadingStep(
        val description: String,
        val action: (Data.Builder) -> ListenableFuture<Data.Builder>,
    )

    /** The loaded perfetto data. */
    data class Data(
        val qe: QueryEngine,
        val traceTime: TimeSpan,
        val visibleTime: TimeSpan,
        val traceMetadata: TraceMetadata,
        val cpuInfo: CpuInfo,
        val threads: Map<Long, ThreadInfo>,
        val processes: Map<Long, ProcessInfo>,
        val asyncs: ImmutableListMultimap<Long, AsyncInfo>,
        val gpu: GpuInfo,
        val frame: FrameInfo,
        val hasScreenshots: Boolean,
        val counters: Map<Long, CounterInfo>,
        val gpuCounterGroups: ImmutableListMultimap<Long, Long>,
        private val countersByNameByType: Map<CounterInfo.Type, ImmutableListMultimap<String, CounterInfo>>,
        val vsync: VSync?,
        val tracks: TrackConfig,
    ) {

        /**
         * A type with no counters gives an empty multimap rather than null, so callers can iterate
         * the result directly.
         */
        fun getCounters(type: CounterInfo.Type): ImmutableListMultimap<String, CounterInfo> {
            return countersByNameByType[type] ?: ImmutableListMultimap.of()
        }

        /**
         * Mutable accumulator that the loading steps fill in one by one. Every nullable field
         * except vsync must be set before build() is called.
         */
        class Builder(val qe: QueryEngine) {
            var traceTime: TimeSpan? = null
            var visibleTime: TimeSpan? = null
            var traceMetadata: TraceMetadata? = null
            var cpuInfo: CpuInfo? = null
            var threads: Map<Long, ThreadInfo>? = null
            var processes: Map<Long, ProcessInfo>? = null
            var asyncs: ImmutableListMultimap<Long, AsyncInfo>? = null
            var gpu: GpuInfo? = null
            var frame: FrameInfo? = null
            var counters: Map<Long, CounterInfo>? = null
            /**
             * Defaults to false, so the screenshot check only has to set it when screenshots are
             * found.
             */
            var hasScreenshots: Boolean = false
            var gpuCounterGroups:  ImmutableListMultimap<Long, Long>? = null
            private var countersByNameByType: Map<CounterInfo.Type, ImmutableListMultimap<String, CounterInfo>>? = null
            /**
             * Optional: build() passes it through as null when no step sets it.
             */
            var vsync: VSync? = null
            /**
             * Always present, unlike the other fields; track builders add to it, and build() turns
             * it into the final TrackConfig.
             */
            val tracks: TrackConfig.Builder = TrackConfig.Builder()

            fun setTraceTime(traceTime: TimeSpan) = this.also { it.traceTime = traceTime }
            fun setVisibleTime(visibleTime: TimeSpan) = this.also { it.visibleTime = visibleTime }
            fun setTraceMetadata(traceMetadata: TraceMetadata) = this.also { it.traceMetadata = traceMetadata }
            fun setCpuInfo(cpuInfo: CpuInfo) = this.also { it.cpuInfo = cpuInfo }
            fun setThreads(threads: Map<Long, ThreadInfo>) = this.also { it.threads = threads }
            fun setProcesses(processes: Map<Long, ProcessInfo>) = this.also { it.processes = processes }
            fun setAsyncs(asyncs: ImmutableListMultimap<Long, AsyncInfo>) = this.also { it.asyncs = asyncs }
            fun setGpu(gpu: GpuInfo) = this.also { it.gpu = gpu }
            fun setFrame(frame: FrameInfo) = this.also { it.frame = frame }
            fun setHasScreenshots(hasScreenshots: Boolean) = this.also { it.hasScreenshots = hasScreenshots }
            /**
             * Stores the counters and also derives the index that getCounters reads, so the two
             * always describe the same counter set.
             */
            fun setCounters(counters: Map<Long, CounterInfo>) = this.also {
                it.counters = counters
                // Groups counters by type, then builds a name-to-counters multimap within each
                // type. Two counters of one type that are both named "mem" end up as two entries
                // under the key "mem".
                it.countersByNameByType = counters.values.stream().collect(Collectors.groupingBy(
                    { type -> type.type }, ImmutableListMultimap.toImmutableListMultimap(
                        { counterInfo -> counterInfo.name }, Function.identity()))) }
            fun setCounterGroups(groups: ImmutableListMultimap<Long, Long>) = this.also { it.gpuCounterGroups = groups }
            fun setVSync(vsync: VSync) = this.also { it.vsync = vsync }

            /**
             * Each !! throws if a step never set that field. Inside the load chain this throw
             * fails the returned future.
             */
            fun build() = Data(
                qe,
                traceTime!!,
                visibleTime!!,
                traceMetadata!!,
                cpuInfo!!,
                threads!!,
                processes!!,
                asyncs!!,
                gpu!!,
                frame!!,
                hasScreenshots,
                counters!!,
                gpuCounterGroups!!,
                countersByNameByType!!,
                vsync,
                tracks.build()
            )
        }
    }

    /** Trace change listener */
    interface Listener: Events.Listener {
        /** Called with perfetto loading status */
        fun onPerfettoLoadingStatus(status: String, progress: Double)

        /** Called once the perfetto data is loaded. */
        fun onPerfettoLoaded(result: Data)
    }

    /** Triggers the loading of perfetto data. */
    fun loadPerfettoTrace() {
        // Passes the capture given at construction to the base class's load.
        load(capture)
    }

    /**
     * Every step receives the builder returned by the previous step, so the order in the list is
     * the order in which fields get filled.
     */
    override fun doLoad(source: Path.Capture): ListenableFuture<Data> {
        // A single query engine serves every step, and it is kept in the resulting Data.
        val data = Data.Builder(QueryEngineImpl(project, client, source, traceFile))
        val steps = listOf(
            LoadingStep("Creating indices...") { createPerfettoIndices(it) },
            LoadingStep("Examining the trace...") { examineTrace(it) },
            LoadingStep("Querying threads...") { queryThreads(it) },
            LoadingStep("Querying async info...") { queryAsync(it) },
            LoadingStep("Querying GPU info...") { queryGpu(it) },
            LoadingStep("Querying frame info...") { queryFrame(it) },
            LoadingStep("Querying counters...") { queryCounters(it) },
            LoadingStep("Checking for screenshots...") { queryForScreenshots(it) },
            LoadingStep("Enumerating tracks...") { enumerateTracks(it) },
        )

        // The fold chains each step onto the future of the previous one, so steps run strictly in
        // sequence. If any step fails, every later step is skipped and the final build is skipped
        // too.
        return MoreFutures.transform(steps.withIndex().fold(Futures.immediateFuture(data)) { future, entry ->
            val progress = (entry.index + 1).toDouble() / steps.size
            MoreFutures.transformAsync(future) {
                listeners.fire().onPerfettoLoadingStatus(entry.value.description, progress)
                entry.value.action(it)
            }
        }) {
            // Runs only after all steps have completed, at which point every required builder
            // field should be set.
            it.build()
        }
    }

    /**
     * Hands the finished Data to all registered listeners.
     */
    override fun fireLoadedEvent(result: Data) {
        listeners.fire().onPerfettoLoaded(result)
    }


    companion object {
        /**
         * Reads the recorded tracing start and stop times, plus the time when all data sources had
         * started.
         */
        private const val METADATA_TIMESPAN_QUERY =
            """SELECT
   name,
   int_value AS intValue
FROM metadata
WHERE name = 'tracing_started_ns' OR name = 'tracing_disabled_ns'
OR name = 'all_data_source_started_ns'"""

        /**
         * On an empty ftrace_event table, min(ts) yields a single NULL row rather than no rows.
         */
        private const val FTRACE_START_QUERY = """SELECT min(ts) AS startTs FROM ftrace_event"""

        /**
         * Creates an index on the utid column of the sched slice table. The query result is
         * discarded and the builder is passed on unchanged.
         */
        private fun createPerfettoIndices(data: Data.Builder) : ListenableFuture<Data.Builder> {
            val schedIndex = "CREATE PERFETTO INDEX sherlock_sched_utid_idx ON __intrinsic_sched_slice(utid)"
            return MoreFutures.transform(data.qe.queries(schedIndex)) {data}
        }

        /**
         * Derives a time span from trace metadata. The start is the latest of the start
         * timestamps, and the end is the disabled timestamp. For example, started 100, all-started
         * 150 and disabled 900 give 150..900.
         */
        private fun queryMetadataTimeBounds(qe: QueryEngine) : ListenableFuture<TimeSpan> {
            return MoreFutures.transform(qe.query(METADATA_TIMESPAN_QUERY)) { result ->
                var startBound = 0L
                // Acts as an unbounded default. If a bound is missing, the span stays
                // 0..Long.MAX_VALUE, and examineTrace's clamping then falls back to the trace's
                // own bounds.
                var endBound = Long.MAX_VALUE
                // Rows with a null value are skipped, so a metadata entry with no integer value
                // leaves its default bound unchanged.
                result.forEachRow { _, row ->
                    if (!row.isNull(1)) {
                        val columnName = row.getString(0)
                        val timestamp = row.getLong(1)
                        if (columnName == "tracing_disabled_ns") {
                            endBound = endBound.coerceAtMost(timestamp)
                        } else {
                            // It is for tracing_started_ns and all_data_source_started_ns.
                            startBound = startBound.coerceAtLeast(timestamp)
                        }
                    }
                }
                TimeSpan(startBound, endBound)
            }
        }

        /**
         * Returns the ftrace (start) time of the system trace, or null if the system trace contains
         * no ftrace events.
         */
        private fun queryFtraceStartTime(qe: QueryEngine): ListenableFuture<Long?> {
            // Covers both empty results: no row at all, and the single NULL row that min() returns
            // over an empty table.
            return MoreFutures.transform(qe.query(FTRACE_START_QUERY)) {
                if (it.numRows == 0) {
                    null
                } else {
                    val row = it.getRow(0)
                    if (row.isNull(0)) null else row.getLong(0)
                }
            }
        }

        /**
         * Sets the trace time and the visible time first. It then loads CPU info and then the full
         * metadata table, in that order, before completing with the builder.
         */
        private fun examineTrace(data: Data.Builder): ListenableFuture<Data.Builder> {
            val traceTimeFuture = data.qe.getTraceTimeBounds()
            val metadataTimeFuture = queryMetadataTimeBounds(data.qe)
            val ftraceTimeFuture = queryFtraceStartTime(data.qe)
            // allAsList runs the three queries concurrently. If any one fails, the combined future
            // fails, and so does this step.
            return MoreFutures.transformAsync(
                Futures.allAsList(traceTimeFuture, metadataTimeFuture, ftraceTimeFuture)
            ) { futures ->
                val traceTime = futures[0] as TimeSpan
                val mdTime = futures[1] as TimeSpan
                val ftraceTime = futures[2] as Long?
                data.setTraceTime(traceTime)

                // Calculate the visible time from the trace time, adjusted based on time of
                // the metadata and ftrace.
                var visibleStartNs = traceTime.startNs
                var visibleEndNs = traceTime.endNs
                // We shouldn't go beyond the bounds of traced events wrt ftrace and metadata
                // timestamps. Ensure end is always after start.
                val mdStartNs = visibleStartNs.coerceAtLeast(mdTime.startNs)
                // Clamps the trace bounds to the metadata bounds. For example, trace 100..1000
                // with metadata 150..900 gives 150..900.
                val mdEndNs = visibleEndNs.coerceAtMost(mdTime.endNs)
                // If the clamped span is empty, the metadata is ignored. For example, metadata
                // 1200..MAX against trace 100..1000 gives 1200 > 1000, so the span stays
                // 100..1000.
                if (mdStartNs < mdEndNs) {
                    visibleStartNs = mdStartNs
                    visibleEndNs = mdEndNs
                }
                // The ftrace start only raises the start. With visible 150..900, ftrace 120 keeps
                // 150..900 and ftrace 200 gives 200..900. Ftrace 950 is clamped to 900, which
                // leaves an empty span.
                ftraceTime?.let {
                    visibleStartNs = it.coerceAtLeast(visibleStartNs).coerceAtMost(visibleEndNs)
                }
                // When clamping leaves no time at all, the full trace span is used, so the visible
                // span is never empty.
                val visibleTime =
                    if (visibleStartNs < visibleEndNs) TimeSpan(visibleStartNs, visibleEndNs)
                    else traceTime
                data.setVisibleTime(visibleTime)
                MoreFutures.transformAsync(CpuInfo.getCpuInfo(data)) {
                    data.setCpuInfo(it)
                    // Reads every metadata row as text. COALESCE takes the integer value if
                    // present, otherwise the string value, and otherwise the literal 'NULL'.
                    MoreFutures.transformAsync(data.qe.query("SELECT name AS 'Name', CAST(COALESCE(int_value," +
                            " str_value, 'NULL') as TEXT) as 'Value' FROM metadata")) {
                        Futures.immediateFuture(
                            data.setTraceMetadata(TraceMetadata.create(it)))
                    }
                }
            }
        }

        private fun queryThreads(data: Data.Builder): ListenableFuture<Data.Builder> {
            return ThreadInfo.listThreads(data)
        }

        private fun queryAsync(data: Data.Builder): ListenableFuture<Data.Builder> {
            return AsyncInfo.listAsync(data)
        }

        private fun queryGpu(data: Data.Builder): ListenableFuture<Data.Builder> {
            return GpuInfo.listGpus(data)
        }

        private fun queryFrame(data: Data.Builder): ListenableFuture<Data.Builder> {
            return FrameInfo.listFrames(data)
        }

        private fun queryCounters(data: Data.Builder): ListenableFuture<Data.Builder> {
            return CounterInfo.listCounters(data)
        }

        private fun queryForScreenshots(data: Data.Builder): ListenableFuture<Data.Builder> {
            return FrameInfo.checkForScreenshots(data)
        }

        /**
         * Runs last, so any builder data that the track builders read has already been stored by
         * the earlier steps.
         */
        private fun enumerateTracks(data: Data.Builder): ListenableFuture<Data.Builder> {
            val trackBuilders = listOf<TrackBuilder>(
                CpuTrackBuilder,
                CounterTrackBuilder,
                GpuTrackBuilder,
                FrameEventsTrackBuilder,
                ProcessTrackBuilder,
                VSyncTrackBuilder,
            )
            // Runs the track builders on Scheduler.EXECUTOR rather than on the thread that
            // completed the previous step.
            return Scheduler.EXECUTOR.submit(
                Callable {
                    // The builders run one after another in list order, all on the same builder.
                    // If one throws, the later builders do not run and the returned future fails.
                    for (builder in trackBuilders) {
                        builder.buildTracks(data)
                    }
                    return@Callable data
                }
            )
        }
    }
}
