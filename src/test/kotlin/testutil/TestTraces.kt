package testutil

import com.android.tools.sherlock.common.system.editor.PerfettoFileEditor
import com.android.tools.sherlock.common.system.models.ClientModel
import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.server.Client
import com.android.tools.sherlock.common.system.server.TraceProcessorServerProcess.TraceProcessorServerStatus
import com.google.common.util.concurrent.SettableFuture
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import stubs.launcher.Launcher

/** The sample trace and its loaded model, shared by the tests of one JVM. */
object TestTraces {
  val SAMPLE_TRACE: File = File("stubs/traces/sample.perfetto-trace").absoluteFile

  private val data: PerfettoModel.Data by lazy { load() }

  /**
   * Starts the stand-in server and loads the sample through ClientModel and PerfettoModel, once per
   * JVM. The server stays up for the rest of the JVM, so the data's query engine keeps working.
   */
  fun loadData(): PerfettoModel.Data = data

  /** Sets up the host for a test: the server command, unit-test mode and a project. */
  fun project(): Project {
    Launcher.installServerCommand()
    System.setProperty("idea.is.unit.test", "true")
    return Project("test")
  }

  fun sampleFile(): VirtualFile = LocalFileSystem.getInstance().findFileByPath(SAMPLE_TRACE.path)!!

  /** Loads a client for [editor] through a ClientModel and waits for it. */
  fun loadClient(project: Project, editor: PerfettoFileEditor): Client {
    val future = SettableFuture.create<Client>()
    val clientModel = ClientModel(project)
    clientModel.listeners.add(object : ClientModel.Listener {
      override fun onClientLoaded(client: Client) { future.set(client) }
      override fun onStatus(status: TraceProcessorServerStatus) {}
      override fun onServerExit(code: Int) {}
      override fun onFailure(t: Throwable) { future.setException(t) }
    })
    clientModel.loadClient(editor)
    return future.get(60, TimeUnit.SECONDS)
  }

  private fun load(): PerfettoModel.Data {
    val project = project()
    val file = sampleFile()
    val client = loadClient(project, PerfettoFileEditor(project, file))
    val capture = runBlocking { client.loadCaptureAwait(SAMPLE_TRACE.path) }
    val future = SettableFuture.create<PerfettoModel.Data>()
    val model = PerfettoModel(project, capture, client, file)
    model.listeners.add(object : PerfettoModel.Listener {
      override fun onPerfettoLoadingStatus(status: String, progress: Double) {}
      override fun onPerfettoLoaded(result: PerfettoModel.Data) { future.set(result) }
      override fun onFailure(t: Throwable) { future.setException(t) }
    })
    model.loadPerfettoTrace()
    return future.get(120, TimeUnit.SECONDS)
  }
}
