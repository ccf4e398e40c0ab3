// Stand-in for the IDE platform's API, written for this project: the message bus.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.*
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.*

class Topic<L>(val listenerClass: Class<L>, val direction: BroadcastDirection) {
  enum class BroadcastDirection { TO_CHILDREN, NONE, TO_PARENT }
  annotation class ProjectLevel
}

interface MessageBus {
  fun connect(): MessageBusConnection
  fun connect(parent: Disposable): MessageBusConnection
  fun connect(scope: CoroutineScope): MessageBusConnection
  fun <L> syncPublisher(topic: Topic<L>): L
}

interface MessageBusConnection : Disposable {
  fun <L> subscribe(topic: Topic<L>, handler: L)
  fun disconnect()
}

/** A publisher calls every subscriber of its topic, in the order they subscribed. */
internal class MessageBusImpl : MessageBus {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any?>>()

  override fun connect(): MessageBusConnection = object : MessageBusConnection {
    private val mine = CopyOnWriteArrayList<Pair<Topic<*>, Any?>>()
    override fun <L> subscribe(topic: Topic<L>, handler: L) = (topic to handler).let { mine += it; subscribers += it }
    override fun disconnect() {
      subscribers.removeAll(mine)
    }
    override fun dispose() = disconnect()
  }

  override fun connect(parent: Disposable) = connect().also { Disposer.register(parent, it) }
  override fun connect(scope: CoroutineScope) = connect().also { c -> scope.coroutineContext.job.invokeOnCompletion { c.disconnect() } }

  override fun <L> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, m, args ->
      if (m.declaringClass == Any::class.java) return@newProxyInstance m.invoke(topic, *args.orEmpty())
      // Topics match by identity and their broadcast direction is ignored, as this bus has no
      // parent or child buses, unlike the platform's bus, which can also deliver to child buses.
      for ((t, h) in subscribers) if (t === topic) try {
        m.invoke(h, *args.orEmpty())
      } catch (e: InvocationTargetException) {
        throw e.cause!!
      }
      null
    })
}
