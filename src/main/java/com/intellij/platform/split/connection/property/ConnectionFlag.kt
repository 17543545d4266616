package com.intellij.platform.split.connection.property

/**
 * State of a transport's connection, held by [ThreadSafeProperty].
 */
sealed class ConnectionFlag {
  /** The flag itself. */
  val Q: ConnectionFlag get() = this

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

sealed class ConnectionFailure2 : ConnectionFlag()

class ConnectionFailedState(val error: Throwable) : ConnectionFailure2() {
  override fun toString(): String = "${javaClass.simpleName}($error)"
}
