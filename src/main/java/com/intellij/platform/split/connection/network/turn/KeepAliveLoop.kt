/*
 * Keeps a TURN client's allocation and channel bindings fresh on a fixed delay for as long as a
 * lifetime lasts, and takes each of the loop's log texts from a small encoded table. keepAliveLoop
 * raises the client's running flag, wakes every refreshDelay, skips rounds with no live
 * allocation, and otherwise refreshes the allocation and rebinds stale channels. Each log text
 * comes from decodeString, which picks a slot of encryptedStrings by index, decodes it once and
 * caches it in decryptedStrings. buildEncryptedStrings fills that table when the file is
 * initialised, before any call.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress

private val encryptedStrings = buildEncryptedStrings()
private val decryptedStrings = arrayOfNulls<String>(14)

/**
 * Continuously refreshes the TURN allocation and channel bindings while [lifetime] is alive.
 * Refresh failures are logged and the loop keeps retrying.
 */
internal suspend fun TurnClient.keepAliveLoop(lifetime: Lifetime, refreshDelay: Duration) {
  // Only the low 32 bits matter, because each decodeString call receives stringKey.toInt() as its
  // xorKey.
  val stringKey = 91355947477513L
  try {
    // The flag is set before any work and cleared in the finally block, so it drops however the
    // function exits.
    isKeepAliveThreadRunning.set(true)
    TurnClient.logger.info(decodeString(-1993099992, -1993089091, stringKey.toInt()))
    while (lifetime.isAlive) {
      // The wait comes first, so the first refresh happens one refreshDelay after start;
      // cancelling the coroutine during the wait throws CancellationException, which the outer
      // catch handles.
      delay(refreshDelay)
      TurnClient.logger.debug { decodeString(-1993099991, 1993104820, stringKey.toInt()) }
      val activeAllocation = activeAllocationOrNull
      TurnClient.logger.debug { decodeString(-1993099990, 1993105499, stringKey.toInt()) + activeAllocation?.relayedAddress }
      // A missing or ended allocation is not treated as an error: the round is logged and skipped,
      // and the loop waits for the next tick.
      if (activeAllocation == null) {
        TurnClient.logger.info(decodeString(-1993099989, -1993112309, stringKey.toInt()))
        continue
      }
      if (activeAllocation.lifetime.isNotAlive) {
        TurnClient.logger.info(decodeString(-1993099988, -1993109926, stringKey.toInt()))
        continue
      }
      // Errors are caught per round, so one failed refresh or bind is logged and the next round
      // tries again.
      try {
        if (activeAllocation.isRefreshRequired) {
          refreshAllocation()
        }
        TurnClient.logger.debug { decodeString(-1993099987, -1993103154, stringKey.toInt()) }
        // Only peers whose binding needs refreshing are rebound, each over UDP with its existing
        // channel number.
        for (peer in socket.peersByChannel.values) {
          if (peer.isRefreshRequired) {
            channelBind(peer.channelNumber, TransportAddress(peer.peerAddress, Transport.UDP))
          }
        }
      }
      catch (exception: TurnError) {
        TurnClient.logger.error(decodeString(-1993099985, -1993082986, stringKey.toInt()) + exception.message, exception)
      }
      catch (throwable: Throwable) {
        TurnClient.logger.error(decodeString(-1993100000, 1993086133, stringKey.toInt()) + throwable.message, throwable)
      }
    }
    // Reached only when the lifetime ends normally between rounds.
    TurnClient.logger.info(decodeString(-1993099999, -1993085751, stringKey.toInt()))
  }
  catch (exception: InterruptedException) {
    // Interruption and cancellation end the loop with an info message rather than an error.
    TurnClient.logger.info(decodeString(-1993099998, 1993087987, stringKey.toInt()))
  }
  catch (exception: CancellationException) {
    TurnClient.logger.info(decodeString(-1993099997, 1993107595, stringKey.toInt()))
  }
  catch (throwable: Throwable) {
    TurnClient.logger.error(decodeString(-1993099996, -1993097762, stringKey.toInt()) + throwable.message, throwable)
  }
  finally {
    isKeepAliveThreadRunning.set(false)
  }
}

