/*
 * Carries a connected session with its name and lifetime, plus the number of the attempt that made
 * it, printed as e.g. "example#2".
 */
package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.socket.TransportSession
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A connected transport; ending [definition] closes it. */
class TransportInfo(val name: String, val session: TransportSession, val definition: LifetimeDefinition) {
  @Volatile
  var attempt: Int = -1
    private set

  fun setAttempt(attemptNumber: Int) {
    attempt = attemptNumber
  }

  override fun toString(): String = "$name#$attempt"

  companion object {
    fun initialState(): Int = 0

    /**
     * Logs only when debug logging is enabled.
     */
    fun reportAttempt(state: Int) {
      if (Logs.logger.isDebugEnabled) Logs.logger.debug("attempt done, state $state")
    }
  }
}
