/*
 * Loads the quiche native library once, on first access to the object, and provides the package's
 * shared logger and the text used for connection state changes.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.property.ConnectionFlag
import com.jetbrains.quiche.stubs.QuicheLibrary
import com.sun.jna.Native

internal val logger: Logger = Logger.getInstance(QuicStreamTransport::class.java)

internal object Quiche {
  /** libquiche 0.21.0, found by JNA on the classpath (the `<os>-<arch>/` folders of jetty-quiche-native). */
  val library: QuicheLibrary = Native.load("quiche", QuicheLibrary::class.java)
}

/**
 * Gives "connection state: X" for a first state, otherwise "connection state: A -> B".
 */
internal fun describeTransition(prev: ConnectionFlag?, current: ConnectionFlag): String =
  if (prev == null) "connection state: $current" else "connection state: $prev -> $current"
