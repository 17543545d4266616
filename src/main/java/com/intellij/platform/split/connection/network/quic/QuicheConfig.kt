package com.intellij.platform.split.connection.network.quic

import com.jetbrains.quiche.stubs.QuicheLibrary
import com.sun.jna.Pointer
import java.io.IOException
import java.lang.ref.Cleaner
import java.time.Duration

/**
 * A `quiche_config`. Its users never free it: it is freed once this object becomes unreachable
 * (quiche copies what a connection needs from it in `quiche_connect`).
 */
internal class QuicheConfig {
  val pointer: Pointer = Quiche.library.quiche_config_new(QuicheLibrary.QUICHE_PROTOCOL_VERSION)
                         ?: throw IOException("quiche_config_new returned NULL")

  init {
    cleaner.register(this, ConfigFree(pointer))
  }

  fun setCommonSensibleOptions(idleTimeout: Duration) = QuicheCommon.run {
    val quiche = Quiche.library
    // peer verification stays at quiche's default for clients (on, against the system's CA paths)
    quiche.quiche_config_set_max_idle_timeout(pointer, idleTimeout.toMillis())
    quiche.quiche_config_set_max_recv_udp_payload_size(pointer, MAX_DATAGRAM_SIZE.toNativeSize())
    quiche.quiche_config_set_max_send_udp_payload_size(pointer, MAX_DATAGRAM_SIZE.toNativeSize())
    quiche.quiche_config_set_initial_max_data(pointer, 10_000_000L)
    quiche.quiche_config_set_initial_max_stream_data_bidi_local(pointer, 1_000_000L)
    quiche.quiche_config_set_initial_max_stream_data_bidi_remote(pointer, 1_000_000L)
    quiche.quiche_config_set_initial_max_streams_bidi(pointer, 100L)
    quiche.quiche_config_set_disable_active_migration(pointer, true.toByte())
  }

  /** Sets the ALPN protocols, passed to quiche in the wire format: each name prefixed by its length byte. */
  fun setSupportedProtocols(vararg protocols: String) = QuicheCommon.run {
    val names = protocols.map { it.toByteArray(Charsets.US_ASCII) }
    val wire = ByteArray(names.sumOf { it.size + 1 })
    var at = 0
    for (name in names) {
      require(name.size <= 255) { "ALPN name too long: ${name.size} bytes" }
      wire[at++] = name.size.toByte()
      name.copyInto(wire, at)
      at += name.size
    }
    val result = Quiche.library.quiche_config_set_application_protos(pointer, wire, wire.size.toNativeSize())
    // quiche keeps the refused list and fails the handshake with the same error, which the connection then reports
    if (result < 0) logger.warn("quiche refused the ALPN list: ${getQuicheErrorName(result)}")
  }

  private class ConfigFree(private val pointer: Pointer) : Runnable {
    override fun run() = Quiche.library.quiche_config_free(pointer)
  }

  private companion object {
    const val MAX_DATAGRAM_SIZE = 1350
    val cleaner: Cleaner = Cleaner.create()
  }
}
