/*
 * Carries length-prefixed frames over a byte channel: send writes a 4-byte size header followed by
 * the payload, and a background loop launched by startReceiving decodes incoming frames into an
 * unbounded channel, with any read failure going to a second one. Until start is called, receive
 * pulls from that channel directly to wait for a ConnectResult. After that, start launches
 * forwarders that re-emit both channels into shared flows, which subscribe and subscribeErrors
 * collect. The order of calls matters: startReceiving, then receive, then start, with subscribers
 * added before start. When the read loop ends, both channels are closed, which also ends the
 * forwarders.
 */
package com.intellij.platform.split.connection.property.transport

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.socket.ChannelHandle
import com.intellij.platform.split.connection.property.transport.protocol.ConnectResult
import com.intellij.platform.split.connection.property.transport.protocol.Frame
import com.intellij.platform.split.connection.property.transport.protocol.FrameDecoder
import com.intellij.platform.split.connection.property.transport.protocol.IgnorableFrame
import com.intellij.platform.split.connection.property.transport.protocol.ProtocolException
import com.jetbrains.rd.platform.util.readAll
import com.jetbrains.rd.platform.util.writeAll
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onEach

class FrameChannel(private val lifetime: Lifetime, transportName: String, private val channel: ByteChannel) : FrameTransport, ChannelHandle {
  /**
   * Backs name, so every log line from this instance is prefixed with the transport name passed
   * in.
   */
  private val channelName: String = decodeString(664131690 + 1248, -664131690 - 2916, 45312569107544L.toInt()) + transportName
  override val name: String
    get() = channelName
  /**
   * MutableSharedFlow() has no replay and no buffer, so an emit reaches only collectors active at
   * that moment and suspends until each has taken the value.
   */
  private val incomingFrames: NamedFlow<Frame> = NamedFlow(decodeString(664131690 + 1251, 664131690 - 624, 45312569107544L.toInt()), MutableSharedFlow())
  /**
   * Unlimited capacity lets the read loop hand off frames without suspending, so a slow consumer
   * never stalls socket reads.
   */
  private val receivedFrames: NamedChannel<Frame> = NamedChannel(decodeString(664131690 + 1250, 664131690 - 1951, 45312569107544L.toInt()), Channel(Channel.UNLIMITED))
  private val errorChannel: NamedFlow<Throwable> = NamedFlow(decodeString(664131690 + 1253, 664131690 - 2871, 45312569107544L.toInt()), MutableSharedFlow())
  /**
   * Receives at most one throwable per read loop, because the loop stops after its first failure.
   */
  private val failureChannel: NamedChannel<Throwable> = NamedChannel(decodeString(664131690 + 1252, 664131690 + 7260, 45312569107544L.toInt()), Channel(Channel.UNLIMITED))
  /**
   * Flipped once by start. While it is false, receive may read receivedFrames directly; afterwards
   * the forwarder owns that channel.
   */
  private val started: AtomicBoolean = AtomicBoolean(false)
  /**
   * Flipped once by startReceiving, so only one read loop ever runs per instance.
   */
  private val receiving: AtomicBoolean = AtomicBoolean(false)

