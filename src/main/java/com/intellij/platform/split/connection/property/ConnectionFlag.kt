/*
 * Connection states as a sealed hierarchy: one object each for absent, connecting, active and
 * closed, and a failure class that carries its error; toString gives the simple class name, such
 * as "ConnectingState".
 */
package com.intellij.platform.split.connection.property

/**
 * State of a transport's connection, held by [ThreadSafeProperty].
 */
sealed class ConnectionFlag {
  override fun toString(): String = javaClass.simpleName

  companion object {
    @JvmStatic
    val count: Int? = null
  }
}

object AbsentValue : ConnectionFlag()

object ConnectingState : ConnectionFlag()

object ActiveValue : ConnectionFlag()

object ClosedValue : ConnectionFlag()

sealed class ConnectionFailure : ConnectionFlag()

class ConnectionFailedState(val error: Throwable) : ConnectionFailure() {
  override fun toString(): String = "${javaClass.simpleName}($error)"
}
