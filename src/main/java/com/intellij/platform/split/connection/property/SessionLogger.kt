/*
 * Holds one platform Logger, created once, for session code to share.
 */
package com.intellij.platform.split.connection.property

import com.intellij.openapi.diagnostic.Logger

object SessionLogger {
  private val logger = Logger.getInstance(SessionLogger::class.java)

  fun getLogger(): Logger = logger
}
