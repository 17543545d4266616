/*
 * Finds the external address a datagram socket is seen under by sending STUN binding requests to
 * one or more servers and reading the mapped address from their replies. For each server,
 * maintainStunServerConnection starts a daemon thread that resends one encoded request every
 * pingDelay. Before the first send, it registers a packet handler on the socket for that server's
 * address, and the handler completes the returned future. getStunnedAddress starts one such
 * connection per server under a nested lifetime, keeps the first address reported, gives up after
 * a timeout and then ends the nested lifetime, which stops every thread and handler it started.
 * Log texts come from a string table that is unpacked once and decoded entry by entry on first
 * use.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout
import org.ice4j.StunException
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.AttributeFactory
import org.ice4j.attribute.MappedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.StunStack
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture

/**
 * Discovers the external address of a datagram socket by periodically sending
 * STUN binding requests to STUN servers and reading the mapped address from their responses.
 */
object StunConnector {

  // Packed string table of this object; entries are decrypted on first use by [decryptString].
  private val encryptedStrings: Array<String?> = unpackStrings()

  /**
   * Cache with the same 38 slots as encryptedStrings; a null slot means that entry has not been
   * decoded yet.
   */
  private val decryptedStrings = arrayOfNulls<String>(38)

  private val logger = Logger.getInstance(StunConnector::class.java)

  /**
   * Used to encode the binding request.
   */
  private val stunStack = StunStack()

