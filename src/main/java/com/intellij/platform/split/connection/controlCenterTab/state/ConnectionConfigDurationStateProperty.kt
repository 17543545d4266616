/*
 * Stores a duration as a mutable number and unit, zero milliseconds by default, and converts it to
 * a Duration on demand.
 */
package com.intellij.platform.split.connection.controlCenterTab.state

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** A stored duration setting. */
class ConnectionConfigDurationStateProperty(
  var value: Long = 0L,
  var unit: DurationUnit = DurationUnit.MILLISECONDS,
) {
  fun toKotlinDuration(): Duration = value.toDuration(unit)
}
