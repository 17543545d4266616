/*
 * Tests how CreatorRegistry.connect races a list of Connector instances and hands back a future of
 * the TransportInfo that wins. The fakes from fake wrap a stub session in which only isConnected
 * matters. This lets each test decide whether an attempt returns null, throws, or reports a
 * connected or unconnected session. All tests share one LifetimeDefinition. It is terminated after
 * each test, which also runs whatever cleanup the test registered on it.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.property.transport.protocol.*
import com.intellij.platform.split.connection.socket.TransportSession
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.milliseconds

class CreatorRegistryTest {
  private val def = LifetimeDefinition()

  @AfterEach
  fun end() = def.terminate()

  /**
   * Only isConnected carries meaning here: receiveFrame fails if it is ever called, and writeFrame
   * throws every frame away.
   */
  private fun session(connected: Boolean) = object : TransportSession {
    override val isConnected = connected
    override suspend fun receiveFrame(): ConnectResult = error("none")
    override fun writeFrame(frame: Frame) {}
  }

  /**
   * The default result nests its lifetime under the definition the registry passes to connect, so
   * terminating that definition also ends the fake transport.
   */
  private fun fake(name: String, connected: Boolean, result: (LifetimeDefinition) -> TransportInfo? = {
    TransportInfo(name, session(connected), it.createNested())
  }) = object : Connector {
    override val name = name
    override suspend fun connect(definition: LifetimeDefinition) = result(definition)
  }

  @Test
  fun socketConnectorCompletesTheSession() {
    val server = ServerSocketChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
    // Closing the server on termination frees the port even when an assertion fails first.
    def.onTermination { server.close() }
    val connector = SocketChannelConnector("tcp", server.localAddress as InetSocketAddress, 1.milliseconds)
    // The TCP connect completes through the listen backlog, so the future can finish before accept
    // is called on the next line.
    val info = CreatorRegistry(def, listOf(connector)).connect("s", "local").get(5, TimeUnit.SECONDS)
    val far = server.accept()
    info.session.writeFrame(CloseFrame)
    val got = ByteBuffer.allocate(5)
    // A single read may return fewer than five bytes, so the loop reads until the buffer is full.
    while (got.hasRemaining()) far.read(got)
    assertEquals(1, got.getInt(0))
    assertTrue(info.session.isConnected)
  }

  @Test
  fun nullThrowingAndRejectedAttemptsFailTheSession() {
    // The three attempts cover a null result, a thrown exception and a session that reports itself
    // unconnected; none of them may count as success.
    val connectors = listOf(fake("null", true) { null }, fake("throws", true) { error("boom") }, fake("closed", false))
    val future = CreatorRegistry(def, connectors).connect("s", "nowhere")
    assertThrows<ExecutionException> { future.get(5, TimeUnit.SECONDS) }
  }

  @Test
  fun laterTransportIsTerminatedWhenSessionAlreadyConnected() {
    val first = fake("first", true)
    var late: TransportInfo? = null
    // The 300 ms sleep makes sure the first connector wins, and late records the transport built
    // after that.
    val second = fake("second", true) { d ->
      Thread.sleep(300)
      TransportInfo("late", session(true), d.createNested()).also { late = it }
    }
    val info = CreatorRegistry(def, listOf(first, second)).connect("s", "x").get(5, TimeUnit.SECONDS)
    assertEquals("first", info.name)
    // The one-second wait leaves time for the slow attempt to finish and for the registry to
    // terminate the losing transport.
    Thread.sleep(1000)
    assertFalse(late!!.definition.isAlive)
    assertTrue(info.definition.isAlive)
  }
}