  /** @return future completed with the external address reported by the STUN server. */
  fun maintainStunServerConnection(
    lifetime: Lifetime,
    socket: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    pingDelay: Duration = Duration.ofSeconds(1),
  ): CompletableFuture<InetSocketAddress> {
    // Only the low 32 bits reach decryptString, through toInt().
    val stringKey = 62772987444840L

    // Completed by the packet handler with the first mapped address, or exceptionally when the
    // thread fails; later complete calls have no effect. It stays incomplete if the lifetime is
    // already over before the loop starts.
    val result = CompletableFuture<InetSocketAddress>()

    // The thread name includes the socket's local address and is reused as a prefix in this
    // thread's log lines.
    val threadName = decryptString(2040404316, 2040422911, stringKey.toInt()) + socket.localAddress

    // A daemon thread, so this blocking send loop does not keep the JVM running on its own.
    val stunThread = kotlin.concurrent.thread(isDaemon = true, name = threadName) {
      val lambdaStringKey = 89226189690156L
      try {
        logger.info(decryptString(-1755876847, 1755879368, lambdaStringKey.toInt()) + stunTurnUrl)

        // Name resolution can block or throw; a failure here reaches the Throwable catch and fails
        // the returned future.
        val address = InetSocketAddress(
          InetAddress.getByName(stunTurnUrl.host),
          stunTurnUrl.portNotNull
        )

        // Checked after the possibly slow name lookup, so no handler is registered and nothing is
        // sent once the lifetime has ended.
        if (lifetime.isNotAlive) {
          // If unable to start the main loop, disconnect straight away.
          logger.debug(threadName + decryptString(-1755876846, 1755893112, lambdaStringKey.toInt()))
          return@thread
        }

        // Registered before the first send so the reply to the very first request is not missed;
        // the registration ends with the same lifetime.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) { inetAddress ->
          result.complete(inetAddress)
        }

        // Built and encoded once, outside the loop; the same bytes are sent on every iteration.
        val bindingRequest = TurnRequestCreator.create(decryptString(-1755876845, -1755895202, lambdaStringKey.toInt())) {
          MessageFactory.createBindingRequest().apply {
            putAttribute(AttributeFactory.createChangeRequestAttribute())
          }
        }.encode(stunStack)

        // Thread.interrupted() also clears the interrupt flag. Sending continues after the future
        // is completed, until the lifetime ends or the thread is interrupted.
        while (lifetime.isAlive && !Thread.interrupted()) {
          // The guard skips building the concatenated message when trace logging is off.
          if (logger.isTraceEnabled) {
            logger.trace(decryptString(-1755876852, -1755905259, lambdaStringKey.toInt()) + stunTurnUrl.protocol.name +
                         decryptString(-1755876851, 1755887576, lambdaStringKey.toInt()) + socket.localAddress +
                         decryptString(-1755876850, -1755876168, lambdaStringKey.toInt()) + address)
          }

          // A failed send is logged at debug and the loop goes on, so one error does not end the
          // connection.
          try {
            socket.send(bindingRequest, address)
          }
          catch (t: Throwable) {
            logger.debug(decryptString(-1755876849, -1755896497, lambdaStringKey.toInt()) + stunTurnUrl.protocol.name +
                         decryptString(-1755876856, -1755893361, lambdaStringKey.toInt()) + socket.localAddress +
                         decryptString(-1755876855, 1755888411, lambdaStringKey.toInt()) + address +
                         decryptString(-1755876854, 1755903916, lambdaStringKey.toInt()) + t.message, t)
          }

          // With the default one-second delay this sends about one request per second. An
          // interrupt during the sleep throws InterruptedException and ends the loop through the
          // catch below.
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (e: InterruptedException) {
        //this is expected when lifetime is terminated
        if (logger.isTraceEnabled) {
          // This path leaves the returned future as it is, not completed exceptionally.
          logger.trace(threadName + decryptString(-1755876853, 1755884833, lambdaStringKey.toInt()))
        }
      }
      catch (t: Throwable) {
        logger.error(threadName + decryptString(-1755876860, -1755886531, lambdaStringKey.toInt()) + t.message, t)
        // Any other failure, such as an unresolvable host, is passed to the caller through the
        // future.
        result.completeExceptionally(t)
      }
    }

    // When the lifetime ends, the thread is handed to ThreadUtil.gracefullyJoinThread, so its end
    // is awaited as part of termination.
    lifetime.onTermination { ThreadUtil.gracefullyJoinThread(stunThread) }

    // Returned at once, before the thread has resolved the host or sent anything.
    return result
  }

  /**
   * Sends a STUN Binding request to all the [servers] and returns the external address
   * reported by the first of them that responds.
   *
   * @param [timeout] represents how much time the user is ready to wait for the response.
   *
   * @return the first reported external address or null if the timeout has exceeded or no server responded.
   */
  suspend fun getStunnedAddress(
    lifetime: Lifetime,
    servers: List<StunTurnUrl>,
    socket: IDatagramSocketWrapper,
    timeout: Duration = Duration.ofSeconds(4),
  ): InetSocketAddress? {
    val stringKey = 45453066451305L

    // completed with the first external address any server reports, or with null when the connections fail
    val firstRespondedServerFuture = CompletableFuture<InetSocketAddress?>()

    // A nested lifetime lets every per-server thread and handler be ended together in the finally
    // block without ending the caller's lifetime.
    val stunLifetimes = lifetime.createNested()

    try {
      val stunLifetime = stunLifetimes.lifetime

      // Start time on the monotonic clock, used to report each server's response latency.
      val getStunnedAddressStartTime = System.nanoTime()

      // All servers share the one socket. With an empty list, allOf below completes at once
      // without an error, so nothing completes the future and the call waits the full timeout
      // before returning null.
      val stunMaintainFutures = servers.map { stunServer ->
        logger.run { if (isDebugEnabled) debug(decryptString(-572449185, -572452946, stringKey.toInt()) + stunServer) }

        val futureStunnedAddress = maintainStunServerConnection(stunLifetime, socket, stunServer)

        futureStunnedAddress.whenComplete { stunnedAddress, throwable ->
          val lambdaStringKey = 43825679364572L
          logger.run { if (isTraceEnabled) trace(decryptString(-166930699, -166920790, lambdaStringKey.toInt()) + stunnedAddress) }

          // One server's failure is only logged; it does not complete the shared future, so other
          // servers can still answer.
          if (throwable != null) {
            logger.error(decryptString(-166930698, 166935501, lambdaStringKey.toInt()) + stunServer, throwable)
            return@whenComplete
          }

          // Nanoseconds since the call started; a reply after 250 ms gives 250000000.
          val workingStunLatency = System.nanoTime() - getStunnedAddressStartTime

          logger.info(decryptString(-166930697, 166940997, lambdaStringKey.toInt()) + stunnedAddress +
                      decryptString(-166930704, -166946571, lambdaStringKey.toInt()) + stunServer +
                      decryptString(-166930703, -166947351, lambdaStringKey.toInt()) + workingStunLatency +
                      decryptString(-166930702, -166925133, lambdaStringKey.toInt()))

          // Only the first server to answer sets the result; later calls return false and change
          // nothing.
          firstRespondedServerFuture.complete(stunnedAddress)
        }
      }

      // allOf finishes only after every per-server future has finished, and with an error if any
      // of them failed. Completing with null then lets the wait end early instead of running to
      // the timeout; if an address was already set, this call has no effect.
      CompletableFuture.allOf(*stunMaintainFutures.toTypedArray()).whenComplete { _, throwable ->
        if (throwable != null) {
          firstRespondedServerFuture.complete(null)
        }
      }

      val appliedAddress = try {
        // Suspends rather than blocks; if the time runs out, withTimeout throws
        // TimeoutCancellationException, which becomes null here.
        withTimeout(timeout) {
          firstRespondedServerFuture.await()
        }
      }
      catch (e: TimeoutCancellationException) {
        logger.info(decryptString(-572449186, -572424304, stringKey.toInt()) + Formats.formatDuration(timeout))
        null
      }

      // Null means either the timeout passed or the servers failed.
      if (appliedAddress == null) {
        logger.info(decryptString(-572449199, -572445208, stringKey.toInt()) + servers)
      }

      return appliedAddress
    }
    finally {
      // Runs on every exit, including exceptions and coroutine cancellation, and ends the lifetime
      // that bounds all threads and handlers started above.
      stunLifetimes.terminate()
    }
  }

  /**
   * Registers a handler for the packets coming from the STUN server that passes
   * the external address from each response to [handler].
   *
   * @param [lifetime] bounds the registration of the handler.
   */
  private fun addStunPacketsHandler(
    lifetime: Lifetime,
    socketWrapper: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    handler: (InetSocketAddress) -> Unit,
  ) {
    // Captured by the handler lambda, so it persists across packets and makes only the first
    // reported address log at info level.
    var loggedMappedAddress = false

    val onStunMessageReceiveFromAddress: (ByteArray) -> Unit = onStunMessage@{ packetBytes ->
      val stringKey = 136605195187043L
      // A packet that does not decode as STUN is logged and dropped without reaching the handler.
      val message = try {
        Message.decode(packetBytes, 0, packetBytes.size)
      }
      catch (thr: StunException) {
        logger.warn(decryptString(-534637453, 534623299, stringKey.toInt()), thr)

        return@onStunMessage
      }

      // fall back to the collector when the response has no MAPPED-ADDRESS
      val mappedAddressAttribute = message.getAttribute(Attribute.MAPPED_ADDRESS) as? MappedAddressAttribute
      // MAPPED-ADDRESS is read directly when it is present; otherwise the address is taken from
      // TurnAttributeCollector.getMappedAddress.
      val mappedAddress = mappedAddressAttribute?.address ?: TurnAttributeCollector.getMappedAddress(message)
      // Copied into a plain InetSocketAddress from the attribute's host and port.
      val physicalSTUNedAddress = InetSocketAddress(mappedAddress.address, mappedAddress.port)

      // The first address is logged at info level, later ones only at trace level.
      if (!loggedMappedAddress) {
        logger.info(decryptString(-534637456, 534630271, stringKey.toInt()) + stunTurnUrl.protocol.name +
                    decryptString(-534637449, 534627243, stringKey.toInt()) + physicalSTUNedAddress)
      }
      else if (logger.isTraceEnabled) {
        logger.trace(decryptString(-534637454, 534630575, stringKey.toInt()) + stunTurnUrl.protocol.name +
                     decryptString(-534637455, 534623330, stringKey.toInt()) + physicalSTUNedAddress)
      }
      loggedMappedAddress = true

      // Called for every decoded reply, not only the first; maintainStunServerConnection's
      // complete call ignores the repeats.
      handler(physicalSTUNedAddress)
    }

    // Only packets from the server's resolved address reach the handler; the host is resolved
    // again here, separately from the lookup in the sending thread.
    socketWrapper.adviseOnSpecificAddressPackets(lifetime,
                                                 InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)) { packet ->
      onStunMessageReceiveFromAddress(packet)
    }
  }

