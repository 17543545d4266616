package com.intellij.platform.split.connection.controlCenterTab.property

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.time.DurationUnit

object ConnectionPropertyFactory {
  /**
   * A duration property whose every change is handed to [initialization]. With [modeManageUnits]
   * it starts at zero in that unit; without, it starts empty in seconds (no value to apply).
   */
  fun createDurationProperty(
    lifetime: Lifetime,
    labelKey: String,
    modeManageUnits: DurationUnit? = null,
    initialization: (ConnectionConfigDurationEntry) -> Unit,
  ): ConnectionConfigDurationProperty {
    val default = ConnectionConfigDurationEntry(if (modeManageUnits != null) "0" else "", modeManageUnits ?: DurationUnit.SECONDS)
    return ConnectionConfigDurationProperty(labelKey, default).apply {
      subscribeOnChange(lifetime, initialization)
    }
  }
}
