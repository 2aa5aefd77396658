package com.android.tools.sherlock.common.system.editor.common

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.util.UserDataHolderBase
import javax.swing.JComponent

/** A file editor whose component is built on the first [getComponent] call, not in its constructor. */
abstract class LazyComponentFileEditor : UserDataHolderBase(), FileEditor {
  private var component: JComponent? = null

  abstract fun createActualComponent(): JComponent

  override fun getComponent(): JComponent = component ?: createActualComponent().also { component = it }
}
