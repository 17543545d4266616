/*
 * Tests FrameSenderSession, which numbers outgoing byte frames, counts their bytes as pending and,
 * on resync, resends frames the far side has not confirmed. The first test runs over a real TCP
 * pair. The near side stacks QueuedByteChannel, FrameChannel and FrameTransportSession, while the
 * far side is a FrameChannel that feeds every frame into a queue. The second test writes into an
 * in-memory queue to check numbering when several threads send at once.
 */
package com.intellij.platform.split.connection.property

import com.intellij.platform.split.connection.creators.TransportInfo
import com.intellij.platform.split.connection.property.transport.*
import com.intellij.platform.split.connection.property.transport.protocol.*
import com.intellij.platform.split.connection.socket.FrameTransportSession
import com.intellij.platform.split.connection.socket.TransportSession
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.milliseconds

class FrameSenderSessionTest {
  private val def = LifetimeDefinition()

  @AfterEach
  fun end() = def.terminate()

  @Test
  fun framesAreNumberedConfirmedAndResent(): Unit = runBlocking {
    val (near, far) = socketPair()
    def.onTermination { near.close(); far.close() }
    val queued = QueuedByteChannel(def, "near", near, 1.milliseconds)
    val frames = FrameChannel(def, "near", queued).also { it.startReceiving() }
    val transport = TransportInfo("near", FrameTransportSession(frames, queued), def.createNested())
    val session = FrameSenderSession(def, "s", false).also { it.setTransport(transport) }
    val farFrames = FrameChannel(def, "far", far)
    val got = LinkedBlockingQueue<Frame>()
    // The far subscriber is registered before receiving starts, and the 200 ms sleep lets the
    // subscription settle first.
    farFrames.subscribe(def, { true }, { got.put(it) })
    Thread.sleep(200)
    farFrames.startReceiving(); farFrames.start()

    // Payloads of 1, 2 and 3 bytes give sequence numbers 1 to 3 and 1 + 2 + 3 = 6 pending bytes.
    for (i in 1..3) session.sendBytes(ByteArray(i))
    val received = List(3) { got.poll(5, TimeUnit.SECONDS) as BytesFrame }
    assertEquals(listOf(1, 2, 3), received.map { it.sequenceNumber })
    assertEquals(6L, session.getPendingBytes())

    val farSession = FrameSenderSession(def, "far", false)
    // A fresh session accepts frames 1, 2 and 3 in turn but refuses frame 2 a second time.
    assertTrue(received.all { farSession.acceptFrame(it) })
    assertFalse(farSession.acceptFrame(received[1]))

    withTimeout(5000) {
      // The helper thread waits for the AckFrame that resync writes and answers
      // ConfirmedConnectResult(2), since resync blocks until it gets that reply.
      val ack = Thread { (got.poll(5, TimeUnit.SECONDS) as AckFrame).let { farFrames.send(ConfirmedConnectResult(2)) } }
      ack.start()
      session.resync(transport)
      ack.join()
    }
    // With frames 1 and 2 confirmed, only frame 3 stays pending, which is 3 bytes, and it is sent
    // again.
    assertEquals(3L, session.getPendingBytes())
    assertEquals(3, (got.poll(5, TimeUnit.SECONDS) as BytesFrame).sequenceNumber)

    session.disconnect()
    // After disconnect, send must throw IllegalStateException instead of queueing the frame.
    assertThrows<IllegalStateException> { session.send(CloseFrame) }
  }

  @Test
  fun framesSentFromSeveralThreadsAreAllAcceptedInOrder() {
    val written = LinkedBlockingQueue<Frame>()
    val memory = object : TransportSession {
      override val isConnected = true
      override suspend fun receiveFrame(): ConnectResult = awaitCancellation()
      override fun writeFrame(frame: Frame) = written.put(frame)
    }
    val session = FrameSenderSession(def, "s", false).also { it.setTransport(TransportInfo("memory", memory, def.createNested())) }
    // Four threads send 5000 frames each, 20000 in all, and the far session must accept every one
    // of them in the order written.
    List(4) { thread { repeat(5000) { session.sendBytes(ByteArray(1)) } } }.forEach { it.join() }
    val farSession = FrameSenderSession(def, "far", false)
    val accepted = List(20000) { farSession.acceptFrame(written.poll(5, TimeUnit.SECONDS) as BytesFrame) }
    assertEquals(20000, accepted.count { it })
  }
}
