package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

/** A panel that can be shown a second time, e.g. among the pinned panels. */
abstract class CopyablePanel : Panel() {
  /** A new panel showing the same content, nested [depth] levels deep. */
  abstract fun copy(depth: Int): CopyablePanel
}
