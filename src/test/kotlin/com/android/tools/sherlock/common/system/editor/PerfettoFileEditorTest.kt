/*
 * Tests that a Perfetto file editor saves its view state, and that a new editor on the same file
 * restores it. It runs under both trace panel architectures, chosen by a system property. The test
 * changes the visible range, flags, a pin and the scroll, saves the state and disposes the editor.
 * It then opens a second editor with the stored state and compares. The Trace wrapper hides the
 * differences between the two trace components, and open waits until the trace is shown.
 */
package com.android.tools.sherlock.common.system.editor

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.views.perfetto.PerfettoView
import com.android.tools.sherlock.common.system.views.perfetto.trace.NewTraceComponent
import com.android.tools.sherlock.common.system.views.perfetto.trace.TraceComponent
import com.intellij.openapi.fileEditor.FileEditorStateLevel
import com.intellij.openapi.util.Disposer
import java.awt.Component
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import testutil.TestTraces
import testutil.layoutTree
import testutil.onEdt

class PerfettoFileEditorTest {
  private val project = TestTraces.project()
  private val file = TestTraces.sampleFile()

  @AfterEach
  fun resetArchitecture() {
    // The property is global to the JVM, so it is cleared after each run to keep it from leaking
    // into the next.
    System.clearProperty(ARCH_PROPERTY)
  }

  @ParameterizedTest
  @ValueSource(booleans = [true, false])
  fun reopenedTraceGetsItsRangeFlagsPinsAndScrollBack(newArchitecture: Boolean) {
    // Set before the editor is built, so the editor takes the chosen architecture, as the isNew
    // check below confirms.
    System.setProperty(ARCH_PROPERTY, newArchitecture.toString())
    val first = PerfettoFileEditor(project, file)
    val trace = open(first)
    assertEquals(newArchitecture, trace.isNew)
    // A flag 2 ms after the trace start, inside the 1 to 5 ms visible range set below.
    val flags = mapOf(trace.state.traceTime.startNs + 2_000_000 to "flag")
    // The changes are made on the EDT. The resulting range and pins are kept for the comparison
    // after reopening.
    val (range, pins) = onEdt {
      val state = trace.state
      val start = state.traceTime.startNs
      state.setVisibleTime(TimeSpan(start + 1_000_000, start + 5_000_000))
      trace.flagHandler.setFlags(flags)
      // Pins the first track.
      state.pinnedPanelsState.pin(state.tracks.elements[0].id)
      trace.scroll = 30.0
      state.visibleTime to state.pinnedPanelsState.pinnedPanels
    }
    // Getting the FULL state also stores it in latestStates under the file path, as assertSame
    // checks.
    val saved = onEdt { first.getState(FileEditorStateLevel.FULL) } as PerfettoFileEditorState
    assertSame(saved, PerfettoFileEditorProvider.latestStates[file.path])
    assertTrue(saved.isInitialized)
    onEdt { Disposer.dispose(first) }

    val second = PerfettoFileEditor(project, file)
    second.setState(PerfettoFileEditorProvider.latestStates.getValue(file.path))
    val reopened = open(second)
    onEdt {
      assertEquals(range, reopened.state.visibleTime)
      assertEquals(flags, reopened.flagHandler.flags)
      assertEquals(pins, reopened.state.pinnedPanelsState.pinnedPanels)
      assertEquals(30.0, reopened.scroll)
      // A state set on the loaded editor is applied to the shown trace at once.
      reopened.state.setVisibleTime(reopened.state.traceTime)
      // The saved range must replace the full-trace range just set.
      second.setState(saved)
      assertEquals(range, reopened.state.visibleTime)
      Disposer.dispose(second)
    }
  }

  /** The shown trace component of either architecture. */
  private class Trace(private val content: Component) {
    private val new = content as? NewTraceComponent
    private val old = content as? TraceComponent
    val isNew get() = new != null
    /**
     * Once open returns, one of new or old is non-null; otherwise !! throws.
     */
    val state get() = new?.state ?: old!!.state
    val flagHandler get() = new?.flagHandler ?: old!!.flagHandler
    /**
     * New components keep the scroll in their main panel, and old ones keep it in the state's
     * scrollOffset.
     */
    var scroll: Double
      get() = new?.getVerticalScrollOffset() ?: state.scrollOffset
      set(value) = new?.setMainPanelScroll(value) ?: run { state.scrollOffset = value }
  }

  /** Shows the editor's component at 1200 x 800 and waits until it holds the laid-out trace. */
  private fun open(editor: PerfettoFileEditor): Trace {
    val view = onEdt { (editor.component as PerfettoView).apply { setSize(1200, 800) } }
    // Polls every 100 ms on the EDT for up to 120 s until the content is one of the trace
    // components.
    val end = System.currentTimeMillis() + 120_000
    while (onEdt { view.getCurrentContent().let { it !is NewTraceComponent && it !is TraceComponent } }) {
      check(System.currentTimeMillis() < end) { "trace not loaded" }
      Thread.sleep(100)
    }
    return onEdt {
      repeat(2) { layoutTree(view) }
      Trace(view.getCurrentContent()!!)
    }
  }

  private companion object {
    /**
     * "true" selects NewTraceComponent and "false" selects TraceComponent, as the isNew assertion
     * checks.
     */
    const val ARCH_PROPERTY = "sherlock.newTracePanelArch"
  }
}
