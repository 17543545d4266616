package com.intellij.platform.split.connection.property

/** A named end of a connection. */
interface ConnectionController {
  val name: String
}
