package com.intellij.platform.split.connection.socket

import com.intellij.platform.split.connection.property.transport.FrameTransport
import com.intellij.platform.split.connection.property.transport.protocol.ConnectResult
import com.intellij.platform.split.connection.property.transport.protocol.Frame
import java.nio.channels.Channel

interface ChannelHandle {
  val name: String
}

/** One connection to the far side, as a session uses it. */
interface TransportSession {
  val isConnected: Boolean
  suspend fun receiveFrame(): ConnectResult
  fun writeFrame(frame: Frame)
}

/** A [TransportSession] over [transport], connected while [channel] is open. */
class FrameTransportSession(private val transport: FrameTransport, private val channel: Channel) : TransportSession {
  override val isConnected: Boolean
    get() = channel.isOpen

  override suspend fun receiveFrame(): ConnectResult = transport.receive()

  override fun writeFrame(frame: Frame) = transport.send(frame)
}