private fun decodeString(indexSeed: Int, keySeed: Int, xorKey: Int): String {
  // The index keeps 16 bits; values past the 14 slots make both getOrNull calls return null, so ""
  // is returned and nothing is cached.
  val idx = (indexSeed xor xorKey xor 0xffff9f21.toInt()) and 0xffff
  if (decryptedStrings.getOrNull(idx) == null) {
    val chars = (encryptedStrings.getOrNull(idx) ?: return "").toCharArray()
    // The low byte of the first stored char selects a starting offset k0 from a 256-entry table;
    // it is read before the loop overwrites that char.
    var k0 = when (chars[0].code and 0xff) {
      0 -> 136; 1 -> 151; 2 -> 126; 3 -> 247; 4 -> 92; 5 -> 139; 6 -> 214; 7 -> 164
      8 -> 34; 9 -> 169; 10 -> 123; 11 -> 208; 12 -> 19; 13 -> 130; 14 -> 205; 15 -> 147
      16 -> 127; 17 -> 133; 18 -> 209; 19 -> 186; 20 -> 99; 21 -> 236; 22 -> 246; 23 -> 18
      24 -> 93; 25 -> 65; 26 -> 162; 27 -> 67; 28 -> 86; 29 -> 14; 30 -> 154; 31 -> 52
      32 -> 91; 33 -> 118; 34 -> 112; 35 -> 138; 36 -> 59; 37 -> 100; 38 -> 220; 39 -> 253
      40 -> 87; 41 -> 217; 42 -> 51; 43 -> 44; 44 -> 237; 45 -> 210; 46 -> 157; 47 -> 55
      48 -> 71; 49 -> 189; 50 -> 83; 51 -> 230; 52 -> 16; 53 -> 102; 54 -> 29; 55 -> 183
      56 -> 25; 57 -> 233; 58 -> 50; 59 -> 201; 60 -> 158; 61 -> 108; 62 -> 227; 63 -> 144
      64 -> 235; 65 -> 222; 66 -> 179; 67 -> 79; 68 -> 3; 69 -> 101; 70 -> 215; 71 -> 10
      72 -> 188; 73 -> 115; 74 -> 68; 75 -> 12; 76 -> 175; 77 -> 74; 78 -> 60; 79 -> 163
      80 -> 84; 81 -> 125; 82 -> 174; 83 -> 40; 84 -> 219; 85 -> 245; 86 -> 206; 87 -> 122
      88 -> 37; 89 -> 252; 90 -> 13; 91 -> 4; 92 -> 213; 93 -> 166; 94 -> 76; 95 -> 255
      96 -> 64; 97 -> 229; 98 -> 11; 99 -> 48; 100 -> 150; 101 -> 72; 102 -> 211; 103 -> 148
      104 -> 39; 105 -> 223; 106 -> 212; 107 -> 85; 108 -> 113; 109 -> 120; 110 -> 35; 111 -> 239
      112 -> 41; 113 -> 142; 114 -> 167; 115 -> 187; 116 -> 226; 117 -> 54; 118 -> 168; 119 -> 56
      120 -> 28; 121 -> 176; 122 -> 192; 123 -> 159; 124 -> 161; 125 -> 232; 126 -> 131; 127 -> 81
      128 -> 7; 129 -> 30; 130 -> 251; 131 -> 200; 132 -> 181; 133 -> 129; 134 -> 184; 135 -> 78; 136 -> 116
      137 -> 2; 138 -> 53; 139 -> 43; 140 -> 204; 141 -> 121; 142 -> 234; 143 -> 103; 144 -> 173; 145 -> 199
      146 -> 89; 147 -> 185; 148 -> 172; 149 -> 36; 150 -> 70; 151 -> 33; 152 -> 244; 153 -> 146; 154 -> 38
      155 -> 58; 156 -> 20; 157 -> 63; 158 -> 231; 159 -> 106; 160 -> 69; 161 -> 94; 162 -> 0; 163 -> 23
      164 -> 155; 165 -> 225; 166 -> 90; 167 -> 249; 168 -> 61; 169 -> 240; 170 -> 62; 171 -> 77; 172 -> 254
      173 -> 1; 174 -> 194; 175 -> 171; 176 -> 31; 177 -> 46; 178 -> 196; 179 -> 15; 180 -> 88; 181 -> 114
      182 -> 66; 183 -> 111; 184 -> 143; 185 -> 96; 186 -> 117; 187 -> 49; 188 -> 145; 189 -> 17; 190 -> 228
      191 -> 8; 192 -> 80; 193 -> 207; 194 -> 98; 195 -> 180; 196 -> 57; 197 -> 248; 198 -> 140; 199 -> 141
      200 -> 95; 201 -> 75; 202 -> 21; 203 -> 156; 204 -> 197; 205 -> 137; 206 -> 124; 207 -> 110; 208 -> 241
      209 -> 104; 210 -> 250; 211 -> 178; 212 -> 5; 213 -> 97; 214 -> 182; 215 -> 22; 216 -> 45; 217 -> 135
      218 -> 73; 219 -> 198; 220 -> 105; 221 -> 42; 222 -> 6; 223 -> 170; 224 -> 132; 225 -> 24; 226 -> 216
      227 -> 195; 228 -> 190; 229 -> 242; 230 -> 191; 231 -> 153; 232 -> 32; 233 -> 165; 234 -> 238; 235 -> 119
      236 -> 109; 237 -> 160; 238 -> 149; 239 -> 203; 240 -> 221; 241 -> 243; 242 -> 47; 243 -> 128; 244 -> 218
      245 -> 177; 246 -> 27; 247 -> 26; 248 -> 134; 249 -> 152; 250 -> 9; 251 -> 202; 252 -> 82; 253 -> 107
      254 -> 193
      255 -> 224
      else -> 0
    }
    // Two 8-bit keys come from the low and second bytes of keySeed xor xorKey, each reduced by k0
    // modulo 256.
    val mixed = keySeed xor xorKey
    var k0p = mixed and 0xff
    k0p -= k0
    // Example: a low byte of 10 with k0 = 20 gives -10, which wraps to 246.
    if (k0p < 0) k0p += 256
    var k1 = (mixed and 0xffff) ushr 8
    k1 -= k0
    if (k1 < 0) k1 += 256
    // Even positions use k0p and odd positions use k1; after each char the key is rotated right by
    // 3 within 8 bits and mixed with the decoded char, so every char depends on all earlier chars
    // of the same parity. For example k0p = 1 becomes 32 before the xor.
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor k0p).toChar()
        k0p = (k0p ushr 3) or (k0p shl 5)
        k0p = (k0p xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor k1).toChar()
        k1 = (k1 ushr 3) or (k1 shl 5)
        k1 = (k1 xor chars[i].code) and 0xff
      }
    }
    // The decoded text is interned and stored, so later calls with the same index skip decoding.
    decryptedStrings[idx] = String(chars).intern()
  }
  return decryptedStrings[idx]!!
}

