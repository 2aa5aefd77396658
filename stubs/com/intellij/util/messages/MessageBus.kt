// Stands in for the IntelliJ platform's com.intellij.util.messages.MessageBus and MessageBusConnection.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.multicaster
import java.util.concurrent.CopyOnWriteArrayList

/** Delivers a topic's messages synchronously to the handlers of all open connections. */
class MessageBus {
  private val connections = CopyOnWriteArrayList<MessageBusConnection>()

  /** A connection that ends when [parentDisposable] is disposed. */
  fun connect(parentDisposable: Disposable): MessageBusConnection =
    connect().also { Disposer.register(parentDisposable, it) }

  fun connect(): MessageBusConnection = MessageBusConnection(this).also { connections.add(it) }

  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    multicaster(topic.listenerClass, "publisher($topic)") { connections.flatMap { it.handlers(topic) } }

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
