/*
 * Refreshes the widget model's transport speed text from the wires currently registered, as a
 * suspend callable object. Each call first awaits the widget service's stateFlag, then formats the
 * registry's wire list through the presentation utility and stores that text in the model's
 * property.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.platform.split.connection.widget.WireStatsPresentationUtil
import com.intellij.platform.split.connection.widget.WireStatsRegistryService
import kotlinx.coroutines.CoroutineScope

internal class StartWireStatsUpdaterLambda(private val model: ConnectionConfigInternalWidgetModel) {
  suspend operator fun invoke(scope: CoroutineScope) {
    ConnectionConfigurationWidgetService.stateFlag()
    model.transportSpeedStateProperty.set(
      WireStatsPresentationUtil.getWireStatsPresentableText(WireStatsRegistryService.getInstance().registeredWires)
    )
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
      val mask = 99
      // With a single char the condition i == 0 runs the body exactly once; longer buffers run it
      // once per index.
      while (if (length > 1) (i < length) else i == 0) {
        buffer[i] = (buffer[i].code xor (mask xor "\u007fa1\u0018w\u000bN"[i++ % 7].code)).toChar()
      }
      return String(buffer).intern()
    }
  }
}
