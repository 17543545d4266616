package com.intellij.platform.split.connection.property.transport.protocol

import java.nio.ByteBuffer

/** A unit of the frame protocol; [buffer] holds its encoding: a one-byte kind, then the kind's fields. */
sealed class Frame(private val kind: Byte) {
  val buffer: ByteBuffer
    get() = ByteBuffer.allocate(1 + payloadSize()).put(kind).also { writePayload(it) }.flip()

  protected open fun payloadSize(): Int = 0
  protected open fun writePayload(buffer: ByteBuffer) {}

  override fun toString(): String = javaClass.simpleName

  internal companion object {
    const val ACK: Byte = 1
    const val CONFIRMED: Byte = 2
    const val BYTES: Byte = 3
    const val CLOSE: Byte = 4
    const val IGNORABLE: Byte = 5
  }
}

/** A frame of the connection handshake, returned by `receive()`. */
sealed class ConnectResult(kind: Byte, val confirmedNumber: Int) : Frame(kind) {
  override fun payloadSize(): Int = 4
  override fun writePayload(buffer: ByteBuffer) {
    buffer.putInt(confirmedNumber)
  }

  override fun toString(): String = "${javaClass.simpleName}($confirmedNumber)"
}

/** Tells the far side the number of the last frame received here. */
class AckFrame private constructor(confirmedNumber: Int) : ConnectResult(ACK, confirmedNumber) {
  companion object {
    fun create(confirmedNumber: Int): AckFrame = AckFrame(confirmedNumber)
  }
}

/** The answer to an [AckFrame]: the number of the last frame the far side received. */
class ConfirmedConnectResult(confirmedNumber: Int) : ConnectResult(CONFIRMED, confirmedNumber)

/** Numbered data, carrying the number of the last frame its sender received. */
class BytesFrame(val sequenceNumber: Int, val confirmedNumber: Int, val bytes: ByteArray) : Frame(BYTES) {
  val size: Int get() = bytes.size

  override fun payloadSize(): Int = 8 + bytes.size
  override fun writePayload(buffer: ByteBuffer) {
    buffer.putInt(sequenceNumber).putInt(confirmedNumber).put(bytes)
  }

  override fun toString(): String = "BytesFrame(#$sequenceNumber, confirmed $confirmedNumber, $size bytes)"
}

/** Ends the session. */
object CloseFrame : Frame(CLOSE)

/** A frame the handshake skips (keep-alive). */
object IgnorableFrame : Frame(IGNORABLE)

object FrameDecoder {
  /** Decodes what [Frame.buffer] encodes. */
  fun decode(buffer: ByteBuffer): Frame = when (val kind = buffer.get()) {
    Frame.ACK -> AckFrame.create(buffer.getInt())
    Frame.CONFIRMED -> ConfirmedConnectResult(buffer.getInt())
    Frame.BYTES -> BytesFrame(buffer.getInt(), buffer.getInt(), ByteArray(buffer.remaining()).also { buffer.get(it) })
    Frame.CLOSE -> CloseFrame
    Frame.IGNORABLE -> IgnorableFrame
    else -> throw IllegalStateException("Unknown frame kind $kind")
  }
}

class ProtocolException(expectedClass: Class<*>, frame: Frame) :
  Exception("Expected ${expectedClass.simpleName}, received $frame")
