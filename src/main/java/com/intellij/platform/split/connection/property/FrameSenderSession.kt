/*
 * Keeps an ordered, resendable stream of byte frames over a transport that can be dropped and
 * replaced. sendBytes numbers each BytesFrame and queues it in a channel. One IO coroutine drains
 * the channel, adds each frame to a pending queue and writes it when a transport is set.
 * acceptFrame handles each received BytesFrame: its confirmed number trims the pending queue and
 * its sequence number advances the received counter. After a new transport is set, resync
 * exchanges numbers with the peer and rewrites what is still pending; it holds the same mutex as
 * the writer, so the writer cannot write new frames in between.
 */
package com.intellij.platform.split.connection.property

import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.platform.split.connection.property.transport.protocol.AckFrame
import com.intellij.platform.split.connection.property.transport.protocol.BytesFrame
import com.intellij.platform.split.connection.property.transport.protocol.CloseFrame
import com.intellij.platform.split.connection.property.transport.protocol.ConfirmedConnectResult
import com.intellij.platform.split.connection.property.transport.protocol.ConnectResult
import com.intellij.platform.split.connection.property.transport.protocol.Frame
import com.intellij.platform.split.connection.property.ConnectionController
import com.intellij.platform.split.connection.socket.TransportSession
import com.intellij.platform.split.connection.creators.TransportInfo
import com.intellij.platform.split.connection.settings.ConnectionSettings
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.IOException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext

