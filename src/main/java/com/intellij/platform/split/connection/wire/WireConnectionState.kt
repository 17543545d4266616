package com.intellij.platform.split.connection.wire

/** Shown before a wire reports any connection state. */
enum class WireConnectionState {
  INITIAL,
}
