package com.android.tools.sherlock.common.system.server

import com.android.tools.sherlock.common.system.server.TraceProcessorServerProcess.TraceProcessorServerStatus
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A trace-processor server process and the client connected to it. */
class Server private constructor(private val process: TraceProcessorServerProcess) {
  @Volatile private var client: Client? = null

  /** Starts the server process and connects a client to it; blocks until both are done. */
  fun connect() {
    client = Client(process.start())
  }

  suspend fun connectAwait() {
    withContext(Dispatchers.IO) { connect() }
  }

  /** The connected client; only valid after a successful connect. */
  fun getClient(): Client = client ?: error("Server is not connected")

  /** Closes the client, if any, and stops the process; safe after a failed connect. */
  fun disconnect() {
    client?.close()
    process.stop()
  }

  companion object {
    private val LOG = Logger.getInstance(Server::class.java)

    /** A server whose process events are only logged. */
    fun createServer(): Server = createServer(object : TraceProcessorServerProcess.Listener {
      override fun onStatus(status: TraceProcessorServerStatus) = LOG.info("Trace processor server: $status")

      override fun onServerExit(code: Int) = LOG.info("Trace processor server exited with code $code")
    })

    fun createServer(listener: TraceProcessorServerProcess.Listener): Server =
      Server(TraceProcessorServerProcess(listener))
  }
}
