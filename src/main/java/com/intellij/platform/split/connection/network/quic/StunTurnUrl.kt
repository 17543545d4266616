package com.intellij.platform.split.connection.network.quic

/** Address of a STUN or TURN server; [port] falls back to the standard port when absent. */
data class StunTurnUrl(val protocol: Protocol, val host: String, val port: Int? = null) {
  enum class Protocol { STUN, TURN }

  val portNotNull: Int
    get() = port ?: 3478
}
