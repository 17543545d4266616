/*
 * Holds the connection timeouts in one process-wide Timeouts object, which the widget writes
 * through its setters and the transport reads back, for example through getTerminationTimeout.
 * Each timeout has a label key, and defaultOf maps a key to the timeout's initial value. The
 * settings object is one eager singleton with a private constructor.
 */
package com.intellij.platform.split.connection.settings

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Connection timeouts: the values the widget edits and the transport reads back.
 */
class ConnectionSettings private constructor() {
  fun getTerminationTimeout(): Duration = Timeouts.current.terminationDelay

  /**
   * The fields are volatile so that a value set on one thread is seen by readers on other threads,
   * and they can change only through the explicit set methods.
   */
  class Timeouts {
    @Volatile var idleTimeout: Duration = 30.seconds
      private set
    @Volatile var pingsInterval: Duration = 5.seconds
      private set
    @Volatile var terminationDelay: Duration = 30.seconds
      private set

    fun idleTimeoutKey(): String = "connection.idle.timeout"
    fun pingsIntervalKey(): String = "connection.pings.interval"
    fun terminationDelayKey(): String = "connection.termination.delay"

    fun setIdleTimeout(value: Duration) { idleTimeout = value }
    fun setPingsInterval(value: Duration) { pingsInterval = value }
    fun setTerminationDelay(value: Duration) { terminationDelay = value }

    companion object {
      /**
       * Shared by the whole process, so a value set here, including one set in a test, stays until
       * someone sets it again.
       */
      val current: Timeouts = Timeouts()

      /** The default of the timeout whose label key is [key]. */
      fun defaultOf(key: String): Duration = with(Timeouts()) {
        // Reads the values from a fresh Timeouts, so the result ignores any change to current:
        // "connection.pings.interval" gives 5 seconds. getValue throws NoSuchElementException for
        // a key not in the map.
        mapOf(idleTimeoutKey() to idleTimeout, pingsIntervalKey() to pingsInterval, terminationDelayKey() to terminationDelay).getValue(key)
      }
    }
  }

  companion object {
    private val instance = ConnectionSettings()

    fun getInstance(): ConnectionSettings = instance
  }
}