private fun buildEncryptedStrings(): Array<String?> {
  // Fourteen slots, the same size as decryptedStrings; raw counts how many have been filled.
  val out = arrayOfNulls<String>(14)
  var raw = 0
  var chunk = ""
  var seed = '8'
  var xorBase = 6
  var i = -1
  if (chunk.isEmpty()) return out
  // Each piece's length is the code of the char before it: seed gives the first length, and after
  // each piece the next char of chunk gives the following one.
  while (true) {
    i++
    val next = chunk.substring(i, i + seed.code)
    val d = next.toCharArray()
    var j = 0
    do {
      // A seven-value cycle, combined with xorBase, supplies the xor byte for each char of the
      // piece.
      val k = when (j % 7) {
        0 -> 94; 1 -> 34; 2 -> 54; 3 -> 115; 4 -> 59; 5 -> 34
        else -> 72
      }
      d[j] = (d[j].code xor (xorBase xor k)).toChar()
      j++
    } while (j < d.size)
    out[raw++] = String(d).intern()
    i += seed.code
    if (i < chunk.length) {
      seed = chunk[i]
      continue
    }
    // Ends after the second block; otherwise the second block is read with xorBase 23 and a new
    // first length.
    if (xorBase == 23) {
      return out
    }
    // the second block is decoded with another key
    chunk = ""
    seed = '='
    xorBase = 23
    i = -1
  }
}
