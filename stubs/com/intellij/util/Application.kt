// Stand-in for the host IDE platform: the application and its message bus.
package com.intellij.util

import com.intellij.util.messages.Topic
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class MessageBus {
  private val subscribers = ConcurrentHashMap<Topic<*>, CopyOnWriteArrayList<Any>>()

  fun <L : Any> subscribers(topic: Topic<L>): MutableList<Any> = subscribers.computeIfAbsent(topic) { CopyOnWriteArrayList() }

  /** A publisher that calls every current subscriber of [topic] on the caller's thread. */
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    topic.listenerClass.cast(Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance null
      subscribers(topic).forEach { method.invoke(it, *(args ?: emptyArray())) }
      null
    })
}

class Application {
  val messageBus = MessageBus()
}

val application: Application = Application()
