// Stands in for the IntelliJ platform class com.intellij.ui.ClientProperty.
package com.intellij.ui

import java.awt.Component
import javax.swing.JComponent

object ClientProperty {
  /** The client property [key] of [component], or null when it has none or is no JComponent. */
  @JvmStatic
  fun get(component: Component?, key: Any): Any? = (component as? JComponent)?.getClientProperty(key)
}
