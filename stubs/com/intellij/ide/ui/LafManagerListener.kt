// Stands in for the IntelliJ platform interface com.intellij.ide.ui.LafManagerListener.
package com.intellij.ide.ui

import com.intellij.util.messages.Topic
import java.util.EventListener

fun interface LafManagerListener : EventListener {
  fun lookAndFeelChanged(source: LafManager)

  companion object {
    @JvmField
    val TOPIC: Topic<LafManagerListener> = Topic(LafManagerListener::class.java)
  }
}
