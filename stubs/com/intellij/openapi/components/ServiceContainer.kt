// Stands in for the IntelliJ platform's service container (the part of ComponentManager that creates services).
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

/**
 * Creates each service class once, on first request, with a constructor taking [arg]'s type or none.
 * Disposable services are disposed with [owner].
 */
class ServiceContainer(private val owner: Disposable, private val arg: Any?) {
  private val services = HashMap<Class<*>, Any>()

  @Synchronized
  fun <T : Any> get(cls: Class<T>): T {
    services[cls]?.let { return cls.cast(it) }
    val ctors = cls.declaredConstructors
    val ctor =
      ctors.firstOrNull { c -> arg != null && c.parameterCount == 1 && c.parameterTypes[0].isInstance(arg) }
        ?: ctors.first { it.parameterCount == 0 }
    ctor.isAccessible = true
    val instance = cls.cast(if (ctor.parameterCount == 1) ctor.newInstance(arg) else ctor.newInstance())
    services[cls] = instance
    if (instance is Disposable) Disposer.register(owner, instance)
    return instance
  }
}
