package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Emulates a slow UI thread: while the delay is positive, the UI thread is held for that long,
 * then let go for a while.
 */
class ConnectionWidgetDelayableUiProcessor(private val scope: CoroutineScope) {
  private val uiDelay = MutableStateFlow(Duration.ZERO)

  fun setDelay(delay: Duration) {
    uiDelay.value = delay
  }

  fun launchUiDelaysProcessor() {
    scope.launch(Dispatchers.EDT) {
      while (isActive) {
        val hold = uiDelay.first { it.isPositive() }
        Thread.sleep(hold.inWholeMilliseconds)
        delay(PAUSE)
      }
    }
  }

  private companion object {
    val PAUSE = 100.milliseconds
  }
}
