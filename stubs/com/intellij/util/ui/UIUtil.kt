// Stands in for the IntelliJ platform class com.intellij.util.ui.UIUtil.
package com.intellij.util.ui

import com.intellij.ide.ui.LafManager

object UIUtil {
  /** Whether the current look-and-feel is the dark one. */
  @JvmStatic
  fun isUnderDarcula(): Boolean = LafManager.getInstance().isDark
}
