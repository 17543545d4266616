package com.intellij.platform.split.connection.network.quic

import java.io.IOException

/** The QUIC connection was closed before its handshake completed, e.g. the peer stayed silent past the idle timeout. */
class QuicTimeoutException(message: String) : IOException(message)
