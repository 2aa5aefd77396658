// Stands in for the IntelliJ platform class com.intellij.util.EventDispatcher.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.EventListener
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps listeners of one interface; a call on [multicaster] reaches each of them in order. */
class EventDispatcher<T : EventListener> private constructor(listenerClass: Class<T>) {
  private val listeners = CopyOnWriteArrayList<T>()

  @Suppress("UNCHECKED_CAST")
  val multicaster: T =
    Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { proxy, method, args ->
      when (method.name) {
        "equals" -> proxy === args?.get(0)
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "multicaster(${listenerClass.name})"
        else -> {
          for (listener in listeners) {
            try {
              method.invoke(listener, *(args ?: emptyArray()))
            } catch (e: InvocationTargetException) {
              throw e.targetException
            }
          }
          null
        }
      }
    } as T

  /** Adds [listener] until [parentDisposable] is disposed. */
  fun addListener(listener: T, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  companion object {
    @JvmStatic
    fun <T : EventListener> create(listenerClass: Class<T>): EventDispatcher<T> = EventDispatcher(listenerClass)
  }
}
