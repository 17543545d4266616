package com.intellij.platform.split.connection.wire.session.storage

import com.intellij.openapi.client.ClientId
import com.intellij.platform.split.connection.property.ConnectingState
import com.intellij.platform.split.connection.property.ThreadSafeProperty
import com.intellij.platform.split.connection.widget.WireStatsRegistryService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.util.concurrent.ConcurrentHashMap

/** The wires of the client sessions (their proxies' stats registered meanwhile), each with its connection state and the proxy its frames go through. */
class WireStorage {
  private val entriesByClient = ConcurrentHashMap<ClientId, WireEntry>()

  /** Registers the wire of [clientId] while [lifetime] lasts. */
  fun register(lifetime: Lifetime, clientId: ClientId, connectionState: ThreadSafeProperty, proxy: WireProxy?): WireEntry {
    val entry = WireEntry(WireConnection(WireModel(lifetime, connectionState, proxy)))
    entriesByClient[clientId] = entry
    proxy?.let { WireStatsRegistryService.getInstance().registeredWires += it.stats }
    lifetime.onTermination {
      entriesByClient.remove(clientId, entry)
      proxy?.let { WireStatsRegistryService.getInstance().registeredWires -= it.stats }
    }
    return entry
  }

  fun findEntry(clientId: ClientId): WireEntry? = entriesByClient[clientId]

  fun entries(): Collection<WireEntry> = entriesByClient.values

  fun findProxy(clientId: ClientId): WireProxy? = findEntry(clientId)?.connection()?.model()?.proxy()
}

class WireEntry(private val connection: WireConnection) {
  fun connection(): WireConnection = connection
}

class WireConnection(private val model: WireModel) {
  fun model(): WireModel = model
}

/** A wire's state: [connected] once its transport has established the connection. */
class WireModel(lifetime: Lifetime, private val connectionState: ThreadSafeProperty, private val proxy: WireProxy?) {
  val connected: IPropertyView<Boolean> = Property(false).also { connected ->
    connectionState.advise(lifetime) { connected.set(it == ConnectingState) }
  }

  fun connectionState(): ThreadSafeProperty = connectionState

  fun proxy(): WireProxy? = proxy
}
