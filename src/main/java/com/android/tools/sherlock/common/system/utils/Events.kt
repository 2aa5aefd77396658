package com.android.tools.sherlock.common.system.utils

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** Listener plumbing for models. */
object Events {
  /** Base of model listeners. */
  interface Listener {
    /** Called when loading fails. */
    fun onFailure(t: Throwable) {}
  }

  /** The listeners of one interface [cls]; [fire] gives an [L] that calls each of them in turn. */
  class Listeners<L>(private val cls: Class<L>) {
    private val listeners = CopyOnWriteArrayList<L>()

    private val broadcaster: L by lazy {
      cls.cast(Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { proxy, method, args ->
        if (method.declaringClass == Any::class.java) {
          when (method.name) {
            "equals" -> proxy === args[0]
            "hashCode" -> System.identityHashCode(proxy)
            else -> "Listeners(${cls.simpleName})"
          }
        } else {
          for (l in listeners) {
            try {
              method.invoke(l, *(args ?: emptyArray()))
            } catch (e: InvocationTargetException) {
              throw e.cause ?: e
            }
          }
          null
        }
      })
    }

    fun add(listener: L) {
      listeners.add(listener)
    }

    fun remove(listener: L) {
      listeners.remove(listener)
    }

    fun fire(): L = broadcaster
  }
}
