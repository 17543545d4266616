/*
 * Runs two demonstrations in sequence. First it queries a STUN server through a loopback UDP
 * socket wrapped in DatagramSocketWrapper. Then it enables the widget service, connects a socket
 * transport to a local listening socket and registers a proxy for a client id in wire storage. It
 * builds the widget model over hand-made state and ping properties, feeds it a ping delay, a
 * connecting state and one frame, and prints what the model holds a second later. A single
 * lifetime owns everything and is terminated at the end.
 */
package com.intellij.platform.split.connection.example

import com.intellij.openapi.client.ClientId
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigInternalWidgetModel
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigurationWidgetService
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.creators.SocketChannelConnector
import com.intellij.platform.split.connection.network.DatagramSocketWrapper
import com.intellij.platform.split.connection.network.quic.StunConnector
import com.intellij.platform.split.connection.network.quic.StunTurnUrl
import com.intellij.platform.split.connection.network.quic.StunTurnUrl.Protocol.STUN
import com.intellij.platform.split.connection.property.ConnectingState
import com.intellij.platform.split.connection.property.ThreadSafeProperty
import com.intellij.platform.split.connection.property.transport.protocol.BytesFrame
import com.intellij.platform.split.connection.widget.WireStats
import com.intellij.platform.split.connection.wire.session.storage.WireProxy
import com.intellij.platform.split.connection.wire.session.storage.WireStorage
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Property
import kotlinx.coroutines.runBlocking
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.time.Duration.Companion.milliseconds

/**
 * Asks the STUN server given as `host [port]` (default 127.0.0.1 3478) for a local UDP socket's external address, then does
 * the control-center tab's part for the widget model over an in-process socket connection, with the ping delay given as the
 * third argument (ms, default 200).
 */
fun main(args: Array<String>) {
  // A non-numeric second argument makes toInt throw before anything starts.
  val server = StunTurnUrl(STUN, args.getOrElse(0) { "127.0.0.1" }, args.getOrNull(1)?.toInt() ?: 3478)
  val lifetime = LifetimeDefinition()
  // Port 0 binds a free local port; use closes the socket when the query is done.
  DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { udp ->
    val external = runBlocking { StunConnector.getStunnedAddress(lifetime.lifetime, listOf(server), DatagramSocketWrapper(udp)) }
    // A null result, meaning no answer, is printed as "nothing (no answer)".
    println("${udp.localSocketAddress} is seen by ${server.host}:${server.portNotNull} as ${external ?: "nothing (no answer)"}")
  }

  // The setter publishes the change on the listener topic because the value differs from the
  // initial false.
  service<ConnectionConfigurationWidgetService>().isEnabled = true
  val clientId = ClientId("example").also { ClientSessionsUtil.currentClientId = it }
  // The listening socket never accepts; the connection completes in its backlog of 1, and nothing
  // reads the far end.
  ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { far ->
    val connector = SocketChannelConnector("example", InetSocketAddress(far.inetAddress, far.localPort), 10.milliseconds)
    // The root lifetime is passed as the definition, so its termination at the end also closes
    // this socket.
    val transport = runBlocking { connector.connect(lifetime) }
    val proxy = WireProxy(transport.session, lifetime.lifetime.coroutineScope, WireStats(transport.name))
    val connectionState = ThreadSafeProperty()
    val storage = WireStorage().apply { register(lifetime.lifetime, clientId, connectionState, proxy) }
    val state = ConnectionConfigurationWidgetState()
    val directPings = Property(0)
    val uiPings = Property(0)
    val model = object : ConnectionConfigInternalWidgetModel(lifetime.lifetime, object : Project { override val name = "example" }) {
      override val componentState get() = state
      override fun getUiPings(project: Project) = uiPings
      override fun getDirectPings(project: Project) = directPings
      override fun getWireStorage() = storage
    }
    // Both subscriptions are made before the values below are set, so those changes happen while
    // the model is already subscribed.
    model.subscribeOnProxyState(lifetime.lifetime)
    model.startWireStatsUpdater(lifetime.lifetime)
    // The text must parse as a whole number to be usable as a duration; "200" is used when no
    // third argument is given.
    model.delayPingDirectProperty.value.set(args.getOrNull(2) ?: "200")
    connectionState.set(ConnectingState)

    proxy.writeFrame(BytesFrame(1, 0, "hello".toByteArray()))
    Thread.sleep(1000) // the wire state and the stats reach the model on the UI thread
    println("pings: direct '${model.pingsDirectProperty.value}', ui '${model.pingUiProperty.value}'")
    println("wire state: ${model.wireConnectionStateProperty.value}")
    // Prints null when no proxy is found for the client id.
    println("one-way delay on the delay emulator: ${storage.findProxy(clientId)?.delayEmulator()?.delay}")
    println("wire stats: ${model.transportSpeedStateProperty.value} (${proxy.stats.sentBytes.get()} bytes written)")
  }
  // Ends every nested lifetime, including the transport's.
  lifetime.terminate()
}
