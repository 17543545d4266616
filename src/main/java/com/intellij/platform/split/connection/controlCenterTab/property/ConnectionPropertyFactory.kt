package com.intellij.platform.split.connection.controlCenterTab.property

import com.intellij.platform.split.connection.settings.ConnectionSettings.Timeouts
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.time.DurationUnit

object ConnectionPropertyFactory {
  /**
   * A duration property whose every change is handed to [initialization]. With [modeManageUnits]
   * it starts at zero in that unit; without, it is the timeout of [labelKey]: it starts empty in seconds
   * (no value to apply) and resets to the setting's default.
   */
  fun createDurationProperty(
    lifetime: Lifetime,
    labelKey: String,
    modeManageUnits: DurationUnit? = null,
    initialization: (ConnectionConfigDurationEntry) -> Unit,
  ): ConnectionConfigDurationProperty {
    val start = ConnectionConfigDurationEntry(if (modeManageUnits != null) "0" else "", modeManageUnits ?: DurationUnit.SECONDS)
    val default = if (modeManageUnits != null) start
                  else ConnectionConfigDurationEntry(Timeouts.defaultOf(labelKey).inWholeSeconds.toString(), DurationUnit.SECONDS)
    return ConnectionConfigDurationProperty(labelKey, default, start).apply {
      subscribeOnChange(lifetime, initialization)
    }
  }
}
