package com.android.tools.sherlock.common.system.services

import com.android.tools.sherlock.common.system.server.Client
import com.android.tools.sherlock.common.system.server.Server
import com.android.tools.sherlock.common.system.server.TraceProcessorServerProcess
import com.android.tools.sherlock.common.system.utils.Scheduler
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap

/** Runs one trace-processor server per file editor of the project. */
@Service(Service.Level.PROJECT)
class TraceProcessorServerService(@Suppress("UNUSED_PARAMETER") project: Project) {
  private val servers = ConcurrentHashMap<FileEditor, Server>()

  /**
   * Starts a server for [editor], replacing any it had, and connects a client; [listener] hears
   * the server's status and exit.
   */
  fun createClient(editor: FileEditor, listener: TraceProcessorServerProcess.Listener): ListenableFuture<Client> {
    val server = Server.createServer(listener)
    servers.put(editor, server)?.disconnect()
    return Scheduler.EXECUTOR.submit(Callable {
      server.connect()
      server.getClient()
    })
  }

  /** Stops the server of [editor], if it has one. */
  fun shutdownAndRemoveServer(editor: FileEditor) {
    servers.remove(editor)?.disconnect()
  }
}
