/*
 * Wraps a gathering byte channel so that writes are copied into an in-memory queue and sent to the
 * wrapped channel by a dedicated daemon thread, while reads and open/close go straight through.
 * The constructor starts the thread, which runs runFlushLoop: it waits for queued data, pauses for
 * flushTimeout, then drains everything queued into one gathering write. A throwable recorded in
 * failure ends that loop and is rethrown to later writers, and write errors close the wrapped
 * channel. When the lifetime terminates, a task on the application executor joins and then
 * interrupts the thread.
 */
package com.intellij.platform.split.connection.property.transport

import com.intellij.platform.split.connection.socket.ChannelHandle
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.platform.util.copyRemaining
import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import tlschannel.NeedsWriteException
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.nio.channels.GatheringByteChannel
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.DurationUnit

/**
 * T must be both a ByteChannel and a GatheringByteChannel so that writeBuffers can hand a whole
 * batch of buffers to one write call.
 */
internal class QueuedByteChannel<T>(
  private val lifetime: Lifetime,
  private val channelName: String,
  private val channel: T,
  private val flushTimeout: Duration
)
: ChannelHandle, ByteChannel
  where T : ByteChannel, T : GatheringByteChannel
{
  // The queue is unbounded, so put in write never waits for capacity; the flush thread is its only
  // consumer.
  private val queue: BlockingQueue<ByteBuffer> = LinkedBlockingQueue()
  // Set only by handleFailure. While it is non-null the flush loop stops and every call to write
  // rethrows it.
  private val failure = AtomicReference<Throwable>()

  companion object {
    // Runs on the flush thread until a failure is recorded or the thread is interrupted. The 1000
    // ms poll timeout lets the loop recheck both conditions while idle. When poll times out with
    // null, writeBuffers just drains whatever is queued.
    private fun runFlushLoop(owner: QueuedByteChannel<*>) {
      val key = 105452449279574L.toInt()
      LOG.debug("${decodeString(1882744954, 1882750858, key)}${owner.channelName}${decodeString(1882744949, -1882727029, key)}")
      try {
        while(owner.failure.get() == null && !Thread.currentThread().isInterrupted) {
          if(LOG.isTraceEnabled) LOG.trace("${owner.name}${decodeString(1882744948, 1882726008, key)}")
          val buffer = owner.queue.poll(1000, TimeUnit.MILLISECONDS)
          if(LOG.isTraceEnabled) LOG.trace("${owner.name}${decodeString(1882744951, -1882723922, key)}${owner.queue.size}")
          // The pause happens after every poll, even an empty one, so writes that arrive during it
          // join the same gathering write. For example, with flushTimeout 10 ms, three writes
          // within those 10 ms go out in one channel.write batch. The sleep can be interrupted,
          // which is where a stop request usually lands.
          Thread.sleep(owner.flushTimeout.toLong(DurationUnit.MILLISECONDS))
          owner.writeBuffers(buffer)
          // keep flushing while data arrives and no failure was recorded
          while(owner.queue.isNotEmpty() && owner.failure.get() == null) {
            owner.writeBuffers()
          }
        }
      }
      catch(e: InterruptedException) {
        if(LOG.isDebugEnabled) LOG.debug("${owner.name}${decodeString(1882744950, -1882750127, key)}")
      }
      catch(e: Throwable) {
        LOG.error("${owner.name}${decodeString(1882744945, -1882731194, key)}${e.message}", e)
      }
      if(LOG.isDebugEnabled) LOG.debug("${owner.name}${decodeString(1882744944, -1882734763, key)}")
    }

    // Waits up to 500 ms for the loop to end by itself, then interrupts it and waits another 500
    // ms. A thread still alive after that is only warned about. Because an idle loop blocks in a
    // 1000 ms poll, the first join usually times out and the interrupt is what ends it.
    private fun joinAndInterrupt(thread: Thread, owner: QueuedByteChannel<*>) {
      val key = 127349926822047L.toInt()
      val logger = RdDefaultErrorLoggerHolder.defaultErrorLogger
      try {
        thread.join(500)
        thread.interrupt()
        thread.join(500)
        if(thread.isAlive) {
          LOG.warn("${owner.name}${decodeString(148457146, 148466798, key)}")
        }
      }
      catch(err: Throwable) {
        logger.error("${decodeString(148457147, 148445423, key)}${err.javaClass.name} ${err.message}", err)
      }
    }

    private fun stopThread(owner: QueuedByteChannel<*>, thread: Thread) {
      owner.scheduleThreadStop(thread)
    }

    private val encodedStrings: Array<String?>

    private val decodedStrings: Array<String?>

    // Looks up an entry of the string table, decoding it on first use
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      val j = (id xor key xor 0xffffc63b.toInt()) and 0xffff
      if(decodedStrings.getOrNull(j) == null) {
        val ss = (encodedStrings.getOrNull(j) ?: return "").toCharArray()
        val shift = when(ss[0].code and 0xff) {
          0 -> 196
          1 -> 134
          2 -> 40
          3 -> 22
          4 -> 126
          5 -> 116
          6 -> 39
          7 -> 117
          8 -> 0
          9 -> 215
          10 -> 23
          11 -> 56
          12 -> 96
          13 -> 228
          14 -> 200
          15 -> 75
          16 -> 145
          17 -> 101
          18 -> 129
          19 -> 14
          20 -> 1
          21 -> 189
          22 -> 28
          23 -> 247
          24 -> 70
          25 -> 191
          26 -> 139
          27 -> 201
          28 -> 46
          29 -> 104
          30 -> 45
          31 -> 153
          32 -> 233
          33 -> 245
          34 -> 41
          35 -> 78
          36 -> 8
          37 -> 229
          38 -> 24
          39 -> 212
          40 -> 213
          41 -> 241
          42 -> 18
          43 -> 204
          44 -> 72
          45 -> 76
          46 -> 87
          47 -> 31
          48 -> 208
          49 -> 57
          50 -> 176
          51 -> 141
          52 -> 34
          53 -> 33
          54 -> 149
          55 -> 60
          56 -> 16
          57 -> 49
          58 -> 47
          59 -> 214
          60 -> 55
          61 -> 21
          62 -> 103
          63 -> 29
          64 -> 174
          65 -> 219
          66 -> 165
          67 -> 67
          68 -> 210
          69 -> 71
          70 -> 220
          71 -> 187
          72 -> 168
          73 -> 217
          74 -> 135
          75 -> 171
          76 -> 121
          77 -> 133
          78 -> 152
          79 -> 93
          80 -> 9
          81 -> 163
          82 -> 42
          83 -> 69
          84 -> 59
          85 -> 197
          86 -> 109
          87 -> 95
          88 -> 181
          89 -> 140
          90 -> 155
          91 -> 224
          92 -> 120
          93 -> 232
          94 -> 143
          95 -> 202
          96 -> 85
          97 -> 89
          98 -> 83
          99 -> 97
          100 -> 244
          101 -> 51
          102 -> 193
          103 -> 6
          104 -> 162
          105 -> 239
          106 -> 118
          107 -> 44
          108 -> 90
          109 -> 182
          110 -> 237
          111 -> 98
          112 -> 240
          113 -> 36
          114 -> 252
          115 -> 242
          116 -> 136
          117 -> 11
          118 -> 74
          119 -> 249
          120 -> 100
          121 -> 243
          122 -> 111
          123 -> 223
          124 -> 254
          125 -> 185
          126 -> 50
          127 -> 216
          128 -> 38
          129 -> 160
          130 -> 209
          131 -> 226
          132 -> 48
          133 -> 154
          134 -> 127
          135 -> 151
          136 -> 148
          137 -> 166
          138 -> 52
          139 -> 183
          140 -> 190
          141 -> 54
          142 -> 20
          143 -> 164
          144 -> 68
          145 -> 12
          146 -> 110
          147 -> 172
          148 -> 124
          149 -> 142
          150 -> 230
          151 -> 17
          152 -> 64
          153 -> 61
          154 -> 63
          155 -> 222
          156 -> 53
          157 -> 13
          158 -> 138
          159 -> 65
          160 -> 144
          161 -> 114
          162 -> 150
          163 -> 107
          164 -> 221
          165 -> 91
          166 -> 211
          167 -> 132
          168 -> 170
          169 -> 119
          170 -> 178
          171 -> 177
          172 -> 125
          173 -> 92
          174 -> 80
          175 -> 203
          176 -> 43
          177 -> 79
          178 -> 188
          179 -> 157
          180 -> 99
          181 -> 180
          182 -> 179
          183 -> 251
          184 -> 227
          185 -> 77
          186 -> 58
          187 -> 128
          188 -> 94
          189 -> 3
          190 -> 248
          191 -> 238
          192 -> 32
          193 -> 194
          194 -> 156
          195 -> 82
          196 -> 137
          197 -> 159
          198 -> 198
          199 -> 115
          200 -> 255
          201 -> 130
          202 -> 218
          203 -> 175
          204 -> 26
          205 -> 195
          206 -> 30
          207 -> 73
          208 -> 246
          209 -> 106
          210 -> 207
          211 -> 236
          212 -> 108
          213 -> 27
          214 -> 112
          215 -> 5
          216 -> 231
          217 -> 7
          218 -> 35
          219 -> 62
          220 -> 86
          221 -> 113
          222 -> 206
          223 -> 146
          224 -> 250
          225 -> 105
          226 -> 158
          227 -> 37
          228 -> 235
          229 -> 4
          230 -> 234
          231 -> 225
          232 -> 169
          233 -> 122
          234 -> 147
          235 -> 167
          236 -> 66
          237 -> 161
          238 -> 173
          239 -> 25
          240 -> 199
          241 -> 205
          242 -> 88
          243 -> 2
          244 -> 131
          245 -> 123
          246 -> 15
          247 -> 102
          248 -> 186
          249 -> 184
          250 -> 253
          251 -> 10
          252 -> 192
          253 -> 19
          254 -> 84
          else -> 81
        }
        val mixed = seed xor key
        // The two starting keys come from the low and the second byte of mixed, shifted down and
        // wrapped into 0..255. For example, a low byte of 10 with shift 40 gives -30, which
        // becomes 226.
        var k = (mixed and 0xff) - shift
        if(k < 0) k += 256
        var l = ((mixed and 0xffff) ushr 8) - shift
        if(l < 0) l += 256
        var i3 = 0
        while(i3 < ss.size) {
          val ch = ss[i3]
          // Even and odd positions use separate keys. After each character, its key is rotated
          // right by 3 bits within 8 bits and XORed with the decoded character, so every output
          // depends on all earlier characters of the same parity.
          if(i3 % 2 == 0) {
            ss[i3] = (ch.code xor k).toChar()
            k = (((k ushr 3) or (k shl 5)) xor ss[i3].code) and 0xff
          }
          else {
            ss[i3] = (ch.code xor l).toChar()
            l = (((l ushr 3) or (l shl 5)) xor ss[i3].code) and 0xff
          }
          i3++
        }
        decodedStrings[j] = String(ss).intern()
      }
      return decodedStrings[j]!!
    }

    // Fills the string table from the packed data, chunk by chunk
    init {
      val ss = arrayOfNulls<String?>(32)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 8
      var offset = -1
      var chunkKey = 113
      var secondPart = false
      while(true) {
        if(data.isEmpty()) break
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var index = 0
        do {
          val mask = when(index % 7) {
            0 -> 69
            1 -> 113
            2 -> 37
            3 -> 3
            4 -> 32
            5 -> 36
            else -> 5
          }
          chars[index] = (chars[index].code xor (chunkKey xor mask)).toChar()
          index++
        } while(index < chars.size)
        ss[count++] = String(chars).intern()
        offset += chunkLength
        if(offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        if(secondPart) break
        data = ""
        dataLength = data.length
        chunkLength = '7'.code
        offset = -1
        chunkKey = 24
        secondPart = true
      }
      encodedStrings = ss
      decodedStrings = arrayOfNulls(32)
    }
  }

  // Computed once at construction and returned by name.
  private val displayName = decodeString(-8699676, 8712372, 112218914195164L.toInt()) + channelName

  override val name: String
    get() = displayName

  init {
    // Property initializers run in declaration order, so queue, failure and displayName are
    // already set when this thread starts using this. The thread is a daemon, so it does not keep
    // the JVM running.
    val thread = thread(isDaemon = true, name = decodeString(-8699677, -8684918, 112218914195164L.toInt()) + channelName, priority = Thread.MAX_PRIORITY, block = { runFlushLoop(this) })
    // Ties stopping the flush thread to the end of the lifetime.
    lifetime.onTerminationIfAlive { stopThread(this, thread) }
  }

  override fun isOpen(): Boolean {
    return channel.isOpen
  }

  // Closes only the wrapped channel; stopping the flush thread is left to the lifetime.
  override fun close() {
    if(LOG.isTraceEnabled) LOG.trace("$name${decodeString(-418682626, -418698507, 94429569658563L.toInt())}")
    channel.close()
  }

  // Reads bypass the queue entirely.
  override fun read(dst: ByteBuffer): Int {
    return channel.read(dst)
  }

  // The result is the number of bytes accepted into the queue, not the number written, so a caller
  // learns of a write error only on a later call.
  override fun write(src: ByteBuffer): Int {
    val key = 85746937729111L.toInt()
    if(!isOpen() || lifetime.isNotAlive)
    {
      if(LOG.isTraceEnabled) LOG.trace("$name${decodeString(2084329061, -2084321891, key)}${isOpen()}${decodeString(2084329062, 2084316417, key)}${lifetime.isAlive}")
      // Thrown when the wrapped channel is closed or the lifetime is no longer alive.
      throw ClosedChannelException()
    }
    failure.get()?.let { t ->
      if(LOG.isTraceEnabled) LOG.trace("$name${decodeString(2084329063, 2084320327, key)}")
      throw t
    }
    val remaining = src.remaining()
    // A buffer with nothing remaining enqueues nothing and returns 0.
    if(remaining > 0) queue.put(ByteBuffer.wrap(src.copyRemaining()))
    else return 0
    if(LOG.isTraceEnabled) LOG.trace("$name${decodeString(2084329056, -2084331269, key)}$remaining${decodeString(2084329057, 2084335844, key)}")
    return remaining
  }

  // Drains the optional first buffer plus everything queued into one list and writes that list as
  // a single batch. A gathering write may send only part of the data, so it is repeated until no
  // buffer has bytes left.
  private fun writeBuffers(firstElement: ByteBuffer? = null) {
    val key = 66382520741050L.toInt()
    val list = ArrayList<ByteBuffer>()
    if(firstElement!=null) list.add(firstElement)
    queue.drainTo(list)
    if(list.isEmpty()) return
    try {
      // The array holds the same buffer objects as list, so the hasRemaining check sees each
      // write's progress.
      val buffers = list.toTypedArray()
      if(LOG.isTraceEnabled) LOG.trace("$name${decodeString(493791887, 493786330, key)}${list.sumOf { it.remaining() }}${decodeString(493791886, 493786004, key)}")
      while(list.any { it.hasRemaining() }) {
        channel.write(buffers)
      }
    }
    catch(e: ClosedByInterruptException) {
      handleWriteFailure(e, list)
    }
    catch(e: InterruptedException) {
      handleWriteFailure(e, list)
    }
    catch(e: ClosedChannelException) {
      handleWriteFailure(e, list)
    }
    catch(e: NeedsWriteException) {
      handleWriteFailure(e, list)
    }
    catch(e: Throwable) {
      handleFailure(e)
      handleWriteFailure(e, list)
    }
  }

  // Runs the join and interrupt on the shared application executor, so the code that terminates
  // the lifetime never waits up to a second on the join.
  private fun scheduleThreadStop(flushThread: Thread) {
    if(LOG.isTraceEnabled) LOG.trace("$name${decodeString(-651536269, -651547018, 99570878357080L.toInt())}")
    AppExecutorUtil.getAppExecutorService().execute { joinAndInterrupt(flushThread, this) }
  }

  // Logs the error, adds a second warning if any drained buffer still has unsent bytes, and closes
  // the wrapped channel if it is still open.
  private fun handleWriteFailure(t: Throwable, buffers: List<ByteBuffer>) {
    val key = 107747316080115L.toInt()
    LOG.warn("$name${decodeString(528473049, -528464031, key)}", t)
    if(buffers.any { it.hasRemaining() } )
      LOG.warn("$name${decodeString(528473050, -528452667, key)}")
    if(isOpen())
    {
      LOG.info("$name${decodeString(528473051, -528460909, key)}")
      close()
    }
  }

  // A throwable whose message contains the looked-up text (matched case-insensitively) is only
  // warned about and not recorded. Any other throwable is stored in failure, which ends the flush
  // loop at its next check and is rethrown by write.
  private fun handleFailure(t: Throwable)
  {
    val key = 117784609436051L.toInt()
    if(t.message?.contains(decodeString(573700028, -573685266, key), true) == true) {
      LOG.warn("$name${decodeString(573700029, 573681923, key)}${isOpen()}")
      return
    }
    LOG.warn("$name${decodeString(573700030, -573673563, key)}", t)
    failure.set(t)
  }

}
