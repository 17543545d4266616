/*
 * Tests QuicClientStreamTransport against a plain UDP peer that never answers, so no QUIC
 * handshake can finish. withLoopback opens two loopback sockets, wraps one as the local side,
 * hands over the other as the silent peer and closes both when the block ends. quicThreadAlive
 * looks for a live thread whose name ends with the peer address. It skips names that start with
 * "Datagram", so only the transport's own thread counts.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.DatagramSocketWrapper
import com.intellij.platform.split.connection.property.ActiveValue
import com.intellij.platform.split.connection.property.ConnectionFailedState
import com.intellij.platform.split.connection.property.ThreadSafeProperty
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.time.Duration

class QuicClientStreamTransportTest {
  private fun withLoopback(block: (DatagramSocketWrapper, DatagramSocket, InetSocketAddress) -> Unit) =
    DatagramSocket(0, InetAddress.getLoopbackAddress()).use { peer ->
      DatagramSocket(0, InetAddress.getLoopbackAddress()).use { local ->
        block(DatagramSocketWrapper(local), peer, peer.localSocketAddress as InetSocketAddress)
      }
    }

  private fun quicThreadAlive(peer: InetSocketAddress) =
    Thread.getAllStackTraces().keys.any { it.isAlive && it.name.endsWith("$peer") && !it.name.startsWith("Datagram") }

  // The ALPN names are hidden strings, hence empty: quiche refuses them with QUICHE_ERR_TLS_FAIL
  @Test
  fun `refused handshake fails the connection with quiche's error and sends nothing`() = withLoopback { socket, peer, peerAddress ->
    val lifetime = LifetimeDefinition()
    val transport = QuicClientStreamTransport(lifetime, socket, peerAddress, "localhost", Duration.ofSeconds(5))
    // The deadline is five seconds in nanoseconds, and the loop polls every 10 ms until connected
    // stops being active.
    val deadline = System.nanoTime() + 5_000_000_000
    while (ThreadSafeProperty.isActive(transport.connected) && System.nanoTime() < deadline) Thread.sleep(10)
    val state = transport.connected.value
    // The state is also printed in the failure message, so a mismatch shows what was reached
    // instead.
    assertTrue(state is ConnectionFailedState && "QUICHE_ERR_TLS_FAIL(-10)" in state.error.message!!, "$state")
    // If the peer sees no datagram within 300 ms, the failed handshake sent nothing out.
    peer.soTimeout = 300
    assertThrows<SocketTimeoutException> { peer.receive(DatagramPacket(ByteArray(2048), 2048)) }
    lifetime.terminate()
    // Terminating the lifetime after the failure must not replace the failed state.
    assertTrue(transport.connected.value is ConnectionFailedState)
    assertTrue(!quicThreadAlive(peerAddress))
  }

  @Test
  fun `ended lifetime stops the thread before it talks to the peer`() = withLoopback { socket, _, peerAddress ->
    val lifetime = LifetimeDefinition().apply { terminate() }
    val transport = QuicClientStreamTransport(lifetime, socket, peerAddress, "localhost", Duration.ofSeconds(5))
    // connected stays ActiveValue: it never moves on to a failure or to a connected state, and no
    // thread is left running.
    assertEquals(ActiveValue, transport.connected.value)
    assertTrue(!quicThreadAlive(peerAddress))
  }
}
