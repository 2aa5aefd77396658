/*
 * Drives the first loading stage of a trace editor through ClientModel listener events. doLoad
 * asks the model for a client. Status and exit events update the progress text or set an error.
 * onClientLoaded loads the file as a capture in a coroutine. On success, setResult builds a
 * LoadablePerfettoCaptureView and starts its load; any failure becomes an error message.
 */
package com.android.tools.sherlock.common.system.views.server

import com.android.tools.sherlock.common.system.models.ClientModel
import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.server.Client
import com.android.tools.sherlock.common.system.server.TraceProcessorServerProcess.TraceProcessorServerStatus
import com.android.tools.sherlock.common.system.views.common.LoadableView
import com.android.tools.sherlock.common.system.views.common.ParentView
import com.android.tools.sherlock.common.system.views.perfetto.LoadablePerfettoCaptureView
import com.android.tools.sherlock.common.system.views.perfetto.PerfettoViewConfig
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/**
 * First loading step of an editor: starts the trace-processor server and its client, shows the
 * server status, loads [file] as a capture and hands over to a [LoadablePerfettoCaptureView].
 */
class LoadableClientView(
  private val project: Project,
  private val fileEditor: FileEditor,
  private val model: ClientModel,
  parentView: ParentView,
  private val file: VirtualFile,
  private val config: PerfettoViewConfig,
) : LoadableView<ClientModel.Listener>(model, parentView) {
  /**
   * Used in the failure message below.
   */
  override val loadableName: String = "trace"

  override fun createListener(): ClientModel.Listener = object : ClientModel.Listener {
    override fun onClientLoaded(client: Client) {
      updateLoadingStatus("Loading ${file.name}", 0.0)
      // startCoroutine runs the suspending call with an empty context, so no dispatcher is chosen
      // here. The completion continuation gets a Result whether loading succeeds or throws.
      suspend { client.loadCaptureAwait(file.path) }.startCoroutine(Continuation(EmptyCoroutineContext) { result ->
        result
          .onSuccess { capture ->
            setResult {
              // The next view's load starts as soon as it is built inside setResult.
              LoadablePerfettoCaptureView(PerfettoModel(project, capture, client, file), parentView, config).apply { load() }
            }
          }
          .onFailure { onFailure(it) }
      })
    }

    // The status enum's name, lower-cased, is shown as progress text.
    override fun onStatus(status: TraceProcessorServerStatus) =
      updateLoadingStatus("Trace processor server: ${status.name.lowercase()}", 0.0)

    override fun onServerExit(code: Int) = setError("Trace processor server exited with code $code")

    // The capture-loading failure above also ends here.
    override fun onFailure(t: Throwable) = setError("Error loading $loadableName: '$t'")
  }

  override fun doLoad() = model.loadClient(fileEditor)
}
