/*
 * Runs a QUIC client connection over a shared datagram socket with quiche, driven by one dedicated
 * daemon thread. Socket callbacks put datagrams from the peer into a queue and signal wakeupQueue.
 * Each pass of the thread then feeds those datagrams to quiche, fires timers, updates the
 * connection state, moves stream data into receivedQueue, writes toSendQueue messages to stream 4,
 * and flushes quiche's outgoing packets back to the peer. The connection must be created after the
 * socket listeners are registered and before the thread starts, and the thread frees it when it
 * exits.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.property.AbsentValue
import com.intellij.platform.split.connection.property.ActiveValue
import com.intellij.platform.split.connection.property.ConnectingState
import com.intellij.platform.split.connection.property.ConnectionFailedState
import com.intellij.platform.split.connection.property.ThreadSafeProperty
import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.string.printToString
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * hostName is passed to quiche_connect and idleTimeout to the quiche config; the socket is shared,
 * so only packets from peer are consumed here.
 */
internal class QuicClientStreamTransport(
  private val lifetime: Lifetime,
  private val localSocket: IDatagramSocketWrapper,
  private val peer: InetSocketAddress,
  private val hostName: String,
  private val idleTimeout: Duration,
) : QuicStreamTransport() {

  override val name: String = "${decryptString(-470850791, -470849045, 108315251084350L)}$peer"

  /**
   * Written by the transport thread and by lifetime termination, and read by outside code through
   * connected.
   */
  private val myConnectionState = ThreadSafeProperty()

  /**
   * Filled on the socket's callback thread and drained only by the transport thread; the address
   * in each pair is always peer.
   */
  private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()

  override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()

  /**
   * Normal producers add at the tail, while addToSendQueue puts unsent data back at the head so it
   * is retried before newer messages.
   */
  override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()

  /**
   * Must be filled in to wake up transport thread
   */
  override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()

  override val connected: ThreadSafeProperty get() = myConnectionState

  /**
   * Throws at construction if the socket has no local address.
   */
  private val localSockAddress = localSocket.localAddress!!.quicheSockAddr

  private val peerSockAddr = peer.quicheSockAddr

  init {
    // Logs every state change together with the value it replaced.
    myConnectionState.adviseWithPrev(lifetime) { previous, current ->
      logger.info(describeTransition(previous.asNullable, current))
    }

    // The extra wakeup cuts short the thread's timed wait, so received packets are handled at once
    // instead of at the next quiche timeout.
    localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes ->
      val key = 131592029671979L
      if (logger.isTraceEnabled)
        logger.trace("$name${decryptString(1473314111, -1473283627, key)}${peer.printToString()}${decryptString(1473314110, -1473312966, key)}${datagramBytes.size}")
      socketReceivedDatagrams.add(peer to datagramBytes)
      wakeupQueue.add(true)
    }

    // Packets from any other address are only logged and are not passed to quiche.
    localSocket.adviseOnRemainingPackets(lifetime) { address: InetSocketAddress, datagramBytes: ByteArray ->
      val key = 88889411691346L
      if (logger.isTraceEnabled)
        logger.trace("$name${decryptString(-768537526, 768515007, key)}${address.printToString()}${decryptString(-768537529, 768538179, key)}${datagramBytes.size}")
    }

    // Makes the first loop pass run without waiting, so the handshake's first packet is sent right
    // away.
    wakeupQueue.add(true)  // initial wakeup
  }

  /**
   * Kotlin runs property initializers and init blocks in order, so this has to stay between the
   * two init blocks: the listeners exist before it and the thread that uses it starts after it.
   */
  private val connection: PointerByReference = quicConnection()

  init {
    if (logger.isTraceEnabled)
      logger.trace("$name${decryptString(-470850790, -470872501, 108315251084350L)}")
    // Runs as a daemon thread, so it does not keep the JVM alive.
    val thread = thread(
      isDaemon = true,
      name = "${decryptString(-470850789, 470871207, 108315251084350L)}$peer",
      priority = Thread.MAX_PRIORITY
    ) {
      quicThread()
    }
    // The thread notices termination only after its current wait returns, and the join happens
    // before the state is touched here.
    lifetime.onTermination {
      val key = 119358428814046L
      if (logger.isTraceEnabled)
        logger.trace("$name${decryptString(-1287653945, -1287666865, key)}")

      ThreadUtil.gracefullyJoinThread(thread)
      myConnectionState.compareAndSetValue(ActiveValue)
    }
  }

  private fun quicConnection(): PointerByReference {
    val key = 133249657291996L
    // Sixteen random bytes serve as the source connection id.
    val source_connection_id = Random.nextBytes(16)

    val config = QuicheConfig()
    config.setCommonSensibleOptions(idleTimeout)
    config.setSupportedProtocols(decryptString(1703062518, -1703081799, key), decryptString(1703062519, -1703082906, key))

    return Quiche.library.quiche_connect(
      hostName,
      source_connection_id, NativeSize(source_connection_id.size.toLong()),
      localSockAddress.quicheSockAddr, localSockAddress.nativeSize,
      peerSockAddr.quicheSockAddr, peerSockAddr.nativeSize,
      config.pointer
    )
  }

  /**
   * Every quiche call on connection happens on this thread, including the final free, so no other
   * code may use connection.
   */
  private fun quicThread() {
    val key = 27952398401316L
    // Native memory that backs the quiche_send_info written on each send; its contents are never
    // read.
    val sockbuffer: Memory = Memory(512)
    // set only when the loop ends without an exception
    var stoppedNormally = false
    QuicheCommon.run {

      try {
        // Reused for both stream reads and outgoing packets, so every value taken from it is
        // copied out before the next call.
        val buffer = ByteBuffer.allocate(65536)

        // One-byte output that quiche_conn_stream_recv sets when the stream has finished.
        val readFin: ByteBuffer = ByteBuffer.allocate(1);

        logger.info("$name${decryptString(-751235059, 751237218, key)}")

        while (ThreadSafeProperty.isActive(myConnectionState)) {
          if (logger.isTraceEnabled)
            logger.trace("$name${decryptString(-751235062, -751221467, key)}${Quiche.library.quiche_conn_timeout_as_millis(connection)}${decryptString(-751235061, -751209117, key)}")

          // It waits for new datagrams or internal quic network timeout
          run {
            // A negative value is replaced by one second, so the wait is always bounded.
            val timeout = Quiche.library.quiche_conn_timeout_as_nanos(connection).takeIf { it >= 0L } ?: 1_000_000_000L
            // The value returned by poll is ignored: a wakeup or a timeout both lead to one full
            // pass, and extra wakeups only cause extra passes.
            wakeupQueue.poll(timeout, TimeUnit.NANOSECONDS)
          }

          if (lifetime.isNotAlive || !ThreadSafeProperty.isActive(myConnectionState)) {
            logger.info("$name${decryptString(-751235064, 751233327, key)}${myConnectionState.value}${decryptString(-751235063, -751227644, key)}${lifetime.isAlive}")
            break

          }

          while (true) {
            // Drains every datagram queued since the last pass before timers or state are checked.
            val received = socketReceivedDatagrams.poll() ?: break

            if (logger.isTraceEnabled)
              logger.trace("$name${decryptString(-751235050, -751231353, key)}${received.first.printToString()}${decryptString(-751235049, -751217082, key)}${received.second.size.toNativeSize()}")

            // The source is always peerSockAddr, which is correct because only peer's packets are
            // ever queued.
            val recv_info = quiche_recv_info(peerSockAddr.quicheSockAddr, peerSockAddr.size(),
                                              localSockAddress.quicheSockAddr, localSockAddress.size())

            val done = Quiche.library.quiche_conn_recv(
              connection,
              ByteBuffer.wrap(received.second),
              received.second.size.toNativeSize(),
              recv_info
            ).toLong()
            assertQuicheError(decryptString(-751235052, -751215750, key), done)
          }

          // The conn.on_timeout() method is useful to fire pending timers. It should be called at least once when the timeout expires.
          Quiche.library.quiche_conn_on_timeout(connection)

          // The first time quiche reports the handshake done, AbsentValue moves to
          // ConnectingState.
          if (myConnectionState.value == AbsentValue) {
            val connectionForReal = Quiche.library.quiche_conn_is_established(connection).toBoolean()
            if (logger.isTraceEnabled)
              logger.trace("$name${decryptString(-751235051, -751236292, key)}$connectionForReal")
            if (connectionForReal) {
              myConnectionState.set(ConnectingState)
            }
          }

          // If it closes after being established, the state becomes ActiveValue. If it closes
          // before that, for example after an idle timeout during the handshake, the state becomes
          // a failure with QuicTimeoutException. Either way the loop ends; in other states the
          // pass goes on.
          val closed = Quiche.library.quiche_conn_is_closed(connection).toBoolean()
          if (closed) {
            when (myConnectionState.value) {
              ConnectingState -> {
                myConnectionState.set(ActiveValue)
                break
              }
              AbsentValue -> {
                myConnectionState.set(ConnectionFailedState(QuicTimeoutException(decryptString(-751235054, -751233436, key))))
                break
              }
              else -> {
              }
            }
          }

          if (ThreadSafeProperty.isSignaled(myConnectionState)) {
            // The stream iterator is native memory, freed in the finally block even if a read
            // throws.
            val readable = Quiche.library.quiche_conn_readable(connection)
            try {
              while (true) {
                val peer_streamId = LongByReference()
                if (!Quiche.library.quiche_stream_iter_next(readable, peer_streamId).toBoolean())
                  break

                // Reads at most 65536 bytes per readable stream on each pass; any data left stays
                // readable for a later pass.
                val read = Quiche.library.quiche_conn_stream_recv(
                  connection, peer_streamId.value,
                  buffer, buffer.capacity().toNativeSize(),
                  readFin
                ).toLong()
                assertQuicheError(decryptString(-751235053, -751216750, key), read)

                if (logger.isTraceEnabled)
                  logger.trace("$name${decryptString(-751235056, 751233685, key)}${peer_streamId.value} $read${decryptString(-751235055, -751224609, key)}")

                // Copies exactly read bytes, because buffer is overwritten by the next call.
                receivedQueue.add(buffer.array().copyOf(read.toInt()))
                val fin = readFin.get(0).toBoolean()
                // When the peer finishes a stream, the whole connection is closed with application
                // error 0 and no reason, and the state is set to ActiveValue.
                if (fin) {
                  logger.info("$name${decryptString(-751235042, 751220151, key)}")
                  val quicConnStopped = Quiche.library.quiche_conn_close(connection, true.toByte(), 0, Pointer.NULL, 0.toNativeSize())
                  if (quicConnStopped < 0) {
                    logger.warn(decryptString(-751235041, 751208489, key) + getQuicheErrorName(quicConnStopped))
                  }

                  myConnectionState.set(ActiveValue)
                  break
                }
              }
            }
            finally {
              Quiche.library.quiche_stream_iter_free(readable)
            }
          }

          val handshakeCompleted = Quiche.library.quiche_conn_is_established(connection).toBoolean()

          val is_in_early_data = Quiche.library.quiche_conn_is_in_early_data(connection).toBoolean()
          if (logger.isTraceEnabled)
            logger.trace("$name${decryptString(-751235044, -751232094, key)}$handshakeCompleted${decryptString(-751235043, 751220138, key)}$is_in_early_data")

          // Sending starts once the handshake is done or early data is allowed; until then
          // messages stay queued.
          if (handshakeCompleted || is_in_early_data) {
            while (true) {
              val msg = toSendQueue.poll() ?: break

              // Always writes to client-initiated bidirectional stream 4, without fin, so the
              // stream stays open.
              val sendResult = Quiche.library.quiche_conn_stream_send(connection, 4L, msg, msg.size.toNativeSize(), false.toByte()).toLong()
              // Done means there is no stream capacity right now; the message goes back to the
              // head and sending stops for this pass.
              if (sendResult.isQuicheErrDone()) {
                if (logger.isTraceEnabled)
                  logger.trace("${decryptString(-751235046, -751226044, key)}${msg.size}")
                addToSendQueue(msg)
                break
              }
              assertQuicheError(decryptString(-751235045, 751237878, key), sendResult)
              if (sendResult > msg.size) {
                throw IOException("${decryptString(-751235048, -751238716, key)}$sendResult${decryptString(-751235047, -751236531, key)}${msg.size}")
              }

              // Example: 600 of 1000 bytes accepted puts the last 400 bytes back at the head, and
              // the next poll tries them again at once. If 0 bytes are accepted, the loop stops so
              // it does not spin.
              if (sendResult < msg.size) {
                if (logger.isTraceEnabled)
                  logger.trace("$name${decryptString(-751235034, -751229088, key)}$sendResult${decryptString(-751235033, -751237387, key)}${msg.size}")
                val unsent = msg.copyOfRange(sendResult.toInt(), msg.size)
                addToSendQueue(unsent)
                if (sendResult == 0L) {
                  // nothing was sent, the message stays queued
                  break
                }
              }
            }
          }

          // Processing of all input is ended here.

          while (true) {
            buffer.rewind()
            if (logger.isTraceEnabled)
              logger.trace("$name${decryptString(-751235036, -751228518, key)}${buffer.capacity()}${decryptString(-751235035, -751217632, key)}${buffer.printToString()}")
            // The send info is not used afterwards: every packet goes to peer.
            val sent_info: quiche_send_info = quiche_send_info(sockbuffer)

            val written = Quiche.library.quiche_conn_send(
              connection,
              buffer,
              buffer.capacity().toNativeSize(),
              sent_info
            ).toLong()

            if (logger.isTraceEnabled)
              logger.trace("$name${decryptString(-751235038, 751209515, key)}$written${decryptString(-751235037, -751213880, key)}")

            // Done means quiche has no more packets to send for now.
            if (written.isQuicheErrDone()) {
              break
            }
            assertQuicheError(decryptString(-751235040, 751221067, key), written)
            if (logger.isTraceEnabled)
              logger.trace("$name${decryptString(-751235039, -751237939, key)}$written${decryptString(-751235026, -751206494, key)}")
            try {
              if (logger.isTraceEnabled)
                logger.trace("$name${decryptString(-751235025, 751224204, key)}$written${decryptString(-751235028, 751207080, key)}${localSocket.localAddress.printToString()}${decryptString(-751235027, -751228824, key)}${peer.printToString()}")
              // A socket failure is only logged; quiche already counts the packet as sent and
              // recovers through its own loss detection.
              localSocket.send(buffer.array().copyOf(written.toInt()), peer)
            }
            catch (e: IOException) {
              logger.warn("$name${decryptString(-751235032, 751208520, key)}${e.message}", e)
            }
          }
        }
        // Reached only when the loop ends by its condition or by a break.
        stoppedNormally = true
      }
      catch (e: InterruptedException) {
        logger.info("$name${decryptString(-751235018, 751231039, key)}")
      }
      catch (e: Throwable) {
        logger.warn("$name${decryptString(-751235020, -751208786, key)}${e.message}", e)
        myConnectionState.set(ConnectionFailedState(e))
      }
      finally {
        // Runs on every exit path, so the native connection is freed exactly once and by this
        // thread.
        Quiche.library.quiche_conn_free(connection)
        // Memory.clear zeroes the native buffer; the memory itself is released by JNA when it is
        // garbage-collected.
        sockbuffer.clear()
        if (stoppedNormally)
          logger.info("$name${decryptString(-751235031, 751208413, key)}")
        else
          logger.info("$name${decryptString(-751235017, 751238422, key)}")
      }
    }
  }

  /**
   * Used only by the transport thread to put unsent data back ahead of newer messages; the wakeup
   * makes sure another pass follows.
   */
  private fun addToSendQueue(arr: ByteArray) {
    toSendQueue.addFirst(arr)
    wakeupQueue.add(true)
  }

  companion object {
    /**
     * A 256-entry table that decryptString indexes by the low byte of an entry's first character
     * to get its offset.
     */
    private val STRING_KEY_OFFSETS = intArrayOf(
      103, 9, 151, 11, 88, 198, 50, 239, 201, 242, 174, 134, 211, 97, 66, 207,
      41, 240, 171, 188, 228, 169, 152, 202, 1, 249, 206, 118, 229, 69, 23, 80,
      55, 24, 246, 142, 36, 116, 74, 7, 155, 231, 252, 43, 130, 223, 225, 227,
      102, 163, 8, 232, 83, 30, 214, 111, 165, 109, 197, 94, 250, 148, 219, 161,
      16, 113, 105, 4, 40, 87, 191, 19, 39, 234, 129, 181, 82, 199, 92, 49,
      215, 189, 218, 59, 76, 138, 42, 187, 121, 61, 164, 137, 136, 124, 57, 2,
      12, 117, 205, 68, 70, 185, 119, 156, 112, 217, 18, 5, 122, 22, 154, 204,
      244, 210, 110, 128, 77, 245, 96, 34, 20, 224, 45, 180, 167, 253, 28, 235,
      255, 32, 173, 108, 127, 47, 58, 213, 35, 64, 99, 175, 44, 158, 21, 27,
      63, 78, 179, 84, 144, 56, 178, 51, 233, 0, 193, 230, 159, 73, 157, 46,
      95, 89, 147, 14, 247, 132, 139, 243, 13, 141, 183, 53, 135, 91, 100, 25,
      216, 209, 237, 90, 17, 238, 208, 98, 115, 190, 67, 248, 93, 168, 166, 114,
      52, 106, 145, 172, 104, 10, 194, 75, 140, 222, 192, 37, 221, 85, 71, 162,
      184, 182, 123, 203, 29, 6, 31, 107, 125, 62, 177, 54, 86, 241, 153, 251,
      101, 38, 33, 131, 254, 236, 196, 72, 226, 65, 186, 133, 220, 176, 150, 146,
      15, 200, 195, 79, 160, 81, 170, 26, 120, 212, 60, 143, 3, 149, 126, 48
    )

    /**
     * There are 60 slots in each array; decryptedStrings caches each result of decryptString by
     * slot.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Decodes the obfuscated string table: two segments of length-prefixed chunks
    init {
      // Each chunk's characters are XORed with xorKey combined with a mask that cycles by position
      // modulo 7. The character after a chunk gives the next chunk's length. When the first
      // segment is used up, a second segment is read with key 84 and starting length 33, and then
      // the loop stops.
      val strings = arrayOfNulls<String>(60)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 8
      var position = -1
      var xorKey = 87
      var firstSegment = true
      while (true) {
        if (data.isEmpty()) break
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var charIndex = 0
        do {
          val mask = when (charIndex % 7) {
            0 -> 44
            1 -> 85
            2 -> 116
            3 -> 41
            4 -> 66
            5 -> 127
            else -> 14
          }
          chars[charIndex] = (chars[charIndex].code xor (xorKey xor mask)).toChar()
          charIndex++
        } while (charIndex < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        if (!firstSegment) break
        firstSegment = false
        data = ""
        dataLength = data.length
        chunkLength = 33
        position = -1
        xorKey = 84
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(60)
    }

    /**
     * The slot comes from index, the low 32 bits of key and a constant, masked to 16 bits. A slot
     * outside the table, or an empty entry, returns an empty string that is not cached. Otherwise
     * two running keys, one for even positions and one for odd positions, start from bytes of seed
     * xor key minus the table offset, wrapped into 0..255. For example, 10 minus 30 gives 236.
     * After each character, its key is rotated right by 3 within 8 bits and XORed with the decoded
     * character, and the interned result is cached.
     */
    private fun decryptString(index: Int, seed: Int, key: Long): String {
      val intKey = key.toInt()
      val slot = (index xor intKey xor 0xffffef22.toInt()) and 0xffff
      if (decryptedStrings.getOrNull(slot) == null) {
        val chars = (encryptedStrings.getOrNull(slot) ?: return "").toCharArray()
        val offset = STRING_KEY_OFFSETS[chars[0].code and 0xff]
        val mixed = seed xor intKey
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
