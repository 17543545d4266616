// Stand-in for the host IDE platform: the current client session of the application.
package com.intellij.openapi.client

import com.intellij.util.Application

class ClientId(val value: String) {
  override fun equals(other: Any?): Boolean = other is ClientId && other.value == value
  override fun hashCode(): Int = value.hashCode()
  override fun toString(): String = value
}

class ClientSession(val clientId: ClientId)

object ClientSessionsUtil {
  @Volatile
  var currentClientId: ClientId = ClientId("local")

  @Suppress("UNUSED_PARAMETER")
  fun getCurrentSession(application: Application): ClientSession = ClientSession(currentClientId)
}
