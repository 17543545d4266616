/*
 * Keeps a connection's status as a replayed shared flow and lets subclasses react to it. Callers
 * pass new states to emitState, which only queues them on a private request flow. A coroutine
 * started at construction checks each request against the current state with isValidTransition and
 * publishes accepted ones to stateFlow. A second coroutine passes each published state, starting
 * with the initial NotConnected, to the subclass's updateState. Debug and error messages are built
 * from a companion table of encoded text that decodeString turns into strings on first use and
 * caches.
 */
package com.intellij.platform.split.connection.status

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Subclasses supply name, updateState and terminate. Both coroutines started in init run in scope
 * until it is cancelled, so scope must outlive the manager.
 */
internal abstract class ConnectionStateManager(
  protected val scope: CoroutineScope,
) {

  companion object {
    /**
     * One replayed value lets stateFlow.first() return the latest state at once without waiting
     * for a new emission. The extra ten slots let emitters run ahead of a slow collector before
     * emit suspends.
     */
    private const val REPLAY_COUNT = 1
    private const val BUFFER_CAPACITY = 10

    // Encoded message table: each blob holds chunks, every chunk after the first is preceded by its length
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(9).also { table ->
      var count = 0
      // Each triple holds a blob, the length of its first chunk, and a key mixed into every
      // character of that blob. An empty blob adds no entries.
      for ((blob, firstLength, blobKey) in listOf(Triple("", 14, 84), Triple("", 34, 115))) {
        var chunkLength = firstLength
        // Starts at -1 because the loop increments it before reading. The first chunk therefore
        // starts at 0, and each later chunk starts just past its length character.
        var offset = -1
        while (true) {
          if (blob.isEmpty()) break
          offset++
          val chars = blob.substring(offset, offset + chunkLength).toCharArray()
          for (i in chars.indices) {
            // Each character is xored with blobKey and with a mask chosen by its position within
            // the chunk modulo 7. For example, position 8 uses chunkMask(1), which is 61.
            chars[i] = (chars[i].code xor (blobKey xor chunkMask(i % 7))).toChar()
          }
          // count fills the slots in order, so more than nine chunks in total would run past the
          // nine-slot table and throw while the companion is being initialised.
          table[count++] = String(chars).intern()
          offset += chunkLength
          if (offset >= blob.length) break
          // The character at offset holds the next chunk's length as its code. The offset++ at the
          // top of the loop then steps past it.
          chunkLength = blob[offset].code
        }
      }
    }
    /**
     * Cache parallel to encodedStrings, filled by decodeString under the same index.
     */
    private val decodedStrings = arrayOfNulls<String>(9)

    private val log = logger<Companion>()
    /**
     * Replayed first value of stateFlow. isValidTransition lets only Connecting follow it.
     */
    private val initialState: ConnectionStateKind = ConnectionStateKind.NotConnected

    /**
     * Gives masks for chunk positions 0 to 5; every other position gets 52.
     */
    private fun chunkMask(position: Int): Int = when (position) {
      0 -> 68
      1 -> 61
      2 -> 32
      3 -> 70
      4 -> 24
      5 -> 8
      else -> 52
    }

    /**
     * Maps a value to a byte. Inputs 0 to 254 have explicit entries, and anything else yields 34.
     * decodeString passes it the low byte of an entry's first character.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 23
      1 -> 238
      2 -> 76
      3 -> 154
      4 -> 175
      5 -> 232
      6 -> 161
      7 -> 226
      8 -> 149
      9 -> 16
      10 -> 139
      11 -> 29
      12 -> 64
      13 -> 173
      14 -> 218
      15 -> 45
      16 -> 181
      17 -> 182
      18 -> 78
      19 -> 243
      20 -> 205
      21 -> 37
      22 -> 166
      23 -> 234
      24 -> 255
      25 -> 22
      26 -> 241
      27 -> 113
      28 -> 185
      29 -> 215
      30 -> 44
      31 -> 231
      32 -> 121
      33 -> 204
      34 -> 0
      35 -> 252
      36 -> 107
      37 -> 174
      38 -> 72
      39 -> 186
      40 -> 245
      41 -> 247
      42 -> 125
      43 -> 20
      44 -> 155
      45 -> 141
      46 -> 163
      47 -> 184
      48 -> 127
      49 -> 111
      50 -> 134
      51 -> 172
      52 -> 137
      53 -> 104
      54 -> 110
      55 -> 248
      56 -> 124
      57 -> 250
      58 -> 10
      59 -> 87
      60 -> 14
      61 -> 227
      62 -> 18
      63 -> 5
      64 -> 187
      65 -> 95
      66 -> 202
      67 -> 68
      68 -> 67
      69 -> 194
      70 -> 122
      71 -> 3
      72 -> 123
      73 -> 239
      74 -> 59
      75 -> 217
      76 -> 31
      77 -> 109
      78 -> 224
      79 -> 24
      80 -> 242
      81 -> 27
      82 -> 120
      83 -> 55
      84 -> 169
      85 -> 136
      86 -> 32
      87 -> 106
      88 -> 93
      89 -> 165
      90 -> 208
      91 -> 236
      92 -> 128
      93 -> 235
      94 -> 240
      95 -> 179
      96 -> 86
      97 -> 119
      98 -> 74
      99 -> 98
      100 -> 12
      101 -> 180
      102 -> 89
      103 -> 233
      104 -> 56
      105 -> 201
      106 -> 41
      107 -> 188
      108 -> 207
      109 -> 4
      110 -> 90
      111 -> 191
      112 -> 117
      113 -> 133
      114 -> 132
      115 -> 222
      116 -> 8
      117 -> 33
      118 -> 229
      119 -> 66
      120 -> 148
      121 -> 199
      122 -> 230
      123 -> 94
      124 -> 108
      125 -> 176
      126 -> 73
      127 -> 63
      128 -> 115
      129 -> 84
      130 -> 43
      131 -> 102
      132 -> 60
      133 -> 138
      134 -> 81
      135 -> 28
      136 -> 190
      137 -> 212
      138 -> 99
      139 -> 69
      140 -> 193
      141 -> 116
      142 -> 75
      143 -> 70
      144 -> 36
      145 -> 214
      146 -> 142
      147 -> 50
      148 -> 170
      149 -> 147
      150 -> 159
      151 -> 183
      152 -> 82
      153 -> 88
      154 -> 54
      155 -> 211
      156 -> 152
      157 -> 39
      158 -> 57
      159 -> 251
      160 -> 167
      161 -> 6
      162 -> 9
      163 -> 11
      164 -> 92
      165 -> 52
      166 -> 253
      167 -> 77
      168 -> 219
      169 -> 237
      170 -> 203
      171 -> 192
      172 -> 114
      173 -> 131
      174 -> 30
      175 -> 140
      176 -> 198
      177 -> 26
      178 -> 42
      179 -> 144
      180 -> 53
      181 -> 49
      182 -> 158
      183 -> 223
      184 -> 157
      185 -> 96
      186 -> 91
      187 -> 21
      188 -> 143
      189 -> 246
      190 -> 244
      191 -> 83
      192 -> 171
      193 -> 101
      194 -> 145
      195 -> 168
      196 -> 19
      197 -> 35
      198 -> 13
      199 -> 213
      200 -> 254
      201 -> 48
      202 -> 195
      203 -> 156
      204 -> 40
      205 -> 164
      206 -> 25
      207 -> 97
      208 -> 225
      209 -> 146
      210 -> 1
      211 -> 15
      212 -> 61
      213 -> 189
      214 -> 2
      215 -> 153
      216 -> 200
      217 -> 71
      218 -> 7
      219 -> 105
      220 -> 38
      221 -> 160
      222 -> 100
      223 -> 162
      224 -> 62
      225 -> 85
      226 -> 216
      227 -> 58
      228 -> 79
      229 -> 65
      230 -> 17
      231 -> 130
      232 -> 46
      233 -> 80
      234 -> 118
      235 -> 249
      236 -> 196
      237 -> 47
      238 -> 220
      239 -> 129
      240 -> 112
      241 -> 228
      242 -> 177
      243 -> 126
      244 -> 51
      245 -> 150
      246 -> 197
      247 -> 178
      248 -> 103
      249 -> 221
      250 -> 206
      251 -> 210
      252 -> 135
      253 -> 209
      254 -> 151
      else -> 34
    }

    // Decodes an entry of the encoded message table once and caches the result
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // The caller's id and key select the slot. The mask keeps the index within 0 to 65535, and
      // any index past the nine slots makes the getOrNull lookups below miss.
      val index = (id xor key xor 0x4710) and 0xffff
      decodedStrings.getOrNull(index)?.let { return it }
      // A missing entry yields an empty string, which is not cached.
      val chars = (encodedStrings.getOrNull(index) ?: return "").toCharArray()
      val shift = substitution(chars[0].code and 0xff)
      val mixed = seed xor key
      // The low byte of seed xor key, minus the shift, starts the key for even positions. Adding
      // 256 wraps a negative result, so 5 - 20 = -15 becomes 241.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      // The key for odd positions uses the second byte of the same mix, wrapped the same way.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // After each character the key is rotated right by 3 within 8 bits and xored with the
          // just-decoded character, so each output depends on the earlier ones. For a key of 16
          // the rotation gives 2.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interning makes equal results share one instance. Storing the result means later calls for
      // this slot skip the loop.
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }

  /**
   * Holds the published state. Replay keeps the latest value so that late collectors and
   * awaitFirstState see it.
   */
  protected val stateFlow = MutableSharedFlow<ConnectionStateKind>(
    replay = REPLAY_COUNT,
    extraBufferCapacity = BUFFER_CAPACITY,
  ).apply {
    // tryEmit succeeds here because the flow has no subscribers yet, so it starts with
    // NotConnected as its replayed value.
    tryEmit(initialState)
  }

  /**
   * Read-only view, so code outside the class hierarchy can observe states but cannot emit them.
   */
  val sharedState: SharedFlow<ConnectionStateKind> get() = stateFlow.asSharedFlow()

  abstract val name: String

  /**
   * Queue of requested states. Only the collector in init reads it, so requests are checked one at
   * a time in emission order.
   */
  private val changes = MutableSharedFlow<ConnectionStateKind>(
    replay = REPLAY_COUNT,
    extraBufferCapacity = BUFFER_CAPACITY,
  )

  init {
    // collect on a shared flow never completes. This coroutine lives until scope is cancelled or
    // the body throws, and a throw from isValidTransition ends it, so later requests are not
    // processed.
    scope.launch {
      changes.collect { newValue ->
        val currentValue = stateFlow.first()
        // first() returns the replayed latest state without suspending, since stateFlow always
        // holds a value.
        if (isValidTransition(currentValue, newValue)) {
          stateFlow.emit(newValue)
        }
      }
    }
    // Calls updateState for the replayed NotConnected and then for each accepted state, in order.
    // Rejected requests never reach it.
    scope.launch {
      stateFlow.collect { state ->
        updateState(state)
      }
    }
  }

  /**
   * Called from the collector in init once per published state, one call at a time, so an
   * implementation that suspends delays the handling of later states.
   */
  abstract suspend fun updateState(state: ConnectionStateKind)

  /**
   * Returns once the request is buffered, not after it has been checked or applied. It suspends
   * only when the request buffer is full.
   */
  suspend fun emitState(state: ConnectionStateKind) {
    // toInt keeps the low 32 bits of the Long.
    val key = 58996519224466L.toInt()
    log.debug { "$name${decodeString(848416110 + 13845, 848416110 + 22245, key)}$state" }

    changes.emit(state)
  }

  abstract suspend fun terminate(exitCode: Int, message: String?)

  /**
   * Returns the latest accepted state. It does not wait in practice, because a replayed state is
   * always present.
   */
  suspend fun awaitFirstState() : ConnectionStateKind {
    return stateFlow.first()
  }

  /**
   * Returns true to publish newValue and false to drop it. Moving to NotConnected throws, and
   * leaving Terminated throws, so Terminated is final. Repeating any state other than NotConnected
   * returns false, so updateState is not called twice for it. Example: NotConnected, Connecting,
   * Connected, Faulted, Connecting are all accepted in that order.
   */
  private fun isValidTransition(currentValue: ConnectionStateKind, newValue: ConnectionStateKind): Boolean {
    val key = 39841088357156L.toInt()
    log.debug {
      "$name${decodeString(971752980 - (-15906).toChar().code, -971752980 - -(-18004).toChar().code, key)}$currentValue" +
      "${decodeString(971752980 - (-15907).toChar().code, 971752980 - 27016, key)}$newValue"
    }

    // Named results keep each branch's outcome readable in the table below.
    @Suppress("UnnecessaryVariable") val sameState = false
    val validTransition = true

    // This when is an expression with no else, so it must cover every state kind. Adding a kind
    // forces a decision in each row.
    return when (currentValue) {
      is ConnectionStateKind.NotConnected -> when (newValue) {
        is ConnectionStateKind.Connecting -> validTransition
        is ConnectionStateKind.NotConnected -> failNotConnected(currentValue, newValue)
        else -> logInvalidTransition(currentValue, newValue)
      }
      is ConnectionStateKind.Connecting -> when (newValue) {
        is ConnectionStateKind.Connected -> validTransition
        is ConnectionStateKind.Faulted -> validTransition
        is ConnectionStateKind.Closed -> validTransition
        is ConnectionStateKind.Declined -> validTransition
        is ConnectionStateKind.Connecting -> sameState
        is ConnectionStateKind.NotConnected -> failNotConnected(currentValue, newValue)
        is ConnectionStateKind.Terminated -> validTransition
      }
      is ConnectionStateKind.Connected -> when (newValue) {
        is ConnectionStateKind.Connecting -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Faulted -> validTransition
        is ConnectionStateKind.Closed -> validTransition
        is ConnectionStateKind.Declined -> validTransition
        is ConnectionStateKind.Connected -> sameState
        is ConnectionStateKind.NotConnected -> failNotConnected(currentValue, newValue)
        is ConnectionStateKind.Terminated -> validTransition
      }
      is ConnectionStateKind.Faulted -> when (newValue) {
        is ConnectionStateKind.Connecting -> validTransition
        is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Closed -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Declined -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Faulted -> sameState
        is ConnectionStateKind.NotConnected -> failNotConnected(currentValue, newValue)
        is ConnectionStateKind.Terminated -> validTransition
      }
      is ConnectionStateKind.Closed -> when (newValue) {
        is ConnectionStateKind.Connecting -> validTransition
        is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Faulted -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Closed -> sameState
        is ConnectionStateKind.NotConnected -> failNotConnected(currentValue, newValue)
        is ConnectionStateKind.Declined -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Terminated -> validTransition
      }
      is ConnectionStateKind.Declined -> when (newValue) {
        is ConnectionStateKind.Connecting -> validTransition
        is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Faulted -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Closed -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Declined -> sameState
        is ConnectionStateKind.NotConnected -> failNotConnected(currentValue, newValue)
        is ConnectionStateKind.Terminated -> validTransition
      }
      is ConnectionStateKind.Terminated -> when (newValue) {
        is ConnectionStateKind.Terminated -> sameState
        else -> failTerminated(currentValue, newValue)
      }
    }
  }

  /**
   * Always throws IllegalStateException. The Nothing return type lets its call stand as a Boolean
   * branch above.
   */
  private fun failNotConnected(currentState: ConnectionStateKind, newState: ConnectionStateKind.NotConnected): Nothing {
    val key = 40532840845006L.toInt()
    throw IllegalStateException(
      "${decodeString(1234548330 - (-4976).toChar().code, 1234548330 - (-9679).toChar().code, key)}$currentState" +
      "${decodeString(1234548330 - (-4977).toChar().code, -1234548330 - -(-6223).toChar().code, key)}$newState"
    )
  }

  /**
   * Reports the transition at error level through the logger.
   */
  private fun logInvalidTransition(currentState: ConnectionStateKind, newState: ConnectionStateKind): Boolean {
    val key = 114523578161016L.toInt()
    log.error(
      "${decodeString(-1724750130 + -(-10656).toChar().code, -1724750130 + -(-12406).toChar().code, key)}$currentState" +
      "${decodeString(-1724750130 + -(-10655).toChar().code, 1724750130 + (-12353).toChar().code, key)}$newState"
    )
    return true
  }

  /**
   * error() throws IllegalStateException with the built message, so this never returns.
   */
  private fun failTerminated(currentState: ConnectionStateKind.Terminated, newState: ConnectionStateKind) : Nothing {
    val key = 112562251789136L.toInt()
    error(
      "${decodeString(-251130120 - -9551, -251130120 - -23413, key)}$currentState" +
      "${decodeString(-251130120 - -9549, 251130120 - 9263, key)}$newState"
    )
  }
}
