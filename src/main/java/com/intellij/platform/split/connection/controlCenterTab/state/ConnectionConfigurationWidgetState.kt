/*
 * Holds the widget's five stored durations with their starting values: both ping delays at zero
 * milliseconds, the idle timeout and termination delay at 30 seconds, the ping interval at 5
 * seconds.
 */
package com.intellij.platform.split.connection.controlCenterTab.state

import kotlin.time.DurationUnit

/** The widget's stored settings. */
class ConnectionConfigurationWidgetState {
  val delayPingDirect = ConnectionConfigDurationStateProperty(0L, DurationUnit.MILLISECONDS)
  val delayPingUi = ConnectionConfigDurationStateProperty(0L, DurationUnit.MILLISECONDS)
  val connectionIdleTimeout = ConnectionConfigDurationStateProperty(30L, DurationUnit.SECONDS)
  val pingsInterval = ConnectionConfigDurationStateProperty(5L, DurationUnit.SECONDS)
  val transportLifetimeTerminationDelay = ConnectionConfigDurationStateProperty(30L, DurationUnit.SECONDS)
}
