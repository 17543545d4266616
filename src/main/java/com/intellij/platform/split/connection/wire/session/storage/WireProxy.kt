package com.intellij.platform.split.connection.wire.session.storage

import com.intellij.platform.split.connection.property.transport.protocol.ConnectResult
import com.intellij.platform.split.connection.property.transport.protocol.Frame
import com.intellij.platform.split.connection.socket.TransportSession
import com.intellij.platform.split.connection.widget.WireStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds

/** The delay added to every frame a proxy sends. */
class DelayEmulator {
  @Volatile
  var delay: Duration = Duration.ZERO
    private set

  fun applyDelay(delay: Duration) {
    this.delay = delay
  }
}

/**
 * A [TransportSession] over [session] that sends each frame once its emulated delay has passed, in order,
 * and counts the bytes both ways in [stats].
 */
class WireProxy(private val session: TransportSession, scope: CoroutineScope, val stats: WireStats) : TransportSession by session {
  private val delayEmulator = DelayEmulator()
  private val delayed = Channel<Pair<Long, Frame>>(Channel.UNLIMITED)

  init {
    scope.launch {
      for ((due, frame) in delayed) {
        delay((due - System.nanoTime()).nanoseconds)
        session.writeFrame(frame)
      }
    }
  }

  fun delayEmulator(): DelayEmulator = delayEmulator

  override fun writeFrame(frame: Frame) {
    stats.sentBytes.addAndGet(frame.buffer.remaining().toLong())
    delayed.trySend(System.nanoTime() + delayEmulator.delay.inWholeNanoseconds to frame)
  }

  override suspend fun receiveFrame(): ConnectResult =
    session.receiveFrame().also { stats.receivedBytes.addAndGet(it.buffer.remaining().toLong()) }
}
