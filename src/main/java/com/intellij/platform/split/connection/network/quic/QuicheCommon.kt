/*
 * Collects the helpers used inside QuicheCommon.run blocks. They convert between Kotlin values and
 * the native size and byte-flag types, and they turn quiche's negative return codes into readable
 * names and IOExceptions.
 */
package com.intellij.platform.split.connection.network.quic

import com.ochafik.lang.jnaerator.runtime.NativeSize
import java.io.IOException

/** Conversions and error handling for calls into quiche; used as `QuicheCommon.run { ... }`. */
internal object QuicheCommon {
  /**
   * quiche returns this when there is nothing more to do; isQuicheErrDone tests for it without
   * raising.
   */
  private const val QUICHE_ERR_DONE = -1L

  // quiche_error in quiche.h (0.21.0)
  private val errorNames = mapOf(
    -1L to "QUICHE_ERR_DONE",
    -2L to "QUICHE_ERR_BUFFER_TOO_SHORT",
    -3L to "QUICHE_ERR_UNKNOWN_VERSION",
    -4L to "QUICHE_ERR_INVALID_FRAME",
    -5L to "QUICHE_ERR_INVALID_PACKET",
    -6L to "QUICHE_ERR_INVALID_STATE",
    -7L to "QUICHE_ERR_INVALID_STREAM_STATE",
    -8L to "QUICHE_ERR_INVALID_TRANSPORT_PARAM",
    -9L to "QUICHE_ERR_CRYPTO_FAIL",
    -10L to "QUICHE_ERR_TLS_FAIL",
    -11L to "QUICHE_ERR_FLOW_CONTROL",
    -12L to "QUICHE_ERR_STREAM_LIMIT",
    -13L to "QUICHE_ERR_FINAL_SIZE",
    -14L to "QUICHE_ERR_CONGESTION_CONTROL",
    -15L to "QUICHE_ERR_STREAM_STOPPED",
    -16L to "QUICHE_ERR_STREAM_RESET",
    -17L to "QUICHE_ERR_ID_LIMIT",
    -18L to "QUICHE_ERR_OUT_OF_IDENTIFIERS",
    -19L to "QUICHE_ERR_KEY_UPDATE",
    -20L to "QUICHE_ERR_CRYPTO_BUFFER_EXCEEDED",
  )

  fun Int.toNativeSize(): NativeSize = NativeSize(toLong())

  /**
   * Any nonzero byte counts as true.
   */
  fun Byte.toBoolean(): Boolean = this != 0.toByte()

  fun Boolean.toByte(): Byte = if (this) 1 else 0

  fun Long.isQuicheErrDone(): Boolean = this == QUICHE_ERR_DONE

  fun getQuicheErrorName(value: Int): String = getQuicheErrorName(value.toLong())

  /**
   * -10 gives "QUICHE_ERR_TLS_FAIL(-10)"; a code outside the table, e.g. -99, gives
   * "QUICHE_ERR_UNKNOWN(-99)".
   */
  fun getQuicheErrorName(value: Long): String = "${errorNames[value] ?: "QUICHE_ERR_UNKNOWN"}($value)"

  /** Throws if [value], returned by quiche for [what], is one of quiche's (negative) error codes. */
  fun assertQuicheError(what: String, value: Long) {
    // Zero and positive values pass. Any negative value throws, DONE included: ("send", -1) throws
    // "send: QUICHE_ERR_DONE(-1)", and an empty what leaves only the name.
    if (value < 0) throw IOException(if (what.isEmpty()) getQuicheErrorName(value) else "$what: ${getQuicheErrorName(value)}")
  }
}
