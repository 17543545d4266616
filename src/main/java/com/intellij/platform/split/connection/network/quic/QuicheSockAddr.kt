/*
 * Builds the native socket address that quiche expects from a resolved InetSocketAddress. JNA lays
 * out the byte-array fields in the declared order, and write() in each constructor copies them
 * into the structure's native memory. The family bytes take their platform layout from
 * familyBytes, and the port is stored high byte first.
 */
package com.intellij.platform.split.connection.network.quic

import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A native `sockaddr_in` or `sockaddr_in6` for quiche; its memory lives as long as this object. */
internal abstract class QuicheSockAddr : Structure() {
  /**
   * The structure's own native memory, valid only while this object is reachable.
   */
  val quicheSockAddr: Pointer get() = pointer
  /**
   * The whole structure: 16 bytes for IPv4, 28 for IPv6.
   */
  val nativeSize: NativeSize get() = NativeSize(size().toLong())
}

/** The socket address as a native `sockaddr`; the address must be resolved. */
internal val InetSocketAddress.quicheSockAddr: QuicheSockAddr
  get() = when (val ip = address ?: throw IllegalArgumentException("Unresolved address: $this")) {
    is Inet4Address -> SockAddrIn(ip.address, port)
    is Inet6Address -> SockAddrIn6(ip.address, port, ip.scopeId)
    else -> throw IllegalArgumentException("Unsupported address: $this")
  }

// BSD-derived systems start a sockaddr with a length byte and a one-byte family
private fun familyBytes(family: Int, size: Int): ByteArray =
  if (Platform.isMac()) byteArrayOf(size.toByte(), family.toByte())
  else ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort(family.toShort()).array()

/**
 * 8080 becomes bytes 31 and 144, since 31 * 256 + 144 = 8080.
 */
private fun portBytes(port: Int) = byteArrayOf((port shr 8).toByte(), port.toByte())  // network order

/**
 * 2 + 2 + 4 + 8 bytes give the 16 that the length byte carries on macOS; the address must be the 4
 * bytes of an IPv4 address.
 */
@Structure.FieldOrder("sin_family", "sin_port", "sin_addr", "sin_zero")
internal class SockAddrIn(ip: ByteArray, port: Int) : QuicheSockAddr() {
  @JvmField var sin_family: ByteArray = familyBytes(2, 16)
  @JvmField var sin_port: ByteArray = portBytes(port)
  @JvmField var sin_addr: ByteArray = ip
  @JvmField var sin_zero: ByteArray = ByteArray(8)

  init {
    // Without this copy, the native memory that quiche reads would not hold the field values.
    write()
  }
}

/**
 * 2 + 2 + 4 + 16 + 4 bytes give the 28 that the length byte carries on macOS.
 */
@Structure.FieldOrder("sin6_family", "sin6_port", "sin6_flowinfo", "sin6_addr", "sin6_scope_id")
internal class SockAddrIn6(ip: ByteArray, port: Int, scopeId: Int) : QuicheSockAddr() {
  @JvmField var sin6_family: ByteArray = familyBytes(if (Platform.isMac()) 30 else if (Platform.isWindows()) 23 else 10, 28)
  @JvmField var sin6_port: ByteArray = portBytes(port)
  @JvmField var sin6_flowinfo: Int = 0
  @JvmField var sin6_addr: ByteArray = ip
  @JvmField var sin6_scope_id: Int = scopeId

  init {
    write()
  }
}
