package com.android.tools.sherlock.common.system.views.common

import com.intellij.openapi.Disposable
import java.awt.LayoutManager
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities

/** A container that shows one content at a time; loaders hand it their results from any thread. */
abstract class ParentView(layout: LayoutManager) : JPanel(layout), Disposable {
  /** Shows [content], switching to the Swing thread first when called from another one. */
  fun setContent(content: JComponent) {
    if (SwingUtilities.isEventDispatchThread()) doSetContent(content) else SwingUtilities.invokeLater { doSetContent(content) }
  }

  protected abstract fun doSetContent(content: JComponent)
}
