// Stand-in for the host IDE platform: duration formatting.
package com.intellij.openapi.util.text

import java.time.Duration

object Formats {
  fun formatDuration(duration: Duration): String {
    val ms = duration.toMillis()
    return if (ms % 1000 == 0L) "${ms / 1000} s" else "$ms ms"
  }
}
