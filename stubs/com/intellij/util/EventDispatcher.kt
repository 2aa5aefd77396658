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

  val multicaster: T = multicaster(listenerClass, "multicaster") { listeners }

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

/** A proxy of [listenerClass] whose calls reach each of [targets] in order; [name] is its toString. */
@Suppress("UNCHECKED_CAST")
internal fun <T> multicaster(listenerClass: Class<T>, name: String, targets: () -> Iterable<Any>): T =
  Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { proxy, method, args ->
    when (method.name) {
      "equals" -> proxy === args?.get(0)
      "hashCode" -> System.identityHashCode(proxy)
      "toString" -> name
      else -> {
        for (target in targets()) {
          try {
            method.invoke(target, *(args ?: emptyArray()))
          } catch (e: InvocationTargetException) {
            throw e.targetException
          }
        }
        null
      }
    }
  } as T
