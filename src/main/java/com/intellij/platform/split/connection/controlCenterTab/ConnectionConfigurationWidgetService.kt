package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.util.application

/**
 * Whether the widget's emulation settings apply; every change is published on
 * [ConnectionConfigurationWidgetInternalListener.TOPIC].
 */
class ConnectionConfigurationWidgetService {
  @Volatile
  var isEnabled: Boolean = false
    set(value) {
      if (field == value) return
      field = value
      application.messageBus.syncPublisher(ConnectionConfigurationWidgetInternalListener.TOPIC).onStateChanged(value)
    }

  companion object {
    private val flag: Int? = null

    @JvmStatic
    fun stateFlag(): Int? = flag
  }
}
