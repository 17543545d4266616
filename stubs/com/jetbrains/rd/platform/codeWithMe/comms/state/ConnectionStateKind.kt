// Stand-in for the host IDE platform: the kinds of a connection's state.
package com.jetbrains.rd.platform.codeWithMe.comms.state

sealed class ConnectionStateKind {
  override fun toString(): String = javaClass.simpleName
  object NotConnected : ConnectionStateKind()
  object Connecting : ConnectionStateKind()
  object Connected : ConnectionStateKind()
  object Faulted : ConnectionStateKind()
  object Closed : ConnectionStateKind()
  object Declined : ConnectionStateKind()
  object Terminated : ConnectionStateKind()
}
