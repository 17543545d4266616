// Stand-in for the host IDE platform: application services, one instance per class made on first use.
package com.intellij.openapi.components

import java.util.concurrent.ConcurrentHashMap

object ServiceRegistry {
  val instances = ConcurrentHashMap<Class<*>, Any>()
}

inline fun <reified T : Any> service(): T =
  ServiceRegistry.instances.computeIfAbsent(T::class.java) { it.getDeclaredConstructor().newInstance() } as T
