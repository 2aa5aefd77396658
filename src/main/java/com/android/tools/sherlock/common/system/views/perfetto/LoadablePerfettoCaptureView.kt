/*
 * Loads a Perfetto trace on a background executor and reports the outcome through a model
 * listener. Progress updates go to the loading status, and a failure becomes an error message. A
 * loaded result is wrapped in a PerfettoTraceState and shown as one of two trace components,
 * chosen by a feature flag.
 */
package com.android.tools.sherlock.common.system.views.perfetto

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.utils.FeatureFlags
import com.android.tools.sherlock.common.system.utils.Scheduler
import com.android.tools.sherlock.common.system.views.common.LoadableView
import com.android.tools.sherlock.common.system.views.common.ParentView
import com.android.tools.sherlock.common.system.views.perfetto.trace.NewTraceComponent
import com.android.tools.sherlock.common.system.views.perfetto.trace.TraceComponent
import com.intellij.openapi.diagnostic.Logger

/** View for loading perfetto capture data. */
class LoadablePerfettoCaptureView(
  private val perfettoModel: PerfettoModel, parentView: ParentView, private val config: PerfettoViewConfig)
  : LoadableView<PerfettoModel.Listener>(perfettoModel, parentView) {
  override val loadableName: String = "Perfetto capture data"

  override fun createListener(): PerfettoModel.Listener {
    return object : PerfettoModel.Listener {
      override fun onPerfettoLoadingStatus(status: String, progress: Double) {
        updateLoadingStatus(status, progress)
      }

      override fun onFailure(t: Throwable) {
        // The message embeds the throwable's toString, so it carries the exception class and its
        // message.
        setError("Error loading ${loadableName}: '$t'")
      }

      override fun onPerfettoLoaded(result: PerfettoModel.Data) {
        LOG.info("High level trace data loaded")
        // The flag is read when the result arrives, not when the view is built. Only the newer
        // component receives config.
        setResult { if (FeatureFlags.isNewTracePanelArchEnabled()) {
          NewTraceComponent(PerfettoTraceState(result), config)
        }
        else {
          TraceComponent(traceState = PerfettoTraceState(result))
        }
        }
      }
    }
  }

  override fun doLoad() {
    // The load runs on Scheduler.EXECUTOR, off the calling thread. Its outcome reaches this view
    // only through the listener callbacks.
    Scheduler.EXECUTOR.submit { perfettoModel.loadPerfettoTrace() }
  }

  companion object {
    private val LOG =
      Logger.getInstance(LoadablePerfettoCaptureView::class.java)
  }
}
