/*
 * Declares a transport of whole frames: sending, a suspending receive of handshake frames, start
 * calls, and handlers for filtered frames and for errors that last as long as their Lifetime.
 */
package com.intellij.platform.split.connection.property.transport

import com.intellij.platform.split.connection.property.transport.protocol.ConnectResult
import com.intellij.platform.split.connection.property.transport.protocol.Frame
import com.jetbrains.rd.util.lifetime.Lifetime

/** Sends and receives whole frames. */
interface FrameTransport {
  fun send(frame: Frame)
  suspend fun receive(): ConnectResult
  fun start()
  fun startReceiving()
  fun subscribe(lifetime: Lifetime, filter: (Frame) -> Boolean, handler: (Frame) -> Unit)
  fun subscribeErrors(lifetime: Lifetime, handler: (Throwable) -> Unit)
}
