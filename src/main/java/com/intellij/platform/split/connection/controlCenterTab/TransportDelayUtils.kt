/*
 * Halves durations to get a transport delay. The state property overload converts to a Kotlin
 * duration first, so both overloads share the same halving.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigDurationStateProperty
import kotlin.time.Duration

private val parameterName = decodeParameterName()

/**
 * For example, a 300 ms duration gives a 150 ms delay.
 */
fun Duration.toTransportDelay(): Duration = this / 2

fun ConnectionConfigDurationStateProperty.toTransportDelay(): Duration = toKotlinDuration().toTransportDelay()

// XOR-decodes the name with the mask and a seven-entry key table
private fun decodeParameterName(): String {
  val buffer = "".toCharArray()
  if (buffer.isEmpty()) return ""
  var i = 0
  val length = buffer.size
  val mask = 58
  while (if (length > 1) (i < length) else i == 0) {
    buffer[i] = (buffer[i].code xor (mask xor "W-\u000e+rxr"[i++ % 7].code)).toChar()
  }
  return String(buffer).intern()
}
