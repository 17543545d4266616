package com.intellij.platform.split.connection.example

import com.intellij.platform.split.connection.network.DatagramSocketWrapper
import com.intellij.platform.split.connection.network.quic.StunConnector
import com.intellij.platform.split.connection.network.quic.StunTurnUrl
import com.intellij.platform.split.connection.network.quic.StunTurnUrl.Protocol.STUN
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import java.net.DatagramSocket
import java.net.InetAddress

/** Asks the STUN server given as `host [port]` (default 127.0.0.1 3478) for a local UDP socket's external address. */
fun main(args: Array<String>) {
  val server = StunTurnUrl(STUN, args.getOrElse(0) { "127.0.0.1" }, args.getOrNull(1)?.toInt() ?: 3478)
  val lifetime = LifetimeDefinition()
  DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { udp ->
    val external = runBlocking { StunConnector.getStunnedAddress(lifetime.lifetime, listOf(server), DatagramSocketWrapper(udp)) }
    println("${udp.localSocketAddress} is seen by ${server.host}:${server.portNotNull} as ${external ?: "nothing (no answer)"}")
  }
  lifetime.terminate()
}
