/*
 * Keeps an editable duration as two reactive properties, the typed text and its unit, and derives
 * from them the combined entry, the default check, reset and change notifications. The text is
 * kept as typed, so it may not parse, and conversion then gives null instead of failing.
 */
package com.intellij.platform.split.connection.controlCenterTab.property

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** A duration as the widget edits it: the typed text and its unit. */
data class ConnectionConfigDurationEntry(val value: String, val unit: DurationUnit) {
  /**
   * Empty or non-integer text such as "" or "1.5" gives null; "30" with SECONDS gives 30 seconds.
   */
  fun toKotlinDurationOrNull(): Duration? = value.toLongOrNull()?.toDuration(unit)
}

class ConnectionConfigDurationProperty(
  val labelKey: String,
  private val default: ConnectionConfigDurationEntry,
  start: ConnectionConfigDurationEntry = default,
) : ConnectionConfigProperty<ConnectionConfigDurationEntry> {
  val value: IProperty<String> = Property(start.value)
  val unit: IProperty<DurationUnit> = Property(start.unit)

  val entry: ConnectionConfigDurationEntry get() = ConnectionConfigDurationEntry(value.value, unit.value)

  /**
   * Compares text and unit exactly, so "030" seconds is not the default "30" seconds.
   */
  override val isDefault: Boolean get() = entry == default

  /**
   * The text is set before the unit, and each set can notify on its own, so subscribers may see an
   * entry with the default text and the old unit.
   */
  override fun reset() {
    value.set(default.value)
    unit.set(default.unit)
  }

  /** Calls [handler] with the whole entry whenever its text or unit changes. */
  fun subscribeOnChange(lifetime: Lifetime, handler: (ConnectionConfigDurationEntry) -> Unit) {
    // Snapshot taken at subscription, so the handler is not called for the starting entry.
    var last = entry
    // Shared by both properties; calls that leave the entry as it was, such as setting the same
    // unit again, are dropped.
    val onChange = { _: Any ->
      val current = entry
      if (current != last) {
        last = current
        handler(current)
      }
    }
    value.advise(lifetime, onChange)
    unit.advise(lifetime, onChange)
  }
}