class FrameSenderSession(
  lifetime: Lifetime,
  sessionName: String,
  loggingEnabled: Boolean,
) : ConnectionController {
  /**
   * Prefix of every log line and of the error thrown when no transport is set.
   */
  override val name: String =
    decryptString(-1667079330 - -(-23723).toChar().code, 1667079330 - (-14017).toChar().code, 53147592351197L.toInt()) + sessionName

  /**
   * Starts at 1, so the first outgoing data frame is numbered 1; it is only advanced inside
   * sendBytes under its own lock.
   */
  private val nextSequenceNumber = AtomicInteger(1)

  /**
   * Highest sequence number accepted from the peer, 0 until one arrives; every outgoing BytesFrame
   * and resync's AckFrame carry it as the confirmed number.
   */
  private val sequenceNumber = AtomicInteger(0)

  /**
   * Frames taken from the channel but not yet confirmed by the peer. They are in ascending
   * sequence order because only the writer loop adds them, in channel order.
   */
  private val pendingFrames = LinkedBlockingQueue<BytesFrame>()
  /**
   * Sum of the sizes of the frames in pendingFrames; only addPending and removePending change it,
   * so both must be used for every change.
   */
  private val pendingBytes = AtomicLong()

  private val sessionLabel = if (loggingEnabled) "" else ""

  /**
   * With unlimited capacity, trySend does not fail because the buffer is full; it fails once the
   * channel is closed.
   */
  private val sendChannel = Channel<BytesFrame>(Channel.UNLIMITED)

  /**
   * Null after disconnect; while it is null the writer only stores frames as pending and resync
   * must send them later.
   */
  private val currentTransport = AtomicReference<TransportInfo?>(null)

  /**
   * Shared by the writer loop and resync, so a resend cannot interleave with writes of newer
   * frames.
   */
  private val sendMutex = Mutex()

  private val lastTransport = AtomicReference<TransportInfo?>(null)

  init {
    // Runs the writer for as long as the lifetime lives; on termination the callback closes the
    // channel, which ends the loop below within the configured termination timeout.
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decryptString(-1667079330 - -(-23724).toChar().code, -1667079330 - -(-16442).toChar().code, 53147592351197L.toInt()),
      ConnectionSettings.getInstance().getTerminationTimeout(),
      {
        sendChannel.close()
      },
      Dispatchers.IO,
    ) {
      // Ends once the channel is closed and every frame already queued has been taken.
      for (frame in sendChannel) {
        sendMutex.withLock {
          // The frame is stored before the write is tried, so it can still be resent if the write
          // fails or no transport is set.
          addPending(frame)
          if (currentTransport.get() != null) {
            writeFrame(frame)
          }
        }
      }
    }
  }

  /**
   * Throws IllegalStateException while no transport is set, so callers of this method must run
   * after setTransport.
   */
  private fun requireTransport(): TransportInfo =
    currentTransport.get()
    ?: error(name + decryptString(1999603920 + (-4169).toChar().code, 1999603920 + (-2943).toChar().code, 133567188280303L.toInt()))

  private fun requireSession(): TransportSession = requireTransport().session

  fun getPendingBytes(): Long = pendingBytes.get()

  /**
   * Both references get the same value, so resync can later match the current transport against
   * the one it started with.
   */
  fun setTransport(transportInfo: TransportInfo) {
    lastTransport.set(transportInfo)
    currentTransport.set(transportInfo)
  }

  fun sendBytes(bytes: ByteArray) {
    // The number is taken and the frame queued as one step, so concurrent senders queue frames in their numbers' order
    synchronized(nextSequenceNumber) {
      // The frame also confirms the peer's latest number; e.g. the third call after 5 peer frames
      // were accepted builds BytesFrame(3, 5, bytes).
      val receivedNumber = sequenceNumber.get()
      val frame = BytesFrame(nextSequenceNumber.getAndIncrement(), receivedNumber, bytes)
      send(frame)
    }
  }

  /**
   * Data frames go through the channel and the pending queue; connect results and close frames are
   * written at once on the caller's thread, with no number and no resend. Any other Frame type is
   * only logged as an error and is not written.
   */
  fun send(frame: Frame) {
    val key = 129408413233756L.toInt()
    when (frame) {
      is ConnectResult -> this.sendConnectResult(frame)

      is BytesFrame -> this.sendBytesFrame(frame)

      is CloseFrame -> this.sendCloseFrame(frame)

      else -> SessionLogger.getLogger().error(
        decryptString(-1048560000 + -(-27320).toChar().code, 1048560000 + 23662, key) + ConnectResult::class.simpleName +
        decryptString(-1048560000 + -(-27321).toChar().code, -1048560000 + -(-29458).toChar().code, key) + BytesFrame::class.simpleName +
        decryptString(-1048560000 + -(-27322).toChar().code, 1048560000 + 20139, key) + frame +
        decryptString(-1048560000 + -(-27323).toChar().code, 1048560000 + (-27334).toChar().code, key))
    }
  }

  /**
   * Dropped without a trace when the session is not connected; throws if no transport is set at
   * all.
   */
  private fun sendCloseFrame(frame: CloseFrame) {
    if (requireTransport().session.isConnected) {
      writeFrame(frame)
    }
  }

  /**
   * Like sendCloseFrame, the frame is written only while the session is connected.
   */
  private fun sendConnectResult(frame: ConnectResult) {
    if (requireTransport().session.isConnected) {
      val key = 10747084844362L.toInt()
      SessionLogger.getLogger().takeIf { it.isTraceEnabled }?.trace(
        name + decryptString(-1076608980 + -(-13822).toChar().code, 1076608980 + (-9876).toChar().code, key) + sessionLabel +
        decryptString(-1076608980 + -(-13823).toChar().code, 1076740050 - (-7802).toChar().code, key) + frame)
      writeFrame(frame)
    }
  }

  /**
   * Only queues the frame, so the caller never waits for I/O; numbering and order were fixed in
   * sendBytes.
   */
  private fun sendBytesFrame(frame: BytesFrame) {
    offerToChannel(frame)
  }

  /**
   * Reads one frame from the current session, which must exist. Failures other than cancellation
   * are logged as warnings, every failure is traced, and all of them are rethrown unchanged.
   */
  suspend fun receiveFrame(): ConnectResult {
    val key = 129552464031861L.toInt()
    SessionLogger.getLogger().takeIf { it.isTraceEnabled }?.trace(
      name + decryptString(929548440 - (-8831).toChar().code, 929417370 + (-13740).toChar().code, key) + currentTransport.get()?.name)
    val frame = try {
      try {
        requireSession().receiveFrame()
      }
      catch (e: Throwable) {
        if (e !is CancellationException) {
          SessionLogger.getLogger().warn(e)
        }
        throw e
      }
    }
    catch (e: Throwable) {
      SessionLogger.getLogger().takeIf { it.isTraceEnabled }?.trace(
        name + decryptString(929548440 - (-8817).toChar().code, 929548440 - (-11437).toChar().code, key))
      throw e
    }
    SessionLogger.getLogger().takeIf { it.isTraceEnabled }?.trace(
      name + decryptString(929548440 - (-8830).toChar().code, 929548440 - (-4115).toChar().code, key))
    return frame
  }

  /**
   * Confirmation is processed before the number check, so even a duplicate frame still trims the
   * pending queue. It returns true only when the frame is newer than any accepted so far.
   */
  fun acceptFrame(frame: BytesFrame): Boolean {
    val key = 96291626638205L.toInt()
    SessionLogger.getLogger().takeIf { it.isTraceEnabled }?.trace(
      name + decryptString(1540072500 + (-9266).toChar().code, -1540203570 - -(-4676).toChar().code, key) + sessionLabel +
      decryptString(1540072500 + (-9263).toChar().code, -1540203570 - -(-19692).toChar().code, key) + frame)
    processConfirmation(frame)
    val accepted = updateSequenceNumber(frame)
    SessionLogger.getLogger().takeIf { it.isTraceEnabled }?.trace(
      name + decryptString(1540072500 + (-9264).toChar().code, -1540203570 - -(-9525).toChar().code, key) + accepted)
    return accepted
  }

  /**
   * Sequence counters and pending frames are kept, so a later setTransport followed by resync can
   * continue the stream.
   */
  fun disconnect() {
    SessionLogger.getLogger().info(
      name + decryptString(-1480566720 - -(-15378).toChar().code, -1480566720 - -(-6425).toChar().code, 65486846871380L.toInt()))
    clearTransports()
  }

  private fun offerToChannel(frame: BytesFrame) {
    checkSendResult(sendChannel.trySend(frame))
  }

  /**
   * A failure that carries an exception rethrows it; a failure without one returns quietly and the
   * frame is dropped.
   */
  private fun <T> checkSendResult(result: ChannelResult<T>) {
    if (result.isSuccess) return
    throw result.exceptionOrNull() ?: return
  }

  /**
   * Requires a transport. I/O failures are only logged, and a data frame stays pending for resync;
   * any other throwable is logged as an error and rethrown.
   */
  private fun writeFrame(frame: Frame) {
    val key = 13481949104096L.toInt()
    SessionLogger.getLogger().takeIf { it.isTraceEnabled }?.trace(
      name + decryptString(-46791990 - -22993, -46791990 - -28495, key) + sessionLabel +
      decryptString(-46791990 - -22986, -46791990 - -12535, key) + frame)
    try {
      requireSession().writeFrame(frame)
    }
    catch (e: Throwable) {
      when (e) {
        is ClosedChannelException, is IOException -> {
          SessionLogger.getLogger().warn(name + decryptString(-46791990 - -22987, -46791990 - -29934, key) + e.message, e)
          SessionLogger.getLogger().warn(name + decryptString(-46791990 - -22988, -46791990 - -31347, key))
        }

        else -> {
          SessionLogger.getLogger().error(name + decryptString(-46791990 - -22989, 46791990 - 19452, key) + e.message)
          throw e
        }
      }
    }
  }

  private fun processConfirmation(frame: BytesFrame) {
    SessionLogger.getLogger().takeIf { it.isTraceEnabled }?.trace(
      decryptString(-938330130 - -14633, 938330130 - 15546, 69420494727783L.toInt()) + frame)
    confirmPendingFrames(frame.confirmedNumber)
  }

  /**
   * Any higher number is accepted, even across a gap, and only logs a warning. E.g. with
   * sequenceNumber 4, frame 7 warns that 5 was expected, sets 7 and returns true; frame 4 or lower
   * returns false.
   */
  private fun updateSequenceNumber(frame: BytesFrame): Boolean {
    val key = 4638122114043L.toInt()
    val expectedSequenceNumber = sequenceNumber.get() + 1
    val currentSequenceNumber = frame.sequenceNumber

    if (expectedSequenceNumber != currentSequenceNumber) {
      SessionLogger.getLogger().warn(
        name + decryptString(442623390 - (-15084).toChar().code, -442623390 - -26703, key) + sessionLabel +
        decryptString(442623390 - (-15083).toChar().code, -442623390 - -(-26099).toChar().code, key) + (sequenceNumber.get() + 1) +
        decryptString(442623390 - (-15082).toChar().code, 442623390 - (-19643).toChar().code, key) + frame.sequenceNumber)
    }
    if (sequenceNumber.get() < frame.sequenceNumber) {
      SessionLogger.getLogger().takeIf { it.isTraceEnabled }?.trace(
        name + decryptString(442623390 - (-15129).toChar().code, -442623390 - -(-26237).toChar().code, key) + sequenceNumber.get() +
        decryptString(442623390 - (-15128).toChar().code, -442623390 - -(-22324).toChar().code, key) + frame.sequenceNumber)
      sequenceNumber.set(frame.sequenceNumber)
      return true
    }
    SessionLogger.getLogger().warn(
      name + decryptString(442623390 - (-15127).toChar().code, -442623390 - -(-28631).toChar().code, key) + sequenceNumber.get() +
      decryptString(442623390 - (-15126).toChar().code, -442623390 - -(-19536).toChar().code, key) + frame.sequenceNumber +
      decryptString(442623390 - (-15125).toChar().code, -442623390 - -(-32247).toChar().code, key))
    return false
  }

  /**
   * Order matters: send the ack with our received number, wait for a ConfirmedConnectResult
   * (anything else throws IllegalStateException), trim pending, then rewrite the rest. E.g.
   * pending 3..7 and peer confirms 5: frames 3, 4 and 5 are removed, and 6 and 7 are rewritten.
   */
  suspend fun resync(originalTransport: TransportInfo) {
    val key = 123761039359647L.toInt()
    SessionLogger.getLogger().info(name + decryptString(-1556718390 - -2316, 1556718390 + 8895, key) + pendingFrames.size)

    send(AckFrame.create(sequenceNumber.get()))

    val result = receiveFrame()
    if (result !is ConfirmedConnectResult) {
      error(decryptString(-1556718390 - -2315, -1556718390 - 538, key) + result)
    }
    SessionLogger.getLogger().takeIf { it.isDebugEnabled }?.debug(
      name + decryptString(-1556718390 - -2314, 1556718390 + 13895, key) + result.confirmedNumber)
    confirmPendingFrames(result.confirmedNumber)

    // Holding the mutex keeps the writer from adding or writing new frames until the resend is
    // done.
    sendMutex.withLock {
      pendingFrames.forEachIndexed { index, frame ->
        SessionLogger.getLogger().takeIf { it.isDebugEnabled }?.debug(
          name + decryptString(-1556718390 - -2321, -1556718390 - 14012, key) + (index + 1) +
          decryptString(-1556718390 - -2320, 1556718390 - 3168, key) + sessionLabel +
          decryptString(-1556718390 - -2319, -1556718390 - 19115, key) + frame)
        // Stop resending once the transport was replaced or the coroutine is no longer active
        if (currentTransport.get() != originalTransport || !coroutineContext.isActive) {
          // Leaves resync entirely, releasing the lock, so lastTransport is not cleared in this
          // case.
          return
        }
        // A failed write is logged and the following frames are still tried; none of them leaves
        // the pending queue here.
        runCatching { writeFrame(frame) }.getOrLogException(SessionLogger.getLogger())
      }
      // Cleared only if it still holds the transport this resync was started for.
      lastTransport.compareAndExchange(originalTransport, null)
    }
  }

  /**
   * Relies on ascending order. It removes heads below the confirmed number, removes an equal head
   * and stops, and stops without removing at a higher head. E.g. pending [3,4,5] with confirmed 4
   * removes 3 and 4; confirmed 0 with head 1 removes nothing.
   */
  private fun confirmPendingFrames(remoteFrameConfirmedNumber: Int) {
    val key = 47694334510038L.toInt()
    while (pendingFrames.isNotEmpty()) {
      val peek = peekPending()
      if (peek.sequenceNumber == remoteFrameConfirmedNumber) {
        removePending()
        return
      }
      if (peek.sequenceNumber >= remoteFrameConfirmedNumber) {
        SessionLogger.getLogger().takeIf { it.isTraceEnabled }?.trace(
          name + decryptString(1277277150 + 25801, -1277277150 + -(-28282).toChar().code, key) + sessionLabel +
          decryptString(1277277150 + 25782, -1277277150 + -(-29612).toChar().code, key) + remoteFrameConfirmedNumber +
          decryptString(1277277150 + 25783, 1277277150 + (-26409).toChar().code, key) + peek.sequenceNumber +
          decryptString(1277277150 + 25799, 1277277150 + 22166, key) + remoteFrameConfirmedNumber)
        break
      }
      SessionLogger.getLogger().takeIf { it.isTraceEnabled }?.trace(
        name + decryptString(1277277150 + 25801, -1277277150 + -(-28282).toChar().code, key) + sessionLabel +
        decryptString(1277277150 + 25784, -1277277150 + -(-14398).toChar().code, key) + remoteFrameConfirmedNumber +
        decryptString(1277277150 + 25785, -1277277150 - 25684, key) + peek.sequenceNumber +
        decryptString(1277277150 + 25799, 1277277150 + 22166, key) + remoteFrameConfirmedNumber)
      removePending()
    }
  }

  /**
   * Called only from the writer loop while it holds sendMutex.
   */
  private fun addPending(frame: BytesFrame) {
    SessionLogger.getLogger().takeIf { it.isTraceEnabled }?.trace(
      name + decryptString(203158500 + 11497, 203158500 + 29476, 39728244325265L.toInt()) + frame)
    pendingFrames.offer(frame)
    pendingBytes.addAndGet(frame.size.toLong())
  }

  /**
   * The queue must not be empty; confirmPendingFrames checks this before calling.
   */
  private fun removePending(): BytesFrame {
    val removed = pendingFrames.poll()
    pendingBytes.addAndGet(-removed.size.toLong())
    return removed
  }

  /**
   * Same precondition as removePending.
   */
  private fun peekPending(): BytesFrame = pendingFrames.peek()

  private fun clearTransports() {
    currentTransport.set(null)
    lastTransport.set(null)
  }

  companion object {
    /**
     * Indexed by the low byte of an entry's first character; the value found is subtracted from
     * both starting keys in decryptString.
     */
    private val keyShifts = intArrayOf(
      113, 175, 72, 105, 128, 91, 143, 59, 69, 192, 194, 19, 20, 137, 203, 249,
      228, 136, 236, 206, 99, 0, 193, 183, 189, 176, 51, 235, 214, 178, 139, 251,
      195, 213, 26, 179, 7, 80, 191, 184, 172, 47, 93, 3, 110, 65, 217, 100,
      168, 231, 153, 248, 109, 226, 157, 142, 27, 84, 35, 171, 188, 50, 28, 132,
      134, 114, 49, 250, 222, 165, 58, 112, 162, 167, 220, 94, 243, 97, 204, 221,
      146, 177, 133, 154, 40, 111, 45, 180, 212, 31, 44, 62, 164, 245, 2, 86,
      181, 10, 78, 159, 38, 129, 55, 255, 117, 187, 73, 116, 141, 90, 123, 115,
      57, 76, 130, 121, 4, 79, 182, 156, 254, 253, 15, 198, 216, 246, 17, 13,
      234, 81, 11, 60, 106, 85, 151, 23, 225, 237, 233, 101, 46, 247, 14, 53,
      140, 87, 197, 33, 42, 211, 229, 119, 21, 207, 186, 83, 22, 131, 67, 185,
      68, 196, 1, 118, 127, 36, 124, 71, 155, 16, 24, 98, 61, 242, 102, 125,
      77, 232, 210, 252, 240, 37, 170, 6, 107, 103, 74, 230, 227, 56, 96, 149,
      147, 144, 152, 9, 18, 215, 52, 148, 29, 200, 174, 34, 138, 190, 12, 218,
      166, 219, 169, 201, 239, 126, 122, 199, 244, 88, 224, 150, 30, 54, 8, 75,
      63, 208, 160, 223, 108, 158, 32, 48, 209, 82, 163, 241, 238, 66, 135, 89,
      39, 25, 104, 64, 145, 205, 5, 173, 202, 41, 95, 161, 120, 92, 43, 70,
    )

    /**
     * Filled once by the companion's init block; decryptString picks an entry by index.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache with the same indexes, so each entry is decoded at most once.
     */
    private val decryptedStrings: Array<String?>

    // Splits the two length-prefixed data blocks into the encrypted string table
    init {
      // Room for at most 51 entries; count is the next free slot.
      val strings = arrayOfNulls<String>(51)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 8
      var offset = -1
      var salt = 14
      var secondBlock = false
      while (true) {
        if (data.isEmpty()) break
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        for (i in chars.indices) {
          val mask = when (i % 7) {
            0 -> 74
            1 -> 67
            2 -> 51
            3 -> 6
            4 -> 99
            5 -> 101
            else -> 33
          }
          // Each character is XORed with the block's salt combined with a mask chosen by its
          // position modulo 7.
          chars[i] = (chars[i].code xor (salt xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += chunkLength
        // The character right after a chunk holds the next chunk's length; offset++ at the top of
        // the loop skips past it.
        if (offset < length) {
          chunkLength = data[offset].code
          continue
        }
        // Once the second block ends the loop stops; otherwise it switches to that block with its
        // own chunk length and salt.
        if (secondBlock) break
        secondBlock = true
        data = ""
        length = data.length
        chunkLength = 9
        offset = -1
        salt = 97
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(51)
    }

    /**
     * The index comes from the low 16 bits of id, key and a constant XORed together. A cached
     * result is returned at once; an index with no entry gives an empty string.
     */
    private fun decryptString(id: Int, salt: Int, key: Int): String {
      val index = (id xor key xor 0xffffdb6c.toInt()) and 0xffff
      decryptedStrings.getOrNull(index)?.let { return it }
      val chars = (encryptedStrings.getOrNull(index) ?: return "").toCharArray()
      val shift = keyShifts[chars[0].code and 0xff]
      val mixed = salt xor key
      // The low byte of salt xor key seeds the key for even positions and the next byte seeds the
      // key for odd positions; each has the shift subtracted and is wrapped into 0..255.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions each keep a rolling key. After each character, that key is rotated
      // right by 3 within 8 bits and XORed with the decoded character, so each output depends on
      // the earlier characters of the same parity.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decrypted = String(chars).intern()
      // Stored so later calls with the same index skip decoding.
      decryptedStrings[index] = decrypted
      return decrypted
    }
  }
}
