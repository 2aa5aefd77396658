/*
 * Runs PerfettoModel's trace load against a server started for the sample trace in each test
 * instance, and records each progress callback in order. The load helper adds a listener that
 * completes a future with either the built data or the throwable, then blocks up to 120 seconds,
 * so tests tell success from failure by the returned type. The tests check the nine status
 * messages and their evenly spaced progress, that an ftrace event moved before the metadata start
 * leaves the visible start unchanged, and that a failing first step stops the load.
 */
package com.android.tools.sherlock.common.system.models

import com.android.tools.sherlock.common.system.editor.PerfettoFileEditor
import com.google.common.util.concurrent.SettableFuture
import com.google.gapid.proto.service.path.Path
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testutil.TestTraces

class PerfettoModelTest {
  private val project = TestTraces.project()
  private val file = TestTraces.sampleFile()
  private val client = TestTraces.loadClient(project, PerfettoFileEditor(project, file))
  /**
   * Pairs of status text and progress fraction, written from listener callbacks and read by the
   * test thread, so a copy-on-write list is used.
   */
  private val statuses = CopyOnWriteArrayList<Pair<String, Double>>()

  /** Loads [capture] and returns the built data or the failure. */
  private fun load(capture: Path.Capture): Any {
    val outcome = SettableFuture.create<Any>()
    val model = PerfettoModel(project, capture, client, file)
    model.listeners.add(object : PerfettoModel.Listener {
      override fun onPerfettoLoadingStatus(status: String, progress: Double) { statuses.add(status to progress) }
      override fun onPerfettoLoaded(result: PerfettoModel.Data) { outcome.set(result) }
      override fun onFailure(t: Throwable) { outcome.set(t) }
    })
    model.loadPerfettoTrace()
    // get throws TimeoutException if neither callback fires within 120 seconds, so the test fails
    // instead of hanging.
    return outcome.get(120, TimeUnit.SECONDS)
  }

  @Test
  fun loadsTheSampleThroughNineStepsWithProgress() {
    val capture = runBlocking { client.loadCaptureAwait(TestTraces.SAMPLE_TRACE.path) }
    val data = load(capture) as PerfettoModel.Data

    assertEquals(
      listOf("Creating indices...", "Examining the trace...", "Querying threads...", "Querying async info...",
             "Querying GPU info...", "Querying frame info...", "Querying counters...",
             "Checking for screenshots...", "Enumerating tracks..."),
      statuses.map { it.first })
    // Step i, counted from 0, reports (i + 1) / 9: the first step 0.111..., the fifth 5/9 and the
    // last exactly 1.0.
    statuses.forEachIndexed { i, (_, progress) -> assertEquals((i + 1) / 9.0, progress, 1e-9) }
    assertTrue(data.traceTime.startNs < data.traceTime.endNs)
    assertTrue(data.traceTime.contains(data.visibleTime))
    assertTrue(data.tracks.elements.isNotEmpty())
  }

  @Test
  fun anFtraceStartBeforeTheMetadataStartKeepsTheMetadataStart() {
    // The sample's metadata start is 100008000000; its first ftrace event moves before it.
    val trace = File.createTempFile("early-ftrace", ".perfetto-trace").apply { deleteOnExit() }
    // Rewrites the sample's text to move that event 2 ms earlier, to 100006000000, and the copy is
    // loaded under its own path.
    trace.writeText(TestTraces.SAMPLE_TRACE.readText().replace("(100010000000,'cpu_frequency')", "(100006000000,'cpu_frequency')"))
    val data = load(runBlocking { client.loadCaptureAwait(trace.path) }) as PerfettoModel.Data

    assertEquals(100008000000L, data.visibleTime.startNs)
  }

  @Test
  fun aFailedStepStopsTheLoad() {
    // No capture of this name is loaded, so the first step's query fails.
    val failure = load(Path.Capture("not-loaded"))

    assertTrue(failure is Throwable)
    // Only the first step's status was reported, so no later step ran after the failure.
    assertEquals(listOf("Creating indices..."), statuses.map { it.first })
  }
}
