package com.android.tools.sherlock.common.system.editor

import com.intellij.openapi.fileEditor.FileEditorState

/**
 * What a Perfetto editor restores when its trace is opened again: the visible range (-1 when
 * unsaved), the flags, the pinned panel ids in pin order and the vertical scroll, for [traceUuid].
 */
class PerfettoFileEditorState : FileEditorState {
  var scrollOffset: Double = 0.0
  var filePath: String = ""
  var traceUuid: String = ""
  var visibleStartNs: Long = -1L
  var visibleEndNs: Long = -1L
  /** Flag time in ns to its label, as FlagHandler keeps them. */
  val bookmarks: MutableMap<Long, String> = mutableMapOf()
  val pinnedPanelIds: MutableList<String> = mutableListOf()
  /** Set once the fields above were captured from a live trace view. */
  var isInitialized: Boolean = false
}
