/*
 * Drives a ClientModel through a real server start, with a listener that records every callback in
 * order and releases latches when a client loads or fails and when the server exits. Each test
 * calls loadClient, which blocks up to 60 seconds on the load latch, and then checks the recorded
 * events in order: statuses first, then the client, then the stop status and the exit code. The
 * second test points the server command property at a JVM that cannot find its main class, so the
 * server dies before serving, and then restores the property.
 */
package com.android.tools.sherlock.common.system.models

import com.android.tools.sherlock.common.system.editor.PerfettoFileEditor
import com.android.tools.sherlock.common.system.server.Client
import com.android.tools.sherlock.common.system.server.TraceProcessorServerProcess
import com.android.tools.sherlock.common.system.server.TraceProcessorServerProcess.TraceProcessorServerStatus
import com.android.tools.sherlock.common.system.services.TraceProcessorServerService
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testutil.TestTraces

class ClientModelTest {
  private val project = TestTraces.project()
  private val editor = PerfettoFileEditor(project, TestTraces.sampleFile())
  /**
   * A copy-on-write list because listener callbacks write to it while the test thread reads it;
   * the tests index it by position, so they depend on insertion order.
   */
  private val events = CopyOnWriteArrayList<Any>()
  private val loaded = CountDownLatch(1)
  private val exited = CountDownLatch(1)

  private fun loadClient() {
    val model = ClientModel(project)
    model.listeners.add(object : ClientModel.Listener {
      override fun onClientLoaded(client: Client) { events.add(client); loaded.countDown() }
      override fun onStatus(status: TraceProcessorServerStatus) { events.add(status) }
      override fun onServerExit(code: Int) { events.add(code); exited.countDown() }
      // A failure also releases the load latch, so loadClient returns instead of timing out when
      // the server never serves.
      override fun onFailure(t: Throwable) { events.add(t); loaded.countDown() }
    })
    model.loadClient(editor)
    assertTrue(loaded.await(60, TimeUnit.SECONDS))
  }

  @Test
  fun reportsTheClientTheStatusesAndTheExitCode() {
    loadClient()
    assertEquals(listOf(TraceProcessorServerStatus.STARTING, TraceProcessorServerStatus.RUNNING), events.take(2))
    assertTrue(events[2] is Client)

    // The server is stopped: the model reports it and its exit code (0 when it sees its stdin close
    // first, 143 when the signal wins).
    project.getService(TraceProcessorServerService::class.java).shutdownAndRemoveServer(editor)
    assertTrue(exited.await(30, TimeUnit.SECONDS))
    assertEquals(TraceProcessorServerStatus.STOPPED, events[3])
    assertTrue(events[4] as Int in setOf(0, 143))
  }

  @Test
  fun reportsAServerThatDiesBeforeServing() {
    val property = TraceProcessorServerProcess.COMMAND_PROPERTY
    val command = System.getProperty(property)
    // The Java launcher exits with status 1 when it can't find the main class, which is the exit
    // code the assertions below look for.
    System.setProperty(property, "${System.getProperty("java.home")}${File.separator}bin${File.separator}java NoSuchServer")
    try {
      loadClient()
      assertTrue(exited.await(30, TimeUnit.SECONDS))
    } finally {
      // Restored in finally so later tests in the same JVM start the real server; the property
      // must already be set, since setProperty rejects a null value.
      System.setProperty(property, command)
    }
    assertEquals(TraceProcessorServerStatus.STARTING, events[0])
    // Only membership is checked for the stop status, exit code 1 and the failure, not their
    // positions.
    assertTrue(TraceProcessorServerStatus.STOPPED in events && 1 in events)
    assertTrue(events.any { it is Throwable })
  }
}
