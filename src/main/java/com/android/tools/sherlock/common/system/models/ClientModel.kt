/*
 * Loads a trace processor Client for a file editor through the project's
 * TraceProcessorServerService and relays events to this model's listeners. loadClient hands the
 * editor to the inherited load, and the doLoad override asks the service for a client, registering
 * this model as the server process listener. A loaded client, status updates and server exit codes
 * are each forwarded to every registered Listener through listeners.fire().
 */
package com.android.tools.sherlock.common.system.models

import com.android.tools.sherlock.common.system.models.common.LoadableModel
import com.android.tools.sherlock.common.system.server.Client
import com.android.tools.sherlock.common.system.server.TraceProcessorServerProcess
import com.android.tools.sherlock.common.system.server.TraceProcessorServerProcess.TraceProcessorServerStatus
import com.android.tools.sherlock.common.system.services.TraceProcessorServerService
import com.android.tools.sherlock.common.system.utils.Events
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project

class ClientModel(private val project: Project) :
  LoadableModel<Client, FileEditor, ClientModel.Listener>(Listener::class.java),
  TraceProcessorServerProcess.Listener {
  interface Listener : Events.Listener {
    /** Called when a Client is available. */
    fun onClientLoaded(client: Client)

    /** Called when a TraceProcessorServer has a status update. */
    fun onStatus(status: TraceProcessorServerStatus)

    /** Called when the trace processor server has exited. */
    fun onServerExit(code: Int)
  }

  /**
   * The service is looked up from the project on every access instead of being cached in a field.
   */
  private val traceProcessorServerService: TraceProcessorServerService
    get() = project.getService(TraceProcessorServerService::class.java)

  /** Loads a Client for the given file editor. */
  fun loadClient(fileEditor: FileEditor) {
    load(fileEditor)
  }

  override fun doLoad(source: FileEditor): ListenableFuture<Client> {
    // Passes this model as the process listener, so the server's status and exit events reach
    // onStatus and onServerExit below.
    return traceProcessorServerService.createClient(source, this)
  }

  override fun fireLoadedEvent(result: Client) {
    // Broadcasts the loaded client to every registered listener.
    this.listeners.fire().onClientLoaded(result)
  }

  /**
   * Forwards the server's status unchanged to listeners.
   */
  override fun onStatus(status: TraceProcessorServerStatus) {
    this.listeners.fire().onStatus(status)
  }

  override fun onServerExit(code: Int) {
    this.listeners.fire().onServerExit(code)
  }
}
