/*
 * Opens a TCP socket channel to a fixed address and wraps it first in a queued byte channel and
 * then in a frame channel. All of them are tied to one nested lifetime, which becomes the
 * transport's, so ending the transport closes the socket.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.property.transport.FrameChannel
import com.intellij.platform.split.connection.property.transport.QueuedByteChannel
import com.intellij.platform.split.connection.socket.FrameTransportSession
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.nio.channels.SocketChannel
import kotlin.time.Duration

/** Connects a socket channel to [address]: frames over a queued byte channel. */
class SocketChannelConnector(override val name: String, private val address: InetSocketAddress, private val flushTimeout: Duration) : Connector {
  override suspend fun connect(definition: LifetimeDefinition): TransportInfo {
    // Opening blocks until connected, so it runs on the IO dispatcher; a failure to connect is
    // thrown to the caller.
    val socket = withContext(Dispatchers.IO) { SocketChannel.open(address) }
    val nested = definition.createNested()
    nested.onTermination { socket.close() }
    val queued = QueuedByteChannel(nested, name, socket, flushTimeout)
    val frames = FrameChannel(nested, name, queued)
    // Receiving starts before the transport is returned.
    frames.startReceiving()
    return TransportInfo(name, FrameTransportSession(frames, queued), nested)
  }
}
