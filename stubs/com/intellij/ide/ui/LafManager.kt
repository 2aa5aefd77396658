// Stands in for the IntelliJ platform class com.intellij.ide.ui.LafManager: a light/dark look-and-feel switch.
package com.intellij.ide.ui

import com.intellij.openapi.application.ApplicationManager
import java.awt.Color
import java.awt.Window
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.plaf.ColorUIResource

/** Holds whether the look-and-feel is dark; a switch recolours Swing's defaults and publishes [LafManagerListener.TOPIC]. */
class LafManager {
  /** Swing's own (light) colours for the keys the dark look-and-feel changes. */
  private val lightDefaults = DARK_DEFAULTS.keys.associateWith { UIManager.getColor(it) }

  @Volatile
  var isDark: Boolean = false
    private set

  /** Switches to the dark or light look-and-feel, updates open windows and tells the subscribers. */
  fun setDark(dark: Boolean) {
    if (dark == isDark) return
    isDark = dark
    for ((key, light) in lightDefaults) {
      UIManager.put(key, if (dark) DARK_DEFAULTS.getValue(key) else light)
    }
    Window.getWindows().forEach { SwingUtilities.updateComponentTreeUI(it) }
    ApplicationManager.getApplication().messageBus.syncPublisher(LafManagerListener.TOPIC).lookAndFeelChanged(this)
  }

  companion object {
    private val DARK_DEFAULTS =
      listOf("Panel.background", "Viewport.background", "ScrollPane.background", "ScrollBar.background")
        .associateWith { ColorUIResource(Color(0x2B2D30)) } + ("Label.foreground" to ColorUIResource(Color(0xDFE1E5)))

    @JvmStatic
    fun getInstance(): LafManager = ApplicationManager.getApplication().getService(LafManager::class.java)
  }
}
