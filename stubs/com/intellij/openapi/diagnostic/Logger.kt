// Stand-in for the host IDE platform: a logger over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  val isTraceEnabled: Boolean get() = delegate.isLoggable(Level.FINER)
  val isDebugEnabled: Boolean get() = delegate.isLoggable(Level.FINE)
  fun trace(message: String) = delegate.log(Level.FINER, message)
  fun debug(message: String) = delegate.log(Level.FINE, message)
  fun debug(message: String, t: Throwable?) = delegate.log(Level.FINE, message, t)
  fun info(message: String) = delegate.log(Level.INFO, message)
  fun warn(message: String) = delegate.log(Level.WARNING, message)
  fun warn(message: String, t: Throwable?) = delegate.log(Level.WARNING, message, t)
  fun warn(t: Throwable) = delegate.log(Level.WARNING, t.message, t)
  fun error(message: String) = delegate.log(Level.SEVERE, message)
  fun error(message: String, t: Throwable?) = delegate.log(Level.SEVERE, message, t)

  companion object {
    // This stub names the java.util.logging logger after the plain class name, whereas the
    // IntelliJ platform's Logger.getInstance prefixes the category with "#".
    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}

inline fun Logger.trace(message: () -> String) {
  if (isTraceEnabled) trace(message())
}

fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it.message ?: "", it) }.getOrNull()
