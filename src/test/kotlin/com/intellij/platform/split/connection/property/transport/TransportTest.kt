/*
 * Tests the byte and frame layers over a loopback TCP pair made by socketPair. QueuedByteChannel
 * takes writes and passes them to the socket in order, and it closes when its lifetime ends.
 * FrameChannel encodes frames on the sending side and, on the receiving side, offers both a
 * pulling receive and pushing subscribers. Each test gets a fresh pair, which is closed together
 * with the lifetime.
 */
package com.intellij.platform.split.connection.property.transport

import com.intellij.platform.split.connection.property.transport.protocol.*
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.*
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.milliseconds

/**
 * The server socket is closed once accept returns, and the two connected channels stay open for
 * the caller.
 */
fun socketPair(): Pair<SocketChannel, SocketChannel> = ServerSocketChannel.open().use { server ->
  server.bind(InetSocketAddress("127.0.0.1", 0))
  // The connect completes through the listen backlog, so one thread can open both ends without
  // deadlock.
  SocketChannel.open(server.localAddress) to server.accept()
}

class TransportTest {
  private val def = LifetimeDefinition()
  private val pair = socketPair()

  @AfterEach
  fun end() { def.terminate(); pair.first.close(); pair.second.close() }

  @Test
  fun queuedWritesArriveInOrderAndStopWithLifetime() {
    val queued = QueuedByteChannel(def, "q", pair.first, 1.milliseconds)
    // write reports the number of bytes it took from the buffer.
    assertEquals(3, queued.write(ByteBuffer.wrap(byteArrayOf(1, 2, 3))))
    assertEquals(2, queued.write(ByteBuffer.wrap(byteArrayOf(4, 5))))
    val got = ByteBuffer.allocate(5)
    while (got.hasRemaining()) pair.second.read(got)
    assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), got.array())
    def.terminate()
    // Once the lifetime has ended, a further write throws ClosedChannelException.
    assertThrows<ClosedChannelException> { queued.write(ByteBuffer.wrap(byteArrayOf(6))) }
  }

  @Test
  fun framesRoundTripThroughReceiveAndSubscribe(): Unit = runBlocking {
    val sender = FrameChannel(def, "a", QueuedByteChannel(def, "a", pair.first, 1.milliseconds))
    val receiver = FrameChannel(def, "b", pair.second)
    receiver.startReceiving()
    sender.send(IgnorableFrame)
    sender.send(AckFrame.create(7))
    sender.send(CloseFrame)
    sender.send(BytesFrame(1, 0, byteArrayOf(9, 8)))
    withTimeout(5000) {
      // The first receive skips IgnorableFrame and returns the AckFrame, and the receive after it
      // throws ProtocolException instead of returning a frame.
      assertEquals(7, (receiver.receive() as AckFrame).confirmedNumber)
      assertThrows<ProtocolException> { runBlocking { receiver.receive() } }
    }
    val got = LinkedBlockingQueue<Frame>()
    // The filter passes only BytesFrame, and the frame sent after the close still reaches this
    // subscriber once start runs.
    receiver.subscribe(def, { it is BytesFrame }, { got.put(it) })
    Thread.sleep(200)
    receiver.start()
    val bytes = got.poll(5, TimeUnit.SECONDS) as BytesFrame
    assertEquals(1, bytes.sequenceNumber)
    assertArrayEquals(byteArrayOf(9, 8), bytes.bytes)
  }

  @Test
  fun negativeLengthIsRefused() {
    val receiver = FrameChannel(def, "b", pair.second)
    val errors = LinkedBlockingQueue<Throwable>()
    receiver.subscribeErrors(def) { errors.put(it) }
    Thread.sleep(200)
    receiver.startReceiving()
    receiver.start()
    // The four bytes form a big-endian -1 where a length is expected, and error subscribers must
    // get an IllegalStateException.
    pair.first.write(ByteBuffer.allocate(4).putInt(-1).flip())
    assertTrue(errors.poll(5, TimeUnit.SECONDS) is IllegalStateException)
  }
}
