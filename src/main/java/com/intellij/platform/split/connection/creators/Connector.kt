package com.intellij.platform.split.connection.creators

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** Makes one kind of transport; null when it cannot. */
interface Connector {
  val name: String
  suspend fun connect(definition: LifetimeDefinition): TransportInfo?
}

internal object Logs {
  val logger: Logger = Logger.getInstance(Logs::class.java)
}