  companion object {
    private val encodedStrings: Array<String?> = readEncodedStrings()
    private val decodedStrings: Array<String?> = arrayOfNulls(40)

    // Each thread has one header buffer and one send buffer of BUFFER_SIZE bytes. The header
    // buffer is also reused for incoming payloads that fit.
    private fun newHeaderBuffer() = ByteBuffer.allocate(BUFFER_SIZE)
    private fun newPayloadBuffer() = ByteBuffer.allocate(BUFFER_SIZE)

    private const val HEADER_SIZE = 4
    private const val BUFFER_SIZE = 65536
    private const val NONE = 0
    // Upper bound of 300,000,000 bytes on a declared payload size. readFrame rejects anything
    // larger before allocating.
    private const val MAX_FRAME_SIZE = 300 * 1_000_000
    private val headerBuffers = ThreadLocal.withInitial { newHeaderBuffer() }
    private val payloadBuffers = ThreadLocal.withInitial { newPayloadBuffer() }

    private val LOG = Logger.getInstance(FrameChannel::class.java)

    // Builds the encoded string table from two length-prefixed, xor-masked blocks.
    private fun readEncodedStrings(): Array<String?> {
      // Fills up to 40 slots. The length of each chunk after the first is read from the character
      // that follows the previous chunk.
      val strings = arrayOfNulls<String>(40)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 8
      var position = -1
      var key = 117
      var lastBlock = false
      while (true) {
        if (data.isEmpty()) return strings
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (k in chars.indices) {
          val mask = when (k % 7) {
            0 -> 65
            1 -> 49
            2 -> 69
            3 -> 10
            4 -> 95
            5 -> 116
            else -> 1
          }
          chars[k] = (chars[k].code xor (key xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        if (lastBlock) return strings
        data = ""
        dataLength = data.length
        chunkLength = 42
        position = -1
        key = 34
        lastBlock = true
      }
    }

    // Resolves an entry of the encoded string table, caching the result.
    private fun decodeString(id: Int, salt: Int, seed: Int): String {
      // Folds id, seed and a fixed constant into a 16-bit index. An index outside the table falls
      // through getOrNull to the empty-string return, and nothing is cached for it.
      val index = (id xor seed xor 0x3911) and 0xffff
      if (decodedStrings.getOrNull(index) == null) {
        val chars = (encodedStrings.getOrNull(index) ?: return "").toCharArray()
        val shift = when (chars[0].code and 0xff) {
          0 -> 124; 1 -> 44; 2 -> 252; 3 -> 69; 4 -> 249; 5 -> 175; 6 -> 30; 7 -> 110; 8 -> 122; 9 -> 212
          10 -> 121; 11 -> 201; 12 -> 158; 13 -> 102; 14 -> 91; 15 -> 135; 16 -> 86; 17 -> 82; 18 -> 185; 19 -> 46
          20 -> 7; 21 -> 45; 22 -> 151; 23 -> 17; 24 -> 75; 25 -> 234; 26 -> 189; 27 -> 187; 28 -> 58; 29 -> 177
          30 -> 196; 31 -> 112; 32 -> 63; 33 -> 222; 34 -> 251; 35 -> 184; 36 -> 144; 37 -> 168; 38 -> 220; 39 -> 98
          40 -> 123; 41 -> 79; 42 -> 42; 43 -> 178; 44 -> 104; 45 -> 77; 46 -> 49; 47 -> 8; 48 -> 9; 49 -> 254
          50 -> 56; 51 -> 230; 52 -> 217; 53 -> 186; 54 -> 29; 55 -> 142; 56 -> 139; 57 -> 109; 58 -> 80; 59 -> 47
          60 -> 199; 61 -> 119; 62 -> 192; 63 -> 195; 64 -> 171; 65 -> 37; 66 -> 16; 67 -> 33; 68 -> 106; 69 -> 179
          70 -> 218; 71 -> 43; 72 -> 219; 73 -> 231; 74 -> 1; 75 -> 32; 76 -> 240; 77 -> 208; 78 -> 169; 79 -> 136
          80 -> 50; 81 -> 71; 82 -> 57; 83 -> 167; 84 -> 166; 85 -> 83; 86 -> 92; 87 -> 78; 88 -> 85; 89 -> 51
          90 -> 73; 91 -> 34; 92 -> 138; 93 -> 143; 94 -> 133; 95 -> 228; 96 -> 202; 97 -> 180; 98 -> 255; 99 -> 159
          100 -> 114; 101 -> 176; 102 -> 129; 103 -> 153; 104 -> 210; 105 -> 239; 106 -> 15; 107 -> 108; 108 -> 242; 109 -> 52
          110 -> 146; 111 -> 81; 112 -> 172; 113 -> 227; 114 -> 232; 115 -> 206; 116 -> 0; 117 -> 41; 118 -> 188; 119 -> 183
          120 -> 200; 121 -> 120; 122 -> 194; 123 -> 54; 124 -> 148; 125 -> 246; 126 -> 76; 127 -> 103; 128 -> 115; 129 -> 182
          130 -> 137; 131 -> 164; 132 -> 149; 133 -> 36; 134 -> 12; 135 -> 100; 136 -> 130; 137 -> 127; 138 -> 245; 139 -> 38
          140 -> 243; 141 -> 95; 142 -> 22; 143 -> 40; 144 -> 74; 145 -> 117; 146 -> 174; 147 -> 181; 148 -> 53; 149 -> 221
          150 -> 213; 151 -> 28; 152 -> 193; 153 -> 116; 154 -> 156; 155 -> 150; 156 -> 39; 157 -> 105; 158 -> 4; 159 -> 70
          160 -> 107; 161 -> 128; 162 -> 235; 163 -> 225; 164 -> 211; 165 -> 55; 166 -> 203; 167 -> 145; 168 -> 96; 169 -> 132
          170 -> 5; 171 -> 248; 172 -> 155; 173 -> 20; 174 -> 90; 175 -> 216; 176 -> 35; 177 -> 161; 178 -> 11; 179 -> 88
          180 -> 26; 181 -> 64; 182 -> 27; 183 -> 154; 184 -> 141; 185 -> 131; 186 -> 62; 187 -> 157; 188 -> 59; 189 -> 99
          190 -> 162; 191 -> 197; 192 -> 65; 193 -> 207; 194 -> 101; 195 -> 6; 196 -> 165; 197 -> 93; 198 -> 147; 199 -> 229
          200 -> 223; 201 -> 87; 202 -> 226; 203 -> 67; 204 -> 163; 205 -> 31; 206 -> 173; 207 -> 84; 208 -> 18; 209 -> 126
          210 -> 214; 211 -> 94; 212 -> 140; 213 -> 23; 214 -> 233; 215 -> 68; 216 -> 111; 217 -> 66; 218 -> 204; 219 -> 72
          220 -> 198; 221 -> 205; 222 -> 61; 223 -> 250; 224 -> 21; 225 -> 25; 226 -> 224; 227 -> 247; 228 -> 125; 229 -> 13
          230 -> 97; 231 -> 60; 232 -> 48; 233 -> 253; 234 -> 238; 235 -> 113; 236 -> 160; 237 -> 191; 238 -> 3; 239 -> 19
          240 -> 190; 241 -> 152; 242 -> 2; 243 -> 24; 244 -> 10; 245 -> 215; 246 -> 244; 247 -> 14; 248 -> 236; 249 -> 89
          250 -> 237; 251 -> 134; 252 -> 209; 253 -> 241; 254 -> 170; else -> 118
        }
        val mixed = salt xor seed
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        // Characters at even and odd positions use separate 8-bit running keys. Each key is
        // rotated right by 3 and mixed with the character just produced before its next use.
        for (k in chars.indices) {
          if (k % 2 == 0) {
            chars[k] = (chars[k].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[k].code) and 0xff
          } else {
            chars[k] = (chars[k].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[k].code) and 0xff
          }
        }
        // Interned and stored, so later calls with the same index skip decoding entirely.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }

  init {
    // Fires when the read loop's finally block closes the channel; a cause, if present, is
    // appended to the log line.
    receivedFrames.channel.invokeOnClose {
      LOG.debug { name + decodeString(-1192212720 - 55915, -1192212720 - 64596, 36175317259665L.toInt()) + it }
    }
    failureChannel.channel.invokeOnClose {
      LOG.debug { name + decodeString(-708302280 + 64801, 708302280 - 55348, 37292492791406L.toInt()) + it }
    }
  }

  private fun isStarted(): Boolean = started.get()
  private fun isReceiving(): Boolean = receiving.get()

  /**
   * Wire format is the payload size as a 4-byte big-endian int (the ByteBuffer default), then the
   * payload bytes.
   */
  override fun send(frame: Frame) {
    val seed = 104717225508382L.toInt()
    val payload = frame.buffer
    // Rewinding means the whole buffer from index 0 to its limit is sent, regardless of how far
    // the caller has already read it.
    payload.rewind()
    val payloadSize = payload.remaining()
    val totalFrameSize = HEADER_SIZE + payloadSize
    LOG.trace { name + decodeString(1627889400 - 38898, 1627889400 - 17700, seed) + payloadSize + decodeString(1627889400 - 38899, 1627889400 - 23299, seed) }

    // Example: a 100-byte payload gives 104 total bytes and uses a 104-byte slice of this thread's
    // buffer. A 65,533-byte payload gives 65,537 bytes, which exceeds 65,536, so a fresh buffer is
    // allocated.
    val resultBuffer = if (totalFrameSize > BUFFER_SIZE) ByteBuffer.allocate(totalFrameSize) else {
      payloadBuffers.get().slice().also { it.limit(totalFrameSize) }
    }

    resultBuffer.putInt(payloadSize)
    resultBuffer.put(payload)
    // Rewound after filling so writeAll starts at the header rather than at the end of the
    // payload.
    resultBuffer.rewind()

    // A closed channel makes send a silent no-op, apart from a trace log.
    if (!channel.isOpen) {
      LOG.trace { name + decodeString(1627889400 - 38900, 1627889400 - 23583, seed) }
      return
    }
    // A failed write surfaces as an IllegalStateException to the caller of send.
    check(channel.writeAll(resultBuffer)) { name + decodeString(1627889400 - 38901, 1627889400 - 32636, seed) }
  }

  /**
   * Requires startReceiving to have run and start not to have run yet, because afterwards the
   * forwarder drains receivedFrames. Frames of type IgnorableFrame are skipped by recursing, and
   * any other frame type raises ProtocolException. If the read loop has already closed the
   * channel, Channel.receive throws instead of waiting.
   */
  @Throws(ProtocolException::class)
  override suspend fun receive(): ConnectResult {
    val seed = 65036618929286L.toInt()
    check(isReceiving()) { decodeString(-2070774930 - 52713, 2070774930 + 50044, seed) }
    check(!isStarted()) { decodeString(-2070774930 - 52714, -2070774930 - 52926, seed) }
    return when (val frame = receivedFrames.channel.receive()) {
      is ConnectResult -> frame.also {
        LOG.trace { name + decodeString(-2070774930 - 52715, -2070774930 - 51756, seed) + frame }
      }
      is IgnorableFrame -> receive()
      else -> throw ProtocolException(ConnectResult::class.java, frame)
    }
  }

  /**
   * Returns null when the channel is closed or the header read does not succeed, which ends the
   * read loop normally. A failure while reading the payload throws instead.
   */
  private fun readFrame(): Frame? {
    val seed = 110213769398392L.toInt()
    val headerBuffer = headerBuffers.get()
    headerBuffer.rewind()
    // A slice limited to 4 bytes, so readAll reads exactly the header and nothing beyond it.
    val frameBuffer = headerBuffer.slice().also { it.limit(HEADER_SIZE) }
    if (!channel.isOpen) return null.also { LOG.warn(name + decodeString(613669740 - 43516, -613669740 + 52146, seed)) }

    run {
      val readSuccessful = channel.readAll(frameBuffer)
      if (!readSuccessful) return null.also { LOG.warn(name + decodeString(613669740 - 43513, 613669740 - 48794, seed)) }
    }

    headerBuffer.rewind()
    // Sizes from 0 to MAX_FRAME_SIZE inclusive are accepted. A negative or oversized value throws,
    // and startReceiving turns that into an error event.
    val frameSize = headerBuffer.getInt().also {
      check(it >= NONE) { name + decodeString(613669740 - 43514, -613669740 + 52268, seed) + it }
      check(it <= MAX_FRAME_SIZE) { name + decodeString(613669740 - 43511, -613669740 + 39174, seed) + it + decodeString(613669740 - 43512, 613669740 - 25711, seed) }
    }

    // Small payloads overwrite the header buffer, which is acceptable because frameSize has
    // already been read from it. Example: a 70,000-byte payload gets its own buffer.
    val payloadBuffer = if (frameSize <= BUFFER_SIZE) headerBuffer.also { it.rewind() } else ByteBuffer.allocate(frameSize)
    val payloadFragment: ByteBuffer = payloadBuffer.slice().also { it.limit(frameSize) }

    // read payload fragment into the buffer
    val readSucceeded = channel.readAll(payloadFragment)
    check(readSucceeded) { name + decodeString(613669740 - 43510, -613669740 + 48526, seed) + frameSize }

    // The decoder receives a slice from index 0 limited to frameSize, so stale bytes beyond the
    // payload are not visible to it.
    payloadBuffer.rewind()

    // compose decoded frame to return
    return FrameDecoder.decode(payloadBuffer.slice().also { it.limit(frameSize) }).also {
      LOG.trace { name + decodeString(613669740 - 43555, 613669740 - 49387, seed) + it }
    }
  }

  /**
   * The forwarders start only once. A second call just logs a warning.
   */
  override fun start() {
    if (started.compareAndSet(false, true)) {
      // From this point, frames reach only collectors of incomingFrames, and receive must no
      // longer be used.
      forward(receivedFrames, incomingFrames)
      forward(failureChannel, errorChannel)
    } else {
      LOG.warn(name + decodeString(1606656060 + 26644, -1606656060 - 41308, 123138319069520L.toInt()))
    }
  }

  override fun startReceiving() {
    val seed = 41087688497184L.toInt()
    LOG.debug { name + decodeString(2031322860 + 23099, -2031322860 - 26555, seed) }
    // Calling this on a closed channel throws immediately rather than starting a loop that would
    // exit at once.
    check(channel.isOpen) { name + decodeString(2031322860 + 23098, -2031322860 - 23025, seed) + channel }
    if (receiving.compareAndSet(false, true)) {
      // The loop runs on the IO dispatcher because readAll blocks. It is cancelled together with
      // the lifetime given to the constructor.
      lifetime.launch(Dispatchers.IO) {
        try {
          while (channel.isOpen) {
            val frame = readFrame() ?: break
            sendFrame(frame)
          }
        } catch (t: Throwable) {
          // Any throwable, including protocol checks in readFrame, ends the loop and is delivered
          // as one error entry.
          sendError(t)
        } finally {
          // Closing both channels ends the forwarders' for-loops and fires the close handlers from
          // init. After this, receive can no longer obtain a frame.
          receivedFrames.channel.close()
          failureChannel.channel.close()
        }
      }
    } else {
      // A repeated call is harmless and only logged, because the flag guarantees a single reader.
      LOG.info(name + decodeString(2031322860 + 23101, 2031322860 + 22533, seed))
    }
  }

  /**
   * The filter runs before the handler. Each subscriber gets its own collector coroutine tied to
   * the lifetime passed in here, not to the transport's lifetime.
   */
  override fun subscribe(lifetime: Lifetime, filter: (Frame) -> Boolean, handler: (Frame) -> Unit) {
    subscribeImpl(lifetime, incomingFrames, filter, handler)
  }

  override fun subscribeErrors(lifetime: Lifetime, handler: (Throwable) -> Unit) {
    subscribeImpl(lifetime, errorChannel, handler = handler)
  }

  private fun <T> subscribeImpl(lifetime: Lifetime, flow: NamedFlow<T>, filter: (T) -> Boolean = { true }, handler: (T) -> Unit) {
    val seed = 22124358804598L.toInt()
    LOG.debug { decodeString(982238580 + 22480, -982238580 - 45710, seed) + flow.name }
    // Only warns, because the shared flows have no replay: a subscriber added after start misses
    // frames that were emitted before its collector began.
    if (isStarted()) {
      LOG.warn(name + decodeString(982238580 + 22479, 982238580 + 29065, seed))
    }
    // The handler runs inside this collector on the IO dispatcher. The collector stops only when
    // the subscriber's lifetime ends, since shared flows never complete.
    lifetime.launch(Dispatchers.IO) {
      flow.flow
        .filter { filter(it) }
        .onEach { handler(it) }
        .collect()
    }
  }

  private fun <T> forward(from: NamedChannel<T>, to: NamedFlow<T>) {
    lifetime.launch(Dispatchers.IO) {
      // The loop ends when the read loop closes the source channel. Each emit waits until every
      // current collector has taken the entry.
      for (entry in from.channel) {
        to.flow.emit(entry)
      }
    }
  }

  private suspend fun sendFrame(frame: Frame) = sendTo(receivedFrames, frame)
  private suspend fun sendError(t: Throwable) = sendTo(failureChannel, t)

  /**
   * With unlimited capacity this send does not wait for room. It throws if the channel has already
   * been closed.
   */
  private suspend fun <T> sendTo(channel: NamedChannel<T>, entry: T) {
    val seed = 130619637436822L.toInt()
    LOG.trace { name + decodeString(1092075240 - 38466, 1092075240 - 18567, seed) + channel.name + decodeString(1092075240 - 38467, 1092075240 - 42089, seed) + entry }
    channel.channel.send(entry)
  }
}