  // Splits the packed string data into the encrypted entries of the string table.
  private fun unpackStrings(): Array<String?> {
    // Holds the same 38 entries that decryptString indexes.
    val strings = arrayOfNulls<String>(38)
    var count = 0
    var packed = ""
    var segmentLength = 8
    var xorKey = 121
    var offset = -1
    var secondPart = false
    if (packed.isEmpty()) return strings
    // Each pass cuts one segment from the packed text, transforms its characters, and stores it.
    // The character after the segment gives the next segment's length. When the text runs out, the
    // second part starts with a fixed length of 9, and the loop stops when that part runs out.
    while (true) {
      offset++
      val chars = packed.substring(offset, offset + segmentLength).toCharArray()
      var position = 0
      do {
        // The mask cycles with the character position modulo 7 and is combined with the part's
        // xorKey, so the same character gets a different transform at different positions.
        val mask = when (position % 7) {
          0 -> 32
          1 -> 38
          2 -> 104
          3 -> 41
          4 -> 72
          5 -> 22
          else -> 105
        }
        chars[position] = (chars[position].code xor (xorKey xor mask)).toChar()
        position++
      } while (position < chars.size)
      // Entries are stored in order, so count is also the index the entry gets in the table.
      strings[count++] = String(chars).intern()
      offset += segmentLength
      if (offset < packed.length) {
        segmentLength = packed[offset].code
      }
      else if (!secondPart) {
        packed = ""
        segmentLength = 9
        offset = -1
        secondPart = true
      }
      else {
        break
      }
      xorKey = if (secondPart) 55 else 121
    }
    return strings
  }

