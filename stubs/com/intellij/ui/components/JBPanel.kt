// Stands in for the IntelliJ platform class com.intellij.ui.components.JBPanel.
package com.intellij.ui.components

import java.awt.LayoutManager
import javax.swing.JPanel

open class JBPanel<T : JBPanel<T>>(layout: LayoutManager?) : JPanel(layout)
