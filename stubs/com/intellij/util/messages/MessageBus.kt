// Stands in for the IntelliJ platform's com.intellij.util.messages.MessageBus and MessageBusConnection.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** Delivers a topic's messages synchronously to the handlers of all open connections. */
class MessageBus {
  private val connections = CopyOnWriteArrayList<MessageBusConnection>()

  /** A connection that ends when [parentDisposable] is disposed. */
  fun connect(parentDisposable: Disposable): MessageBusConnection =
    connect().also { Disposer.register(parentDisposable, it) }

  fun connect(): MessageBusConnection = MessageBusConnection(this).also { connections.add(it) }

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      when (method.name) {
        "equals" -> proxy === args?.get(0)
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "publisher($topic)"
        else -> {
          for (handler in connections.flatMap { it.handlers(topic) }) {
            try {
              method.invoke(handler, *(args ?: emptyArray()))
            } catch (e: InvocationTargetException) {
              throw e.targetException
            }
          }
          null
        }
      }
    } as L

  internal fun remove(connection: MessageBusConnection) {
    connections.remove(connection)
  }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscriptions.add(topic to handler)
  }

  internal fun handlers(topic: Topic<*>): List<Any> = subscriptions.filter { it.first === topic }.map { it.second }

  override fun dispose() {
    subscriptions.clear()
    bus.remove(this)
  }
}
