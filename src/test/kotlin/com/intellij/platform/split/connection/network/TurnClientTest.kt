/*
 * Tests TurnClient against the shared STUN/TURN server address, with user "test" and password
 * "secret" unless a test overrides them. One test starts its own turnserver process instead. Every
 * client reuses the class's loopback UDP socket and lifetime, and both are closed after each test.
 * The tests call allocate, createPermission, channelBind and refreshAllocation, then inspect the
 * channel records in client.socket.peersByChannel.
 */
package com.intellij.platform.split.connection.network

import com.intellij.platform.split.connection.network.turn.TurnClient
import com.intellij.platform.split.connection.network.turn.TurnError
import com.intellij.platform.split.connection.network.turn.data.ChannelState
import com.intellij.platform.split.connection.network.turn.keepAliveLoop
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class TurnClientTest {
  private val udp = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
  private val lifetime = LifetimeDefinition()
  /**
   * Nothing has to listen on this peer port, because the tests only install permissions and
   * channel bindings on the server.
   */
  private val peer = TransportAddress("127.0.0.1", 40000, Transport.UDP)

  private fun client(password: String = "secret") = TurnClient(lifetime, stunServer, "test", password, DatagramSocketWrapper(udp))

  @AfterEach
  fun close() {
    lifetime.terminate()
    udp.close()
  }

  @Test
  fun `allocation, permission and channel bind`() = runBlocking {
    val client = client()
    client.allocate()
    // With the server on loopback, the relayed address of the allocation must also be a loopback
    // address.
    assertEquals(InetAddress.getByName("127.0.0.1"), client.activeAllocationOrNull!!.relayedAddress.address)
    client.createPermission(peer)
    client.channelBind('\u4000', peer)
    // getValue throws if channelBind did not record the channel under its number.
    val channel = client.socket.peersByChannel.getValue('\u4000')
    assertEquals(ChannelState.ACTIVE, channel.state.get())
    assertFalse(channel.isRefreshRequired)

    assertThrows<TurnError> { client.channelBind('\u0001', peer) } // out of the channel number range: refused
    assertFalse('\u0001' in client.socket.peersByChannel)
  }

  @Test
  fun `keep-alive loop keeps a short allocation alive past its lifetime`() {
    // a server of our own that grants 3 s allocations and lets nonces go stale after 1 s
    val port = DatagramSocket().use { it.localPort }
    val server = try {
      ProcessBuilder("turnserver", "-n", "--listening-ip=127.0.0.1", "--listening-port=$port", "--relay-ip=127.0.0.1",
                     "--allow-loopback-peers", "--lt-cred-mech", "--user=test:secret", "--realm=example.org", "--no-tls", "--no-dtls", "--no-cli",
                     "--min-port=49241", "--max-port=49260", "--max-allocate-lifetime=3", "--stale-nonce=1").redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    }
    catch (e: java.io.IOException) {
      // When the executable cannot be started, assumeTrue(false) skips the test instead of failing
      // it.
      return assumeTrue(false, "no turnserver: $e")
    }
    try {
      // Nothing checks that the server is ready, so half a second is left for it to start
      // listening.
      Thread.sleep(500)
      val client = TurnClient(lifetime, InetSocketAddress("127.0.0.1", port), "test", "secret", DatagramSocketWrapper(udp), 3.seconds, 600.milliseconds)
      runBlocking {
        client.allocate()
        client.channelBind('\u4001', peer)
        val allocation = client.activeAllocationOrNull!!
        val loop = LifetimeDefinition()
        // The loop runs on the IO dispatcher every 200 ms for 4.5 s, which is past the 3 s
        // allocation lifetime and past several one-second nonce expiries.
        val job = launch(Dispatchers.IO) { client.keepAliveLoop(loop, 200.milliseconds) }
        delay(4500)
        loop.terminate()
        job.join()
        // Once the loop's lifetime has ended and the job has been joined, the running flag must be
        // cleared.
        assertFalse(client.isKeepAliveThreadRunning.get())
        assertTrue(allocation.lifetime.isAlive)
        // This refresh succeeds only if the keep-alive stopped the 3 s allocation from expiring on
        // the server.
        client.refreshAllocation() // the server still knows the allocation
        assertEquals(ChannelState.ACTIVE, client.socket.peersByChannel.getValue('\u4001').state.get())
      }
    }
    finally {
      // Destroying the process in finally keeps it from outliving a failed test.
      server.destroy()
    }
  }

  @Test
  fun `wrong credentials end in TurnError`() {
    // A wrong password must surface as TurnError, not as a timeout or some other exception type.
    assertThrows<TurnError> { runBlocking { client(password = "wrong").allocate() } }
  }
}
