package com.android.tools.sherlock.common.system.server

import java.io.IOException

/**
 * A trace-processor server process. [start] runs the command named by the system property
 * [COMMAND_PROPERTY] (whitespace-separated) and waits for the `PORT <n>` line it prints;
 * [listener] hears each status change and the exit code.
 */
class TraceProcessorServerProcess(private val listener: Listener) {
  enum class TraceProcessorServerStatus { STARTING, RUNNING, STOPPED }

  interface Listener {
    fun onStatus(status: TraceProcessorServerStatus)

    fun onServerExit(code: Int)
  }

  @Volatile private var process: Process? = null

  /** Starts the server and returns the port it listens on. */
  fun start(): Int {
    val command = System.getProperty(COMMAND_PROPERTY) ?: error("System property $COMMAND_PROPERTY is not set")
    listener.onStatus(TraceProcessorServerStatus.STARTING)
    val p = ProcessBuilder(command.trim().split(Regex("\\s+")))
      .redirectError(ProcessBuilder.Redirect.INHERIT)
      .start()
    process = p
    val out = p.inputStream.bufferedReader()
    var port: Int? = null
    while (port == null) {
      val line = out.readLine() ?: break
      port = PORT_LINE.matchEntire(line.trim())?.groupValues?.get(1)?.toInt()
    }
    if (port != null) {
      listener.onStatus(TraceProcessorServerStatus.RUNNING)
      // Keeps reading so that later output never blocks the server on a full pipe.
      Thread({ out.useLines { lines -> lines.forEach {} } }, "trace-processor-stdout").apply { isDaemon = true }.start()
    }
    p.onExit().thenAccept {
      listener.onStatus(TraceProcessorServerStatus.STOPPED)
      listener.onServerExit(it.exitValue())
    }
    return port ?: throw IOException("Trace processor server ended before naming its port")
  }

  /** Stops the server; its exit is reported to the listener. */
  fun stop() {
    process?.destroy()
  }

  companion object {
    const val COMMAND_PROPERTY = "sherlock.trace.processor.command"
    private val PORT_LINE = Regex("PORT (\\d+)")
  }
}
