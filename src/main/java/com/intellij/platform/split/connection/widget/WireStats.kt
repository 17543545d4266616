package com.intellij.platform.split.connection.widget

import com.intellij.openapi.components.service
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/** The bytes a wire has sent and received since [startNanos]. */
class WireStats(val name: String) {
  val startNanos: Long = System.nanoTime()
  val sentBytes = AtomicLong()
  val receivedBytes = AtomicLong()
}

class WireStatsRegistryService {
  val registeredWires: MutableList<WireStats> = CopyOnWriteArrayList()

  companion object {
    fun getInstance(): WireStatsRegistryService = service()
  }
}

object WireStatsPresentationUtil {
  /** Each wire's average speed both ways, in bytes per second. */
  fun getWireStatsPresentableText(wires: List<WireStats>): String = wires.joinToString(", ") { wire ->
    val seconds = maxOf((System.nanoTime() - wire.startNanos) / 1e9, 1e-3)
    "${wire.name}: ↑ ${(wire.sentBytes.get() / seconds).toLong()} B/s ↓ ${(wire.receivedBytes.get() / seconds).toLong()} B/s"
  }
}
