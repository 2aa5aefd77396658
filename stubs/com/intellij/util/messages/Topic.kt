// Stands in for the IntelliJ platform class com.intellij.util.messages.Topic.
package com.intellij.util.messages

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)

  override fun toString() = displayName
}
