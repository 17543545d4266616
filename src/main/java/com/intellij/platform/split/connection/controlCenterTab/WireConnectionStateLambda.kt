/*
 * Publishes a connection flag's string form into a reactive string property. Each call awaits the
 * widget service's stateFlag first, so the property changes only once that call returns without
 * throwing.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.platform.split.connection.property.ConnectionFlag
import com.jetbrains.rd.util.reactive.Property

internal class WireConnectionStateLambda(private val stateProperty: Property<String>) {
  suspend operator fun invoke(flag: ConnectionFlag) {
    ConnectionConfigurationWidgetService.stateFlag()
    stateProperty.set(flag.toString())
  }

  private fun unwrapIllegalState(e: IllegalStateException) = e

  private companion object {
    private val stateErrorMessage = decodeStateErrorMessage()

    // XOR-decodes the message with the mask and a seven-entry key table
    private fun decodeStateErrorMessage(): String {
      val buffer = "".toCharArray()
      if (buffer.isEmpty()) return ""
      var i = 0
      val length = buffer.size
      val mask = 100
      while (if (length > 1) (i < length) else i == 0) {
        // The post-increment inside the index advances i for the loop condition, and i % 7 wraps
        // back to the first key entry after every seventh char.
        buffer[i] = (buffer[i].code xor (mask xor "[Wv0\\p{"[i++ % 7].code)).toChar()
      }
      return String(buffer).intern()
    }
  }
}
