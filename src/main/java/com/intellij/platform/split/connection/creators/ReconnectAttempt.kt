/*
 * Runs one connection attempt and tries to make its transport the result of the shared future. It
 * opens a nested lifetime, asks the connector for a transport, tags it with the attempt number,
 * then binds it and checks it with the registry before calling complete on the future. Each way
 * the attempt can end without its transport becoming the result calls
 * CreatorRegistry.onCreatorFinished with the same counter, future, address, attempt number,
 * connector and nested lifetime: no transport, a rejected transport, a future that is already
 * done, or a thrown failure. The companion prepares the log text: it splits blobs into segments
 * when the class loads, then decodes each entry on first use and caches it.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.property.ConnectionFlag
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs one connection attempt through [connector] and offers the resulting transport to [connectFuture].
 */
internal class ReconnectAttempt(private val lifetimeDefinition: LifetimeDefinition,
                                private val connector: Connector,
                                private val sessionName: String,
                                private val attemptNumber: Int,
                                private val registry: CreatorRegistry,
                                private val connectFuture: CompletableFuture<TransportInfo>,
                                private val completeCount: AtomicInteger,
                                private val address: String) {
  /**
   * Connects, registers and checks the transport, then completes [connectFuture] with it.
   * A missing or rejected transport, or a failure while connecting, is reported to the registry as a finished attempt.
   */
  suspend fun attempt() {
    // Only advanced and reported at the end, and only on paths that reach the code after the try
    // blocks.
    var state = TransportInfo.initialState()
    // The guard skips building the message and decoding its text when debug logging is off; the
    // info and warn calls below have no guard, so their text is always decoded.
    if (Logs.logger.isDebugEnabled) {
      Logs.logger.debug(buildString { append(sessionName).append(decryptString(-1860145440 - -15029, -1860145440 - -(-30663).toChar().code, 65220938521678L.toInt())) }, null)
    }
    // Child of the caller's lifetime, passed to connect and to every onCreatorFinished call, so
    // whatever the attempt creates is scoped under it.
    val definition = lifetimeDefinition.createNested()
    try {
      try {
        if (Logs.logger.isDebugEnabled) {
          Logs.logger.debug(buildString { append(sessionName).append(decryptString(-1860145440 - -15028, -1860145440 - -(-30495).toChar().code, 65220938521678L.toInt())).append(connector.name) }, null)
        }
        // Suspends until the connector answers; a null result means this connector produced no
        // transport.
        val transport: TransportInfo? = connector.connect(definition)
        val name = transport?.name
        Logs.logger.info(buildString {
          append(sessionName).append(decryptString(-1860145440 - -15031, -1860145440 - -22082, 65220938521678L.toInt())).append(name)
        })
        if (transport == null) {
          if (Logs.logger.isDebugEnabled) {
            Logs.logger.debug(buildString { append(sessionName).append(decryptString(-1860145440 - -15030, -1860145440 - -5967, 65220938521678L.toInt())) }, null)
          }
          // Reports the attempt as finished and returns, which also skips the state report at the
          // end of the method.
          CreatorRegistry.onCreatorFinished(completeCount, registry, connectFuture, address, attemptNumber, sessionName, connector, definition)
          if (Logs.logger.isDebugEnabled) {
            Logs.logger.debug(buildString { append(sessionName).append(decryptString(-1860145440 - -15025, 1860145440 - 19265, 65220938521678L.toInt())) }, null)
          }
          return
        }
        // The attempt number is set before binding and checking, so the registry sees a transport
        // that is already tagged.
        transport.setAttempt(attemptNumber)
        // Binding comes before the check, so checkTransportFor runs against a transport already
        // bound to this session name.
        CreatorRegistry.bindTransportFor(registry, sessionName, transport)
        val accepted = CreatorRegistry.checkTransportFor(registry, sessionName, transport)
        // A rejected transport is not used to complete the future; the attempt is reported as
        // finished and the method returns.
        if (!accepted) {
          Logs.logger.info(buildString {
            append(sessionName).append(decryptString(-1860145440 - -15024, -1860145440 - -4700, 65220938521678L.toInt())).append(transport.name).append(decryptString(-1860145440 - -15027, -1860145440 - -29750, 65220938521678L.toInt()))
          })
          CreatorRegistry.onCreatorFinished(completeCount, registry, connectFuture, address, attemptNumber, sessionName, connector, definition)
          if (Logs.logger.isDebugEnabled) {
            Logs.logger.debug(buildString { append(sessionName).append(decryptString(-1860145440 - -15026, -1860145440 - -5641, 65220938521678L.toInt())) }, null)
          }
          return
        }
        Logs.logger.info(buildString {
          append(sessionName).append(decryptString(-1860145440 - -15037, 1860145440 - 26140, 65220938521678L.toInt())).append(transport.name).append(decryptString(-1860145440 - -15036, 1860145440 - 6315, 65220938521678L.toInt()))
        })
        // CompletableFuture.complete returns true only if this call moved the future into the
        // completed state; it returns false if the future was already done.
        val completed: Boolean = connectFuture.complete(transport)
        if (Logs.logger.isDebugEnabled) {
          Logs.logger.debug(buildString {
            append(sessionName).append(decryptString(-1860145440 - -15039, -1860145440 - -(-28986).toChar().code, 65220938521678L.toInt())).append(transport.name).append(decryptString(-1860145440 - -15038, 1860145440 - 29249, 65220938521678L.toInt())).append(
              completed)
          }, null)
        }
        // Losing the race means another value or cancellation got there first, so this transport's
        // own lifetime is terminated before the attempt is reported as finished.
        if (!completed) {
          Logs.logger.warn(buildString {
            append(sessionName).append(decryptString(-1860145440 - -15033, 1860145440 - (-30953).toChar().code, 65220938521678L.toInt())).append(transport.name).append(decryptString(-1860145440 - -15032, 1860145440 - 20437, 65220938521678L.toInt()))
          })
          transport.definition.terminate()
          CreatorRegistry.onCreatorFinished(completeCount, registry, connectFuture, address, attemptNumber, sessionName, connector, definition)
          if (Logs.logger.isDebugEnabled) {
            Logs.logger.debug(buildString { append(sessionName).append(decryptString(-1860145440 - -15026, -1860145440 - -5641, 65220938521678L.toInt())) }, null)
          }
          return
        }
        // The success path does not call onCreatorFinished; the completed future is the only
        // signal the transport was accepted.
        Logs.logger.info(buildString {
          append(sessionName).append(decryptString(-1860145440 - -15035, -1860145440 - -24673, 65220938521678L.toInt())).append(transport.name)
        })
        if (Logs.logger.isDebugEnabled) {
          Logs.logger.debug(buildString { append(sessionName).append(decryptString(-1860145440 - -15026, -1860145440 - -5641, 65220938521678L.toInt())) }, null)
        }
      }
      catch (failure: Throwable) {
        // No debug guard here, so the message is built on every failure; the throwable goes to the
        // logger as the second argument.
        Logs.logger.debug(buildString { append(sessionName).append(decryptString(-1860145440 - -15034, 1860145440 - 16065, 65220938521678L.toInt())).append(connector.name).append(decryptString(-1860145440 - -15013, 1860145440 - 17029, 65220938521678L.toInt())).append(failure.message) }, failure)
        CreatorRegistry.onCreatorFinished(completeCount, registry, connectFuture, address, attemptNumber, sessionName, connector, definition)
        if (Logs.logger.isDebugEnabled) {
          Logs.logger.debug(buildString {
            append(sessionName).append(decryptString(-1860145440 - -15026, -1860145440 - -5641, 65220938521678L.toInt()))
          }, null)
        }
      }
    }
    catch (e: Throwable) {
      if (Logs.logger.isDebugEnabled) {
        Logs.logger.debug(buildString {
          append(sessionName).append(decryptString(-1860145440 - -15026, -1860145440 - -5641, 65220938521678L.toInt()))
        }, null)
      }
      // passThrough returns its argument, so the original throwable is rethrown unchanged.
      throw passThrough(e)
    }
    // Reached only after the success path or the inner catch; the early returns above skip it, so
    // a null or rejected transport never advances state.
    if (ConnectionFlag.count == null) {
      state++
      TransportInfo.reportAttempt(state)
    }
  }

  companion object {

    /**
     * One decoded segment per slot, filled once by the init block below.
     */
    private val encryptedStrings: Array<String?>

    /**
     * Per-index cache for decryptString; a null slot means that entry has not been decoded yet.
     */
    private val decryptedStrings: Array<String?>

    /**
     * Each blob holds segments, each preceded by one length character; the first length of each
     * blob is set in code rather than read from the blob.
     */
    init {
      // Two blobs of length-prefixed segments; each segment is XOR-decoded with a blob key and a 7-step pattern.
      val decoded = arrayOfNulls<String>(18)
      // Next free slot in decoded; both blobs write into the same array of 18 slots.
      var count = 0
      var blob = ""
      var blobLength = "".length
      var segmentLength = '\u0015'.code
      // Starts at -1 so the increment at the top of the loop lands on index 0 for the first
      // segment, and later steps over each length character.
      var position = -1
      // Blob key, XORed with a pattern value chosen by the character's index modulo 7 inside its
      // segment.
      var key = 60
      var secondBlob = false
      while (true) {
        if (blob.isEmpty()) break
        position++
        val chars: CharArray = blob.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          // The pattern repeats every 7 characters; for example, index 9 uses the same value as
          // index 2.
          chars[index] = (chars[index].code xor (key xor when (index % 7) {
            0 -> 102
            1 -> 38
            2 -> 17
            3 -> 124
            4 -> 55
            5 -> 109
            else -> 2
          })).toChar()
          index++
        } while (index < chars.size)
        // Interned so equal decoded strings share one instance.
        decoded[count++] = String(chars).intern()
        // Moves position onto the next segment's length character, or past the end of the blob.
        position += segmentLength
        // More data remains in this blob, so its next segment length is read from the character at
        // position.
        if (position < blobLength) {
          segmentLength = blob[position].code
          continue
        }
        // The second blob has been read to its end, so decoding stops.
        if (secondBlob) {
          break
        }
        // Switches to the second blob with its own key and first segment length, resetting
        // position to -1 as for the first blob.
        blob = ""
        blobLength = "".length
        segmentLength = '\u0019'.code
        position = -1
        key = 90
        secondBlob = true
      }
      encryptedStrings = decoded
      decryptedStrings = arrayOfNulls(18)
    }

    /**
     * Returns the same throwable.
     */
    private fun passThrough(e: Throwable): Throwable = e

    /**
     * Decodes and caches one entry chosen by seedA and seedC; seedB and seedC then set the two
     * starting values of the XOR stream.
     */
    private fun decryptString(seedA: Int, seedB: Int, seedC: Int): String {
      // The index is the low 16 bits of seedA xor seedC xor a fixed constant; an index outside the
      // arrays makes getOrNull return null.
      val index: Int = (seedA xor seedC xor 0xfffff5db.toInt()) and 0xFFFF
      if (decryptedStrings.getOrNull(index) == null) {
        // With no entry at that index, an empty string is returned and nothing is cached.
        val chars: CharArray = (encryptedStrings.getOrNull(index) ?: return "").toCharArray()
        // The low byte of the first character picks a base value from the table below; that
        // character is read before the loop overwrites it.
        val base: Int = when (chars[0].code and 0xFF) {
          0 -> 91
          1 -> 55
          2 -> 72
          3 -> 37
          4 -> 167
          5 -> 246
          6 -> 102
          7 -> 20
          8 -> 169
          9 -> 107
          10 -> 249
          11 -> 7
          12 -> 219
          13 -> 84
          14 -> 35
          15 -> 229
          16 -> 195
          17 -> 47
          18 -> 66
          19 -> 215
          20 -> 228
          21 -> 197
          22 -> 176
          23 -> 3
          24 -> 59
          25 -> 63
          26 -> 230
          27 -> 71
          28 -> 106
          29 -> 133
          30 -> 50
          31 -> 54
          32 -> 105
          33 -> 68
          34 -> 233
          35 -> 33
          36 -> 141
          37 -> 180
          38 -> 239
          39 -> 200
          40 -> 24
          41 -> 51
          42 -> 245
          43 -> 121
          44 -> 177
          45 -> 39
          46 -> 58
          47 -> 38
          48 -> 45
          49 -> 23
          50 -> 174
          51 -> 205
          52 -> 104
          53 -> 73
          54 -> 100
          55 -> 118
          56 -> 145
          57 -> 128
          58 -> 83
          59 -> 243
          60 -> 175
          61 -> 250
          62 -> 137
          63 -> 95
          64 -> 226
          65 -> 1
          66 -> 97
          67 -> 89
          68 -> 43
          69 -> 194
          70 -> 14
          71 -> 110
          72 -> 40
          73 -> 75
          74 -> 183
          75 -> 94
          76 -> 148
          77 -> 77
          78 -> 209
          79 -> 6
          80 -> 2
          81 -> 130
          82 -> 57
          83 -> 190
          84 -> 201
          85 -> 172
          86 -> 29
          87 -> 87
          88 -> 254
          89 -> 60
          90 -> 92
          91 -> 143
          92 -> 74
          93 -> 163
          94 -> 244
          95 -> 122
          96 -> 125
          97 -> 192
          98 -> 187
          99 -> 5
          100 -> 109
          101 -> 67
          102 -> 221
          103 -> 31
          104 -> 186
          105 -> 34
          106 -> 99
          107 -> 218
          108 -> 147
          109 -> 70
          110 -> 252
          111 -> 134
          112 -> 56
          113 -> 155
          114 -> 90
          115 -> 119
          116 -> 164
          117 -> 161
          118 -> 182
          119 -> 126
          120 -> 22
          121 -> 202
          122 -> 13
          123 -> 4
          124 -> 0
          125 -> 80
          126 -> 82
          127 -> 162
          128 -> 216
          129 -> 189
          130 -> 44
          131 -> 30
          132 -> 76
          133 -> 123
          134 -> 144
          135 -> 223
          136 -> 139
          137 -> 231
          138 -> 132
          139 -> 237
          140 -> 199
          141 -> 166
          142 -> 12
          143 -> 251
          144 -> 124
          145 -> 17
          146 -> 238
          147 -> 96
          148 -> 188
          149 -> 11
          150 -> 171
          151 -> 168
          152 -> 224
          153 -> 101
          154 -> 21
          155 -> 212
          156 -> 36
          157 -> 247
          158 -> 208
          159 -> 178
          160 -> 184
          161 -> 48
          162 -> 46
          163 -> 191
          164 -> 220
          165 -> 150
          166 -> 193
          167 -> 129
          168 -> 236
          169 -> 42
          170 -> 185
          171 -> 204
          172 -> 151
          173 -> 62
          174 -> 241
          175 -> 159
          176 -> 253
          177 -> 135
          178 -> 235
          179 -> 113
          180 -> 19
          181 -> 222
          182 -> 112
          183 -> 181
          184 -> 131
          185 -> 146
          186 -> 26
          187 -> 136
          188 -> 98
          189 -> 79
          190 -> 207
          191 -> 160
          192 -> 111
          193 -> 115
          194 -> 25
          195 -> 198
          196 -> 142
          197 -> 211
          198 -> 88
          199 -> 103
          200 -> 49
          201 -> 255
          202 -> 117
          203 -> 18
          204 -> 213
          205 -> 127
          206 -> 52
          207 -> 173
          208 -> 120
          209 -> 206
          210 -> 86
          211 -> 9
          212 -> 27
          213 -> 158
          214 -> 138
          215 -> 61
          216 -> 240
          217 -> 78
          218 -> 81
          219 -> 114
          220 -> 165
          221 -> 248
          222 -> 32
          223 -> 157
          224 -> 93
          225 -> 234
          226 -> 10
          227 -> 108
          228 -> 214
          229 -> 203
          230 -> 153
          231 -> 196
          232 -> 28
          233 -> 179
          234 -> 217
          235 -> 210
          236 -> 69
          237 -> 53
          238 -> 154
          239 -> 85
          240 -> 156
          241 -> 8
          242 -> 227
          243 -> 16
          244 -> 232
          245 -> 41
          246 -> 140
          247 -> 170
          248 -> 65
          249 -> 64
          250 -> 152
          251 -> 15
          252 -> 225
          253 -> 242
          254 -> 116
          else -> 149
        }
        // The low byte of seedB xor seedC, minus base and wrapped into 0..255; for example, a byte
        // of 10 with base 20 gives -10, then 246.
        var seed1: Int = (seedB xor seedC) and 0xFF
        seed1 -= base
        if (seed1 < 0) {
          seed1 += 256
        }
        // The same as seed1, using the next byte up of seedB xor seedC.
        var seed2: Int = ((seedB xor seedC) ushr 8) and 0xFF
        seed2 -= base
        if (seed2 < 0) {
          seed2 += 256
        }
        // Even indexes use seed1 and odd indexes use seed2, so the characters are decoded as two
        // interleaved streams.
        for (i: Int in chars.indices) {
          if ((i % 2) == 0) {
            chars[i] = (chars[i].code xor seed1).toChar()
            // The seed is updated from the character just decoded, mixed with itself shifted left
            // 5 and right 3, then cut to 8 bits; each character therefore depends on every earlier
            // character in its stream.
            seed1 = (chars[i].code xor (seed1 shl 5 or (seed1 ushr 3))) and 0xFF
          }
          else {
            chars[i] = (chars[i].code xor seed2).toChar()
            seed2 = (chars[i].code xor (seed2 shl 5 or (seed2 ushr 3))) and 0xFF
          }
        }
        // The result is cached, so later calls with the same index skip decoding.
        decryptedStrings[index] = String(chars).intern()
      }
      // The slot is set here, either by an earlier call or by the store just above.
      return decryptedStrings[index]!!
    }
  }
}
