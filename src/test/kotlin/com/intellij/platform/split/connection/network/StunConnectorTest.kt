package com.intellij.platform.split.connection.network

import com.intellij.platform.split.connection.network.quic.StunConnector
import com.intellij.platform.split.connection.network.quic.StunTurnUrl
import com.intellij.platform.split.connection.network.quic.StunTurnUrl.Protocol.STUN
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import org.ice4j.stack.StunStack
import org.ice4j.stack.TransactionID
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread

/** Address of the STUN/TURN server the tests talk to. */
val stunServer: InetSocketAddress =
  (System.getProperty("stun.server") ?: System.getenv("STUN_SERVER") ?: "127.0.0.1:3478").split(":").let { InetSocketAddress(it[0], it[1].toInt()) }

class StunConnectorTest {
  private val udp = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
  private val socket = DatagramSocketWrapper(udp)
  private val lifetime = LifetimeDefinition()
  private val live = StunTurnUrl(STUN, stunServer.hostString, stunServer.port)
  /**
   * The socket is bound only to read a free port and is closed by use, so a binding request sent
   * to that port gets no answer.
   */
  private fun closedPort() = DatagramSocket().use { StunTurnUrl(STUN, "127.0.0.1", it.localPort) }

  @AfterEach
  fun close() {
    lifetime.terminate()
    udp.close()
  }

  /**
   * runBlocking bridges the suspend call, and the two-second timeout bounds how long a server that
   * never answers can hold a test.
   */
  private fun stun(vararg servers: StunTurnUrl) = runBlocking {
    StunConnector.getStunnedAddress(lifetime, servers.toList(), socket, Duration.ofSeconds(2))
  }

  @Test
  fun `server reports the socket's own address`() {
    assertEquals(udp.localSocketAddress, stun(live))
  }

  @Test
  fun `a dead server does not hide the live one`() {
    // The dead server is listed first, so the live one's answer still has to be picked up after
    // the dead one stays silent.
    assertEquals(udp.localSocketAddress, stun(closedPort(), live))
  }

  @Test
  fun `no live server gives null after the timeout`() {
    // With the dead server as the only candidate, the call must end with null once the two-second
    // timeout passes, not with an exception.
    assertNull(stun(closedPort()))
  }

  @Test
  fun `ending the lifetime stops the sending thread and frees the server's packets`() {
    val nested = lifetime.createNested()
    // The future must complete within two seconds while the keep-alive runs every 100 ms;
    // terminating the nested lifetime should then end it.
    StunConnector.maintainStunServerConnection(nested.lifetime, socket, live, Duration.ofMillis(100)).get(2, SECONDS)
    nested.terminate()
    // The sending thread is named after the socket's local address, and no thread with that name
    // may remain after termination.
    assertTrue(Thread.getAllStackTraces().keys.none { it.name == "${udp.localSocketAddress}" })
    val from = CompletableFuture<InetSocketAddress>()
    // The server's reply to a fresh request must now reach the listener for remaining packets,
    // showing the ended connection no longer takes them.
    socket.adviseOnRemainingPackets(lifetime) { address, _ -> from.complete(address) }
    socket.send(request().encode(StunStack()), stunServer)
    assertEquals(stunServer, from.get(2, SECONDS))
  }

  @Test
  fun `a non-STUN datagram is dropped and a response with only XOR-MAPPED-ADDRESS is read`() {
    val reported = InetSocketAddress("192.0.2.7", 1234)
    DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { fake ->
      thread(isDaemon = true) {
        val packet = DatagramPacket(ByteArray(1500), 1500).also { fake.receive(it) }
        val request = Message.decode(packet.data, 0, packet.length) as Request
        val response = MessageFactory.createBindingResponse(request, TransportAddress(reported, Transport.UDP))
        // STUN pairs a response with its request by transaction ID, so the response copies the ID
        // of the request it answers.
        response.transactionID = request.transactionID
        fake.send(DatagramPacket(byteArrayOf(1, 2, 3), 3, packet.socketAddress))
        fake.send(response.encode(StunStack()).let { DatagramPacket(it, it.size, packet.socketAddress) })
      }
      assertEquals(reported, stun(StunTurnUrl(STUN, "127.0.0.1", fake.localPort)))
    }
  }

  /**
   * Each request gets a new random transaction ID, as STUN requires for a new transaction.
   */
  private fun request() = MessageFactory.createBindingRequest().apply { transactionID = TransactionID.createNewTransactionID().bytes }
}