  // Decrypts and caches the string table entry selected by [id] and [key].
  private fun decryptString(id: Int, seed: Int, key: Int): String {
    // The slot comes from mixing id, key and a constant, keeping the low 16 bits. An index outside
    // the table yields an empty string that is not cached.
    val index = (id xor key xor 0x2730) and 0xffff
    if (decryptedStrings.getOrNull(index) == null) {
      val chars = (encryptedStrings.getOrNull(index) ?: return "").toCharArray()
      // The first character's low byte picks a shift value from a 256-entry table.
      val shift = when (chars[0].code and 0xff) {
        0 -> 163
        1 -> 172
        2 -> 21
        3 -> 162
        4 -> 76
        5 -> 252
        6 -> 38
        7 -> 56
        8 -> 43
        9 -> 229
        10 -> 189
        11 -> 36
        12 -> 2
        13 -> 187
        14 -> 41
        15 -> 143
        16 -> 117
        17 -> 196
        18 -> 126
        19 -> 197
        20 -> 235
        21 -> 233
        22 -> 146
        23 -> 166
        24 -> 42
        25 -> 73
        26 -> 206
        27 -> 52
        28 -> 173
        29 -> 243
        30 -> 29
        31 -> 69
        32 -> 129
        33 -> 49
        34 -> 10
        35 -> 123
        36 -> 169
        37 -> 35
        38 -> 14
        39 -> 74
        40 -> 61
        41 -> 63
        42 -> 198
        43 -> 79
        44 -> 57
        45 -> 54
        46 -> 247
        47 -> 113
        48 -> 98
        49 -> 227
        50 -> 159
        51 -> 0
        52 -> 62
        53 -> 30
        54 -> 225
        55 -> 241
        56 -> 240
        57 -> 148
        58 -> 59
        59 -> 27
        60 -> 203
        61 -> 131
        62 -> 20
        63 -> 3
        64 -> 32
        65 -> 137
        66 -> 101
        67 -> 255
        68 -> 124
        69 -> 55
        70 -> 149
        71 -> 184
        72 -> 110
        73 -> 210
        74 -> 8
        75 -> 147
        76 -> 246
        77 -> 180
        78 -> 201
        79 -> 34
        80 -> 37
        81 -> 5
        82 -> 154
        83 -> 190
        84 -> 253
        85 -> 115
        86 -> 94
        87 -> 23
        88 -> 15
        89 -> 87
        90 -> 50
        91 -> 88
        92 -> 186
        93 -> 95
        94 -> 25
        95 -> 222
        96 -> 66
        97 -> 135
        98 -> 191
        99 -> 60
        100 -> 230
        101 -> 97
        102 -> 177
        103 -> 118
        104 -> 231
        105 -> 67
        106 -> 24
        107 -> 83
        108 -> 220
        109 -> 68
        110 -> 212
        111 -> 236
        112 -> 167
        113 -> 130
        114 -> 251
        115 -> 214
        116 -> 152
        117 -> 204
        118 -> 142
        119 -> 138
        120 -> 192
        121 -> 224
        122 -> 213
        123 -> 80
        124 -> 121
        125 -> 242
        126 -> 108
        127 -> 161
        128 -> 151
        129 -> 13
        130 -> 216
        131 -> 31
        132 -> 176
        133 -> 179
        134 -> 7
        135 -> 226
        136 -> 248
        137 -> 90
        138 -> 48
        139 -> 171
        140 -> 237
        141 -> 245
        142 -> 221
        143 -> 46
        144 -> 144
        145 -> 122
        146 -> 223
        147 -> 193
        148 -> 188
        149 -> 238
        150 -> 116
        151 -> 72
        152 -> 81
        153 -> 78
        154 -> 120
        155 -> 207
        156 -> 133
        157 -> 44
        158 -> 156
        159 -> 22
        160 -> 105
        161 -> 239
        162 -> 1
        163 -> 215
        164 -> 174
        165 -> 112
        166 -> 219
        167 -> 178
        168 -> 111
        169 -> 232
        170 -> 86
        171 -> 91
        172 -> 45
        173 -> 107
        174 -> 109
        175 -> 17
        176 -> 82
        177 -> 18
        178 -> 92
        179 -> 157
        180 -> 106
        181 -> 125
        182 -> 103
        183 -> 140
        184 -> 200
        185 -> 155
        186 -> 89
        187 -> 209
        188 -> 84
        189 -> 160
        190 -> 47
        191 -> 244
        192 -> 114
        193 -> 40
        194 -> 181
        195 -> 93
        196 -> 33
        197 -> 119
        198 -> 51
        199 -> 164
        200 -> 183
        201 -> 70
        202 -> 12
        203 -> 234
        204 -> 75
        205 -> 158
        206 -> 250
        207 -> 139
        208 -> 39
        209 -> 28
        210 -> 218
        211 -> 228
        212 -> 205
        213 -> 195
        214 -> 6
        215 -> 127
        216 -> 64
        217 -> 77
        218 -> 99
        219 -> 175
        220 -> 11
        221 -> 202
        222 -> 19
        223 -> 194
        224 -> 65
        225 -> 141
        226 -> 153
        227 -> 53
        228 -> 150
        229 -> 182
        230 -> 211
        231 -> 168
        232 -> 26
        233 -> 170
        234 -> 96
        235 -> 165
        236 -> 104
        237 -> 199
        238 -> 128
        239 -> 254
        240 -> 4
        241 -> 16
        242 -> 217
        243 -> 71
        244 -> 9
        245 -> 85
        246 -> 136
        247 -> 100
        248 -> 208
        249 -> 102
        250 -> 58
        251 -> 145
        252 -> 132
        253 -> 249
        254 -> 185
        else -> 134
      }
      // seed and key together give two key bytes, one for even and one for odd positions, each
      // reduced by shift modulo 256. For example, a low byte of 10 with a shift of 20 gives -10,
      // which becomes 246.
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions keep separate keys. After each character, its key is rotated right
      // by 3 bits within 8 bits and combined with the decoded character, so every character
      // depends on the earlier ones of the same parity.
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      // Interned and cached, so later calls with the same index skip decoding.
      decryptedStrings[index] = String(chars).intern()
    }
    // Non-null here, because the slot was either already filled or has just been set.
    return decryptedStrings[index]!!
  }

}
