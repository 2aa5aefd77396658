/*
 * Tests that PerfettoClientExecutor.run runs a block with a trace's client and capture, then
 * disconnects whether the block returns or throws. Each block stores its client and capture in
 * used. assertDisconnected then checks that a query through them fails.
 */
package com.android.tools.sherlock.common.perfetto

import com.android.tools.sherlock.common.system.server.Client
import com.google.gapid.proto.service.path.Path
import java.io.IOException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testutil.TestTraces

class PerfettoClientExecutorTest {
  private var used: Pair<Client, Path.Capture>? = null

  /** Fails unless the client the block used no longer reaches a server. */
  private fun assertDisconnected() {
    val (client, capture) = used!!
    // A query on the disconnected client must fail with an IOException wrapped in the future's
    // ExecutionException.
    val e = assertThrows(ExecutionException::class.java) { client.query(capture, "SELECT 1", emptyList()).get() }
    assertInstanceOf(IOException::class.java, e.cause)
  }

  @Test
  fun runsTheBlockOnTheTraceThenDisconnects() {
    TestTraces.project()
    val rows = runBlocking {
      PerfettoClientExecutor.run(TestTraces.SAMPLE_TRACE.path) { client, capture ->
        used = client to capture
        client.query(capture, "SELECT start_ts, end_ts FROM trace_bounds", emptyList()).get().rows
      }
    }
    // trace_bounds gives one row, and its start must come before its end.
    assertEquals(1, rows.size)
    assertTrue((rows[0][0] as Long) < (rows[0][1] as Long))
    assertDisconnected()
  }

  @Test
  fun disconnectsWhenTheBlockThrows() {
    TestTraces.project()
    // error() throws IllegalStateException, which run must pass on to the caller after
    // disconnecting.
    assertThrows(IllegalStateException::class.java) {
      runBlocking {
        PerfettoClientExecutor.run(TestTraces.SAMPLE_TRACE.path) { client, capture ->
          used = client to capture
          error("block failed")
        }
      }
    }
    assertDisconnected()
  }
}
