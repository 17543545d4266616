// Stand-in for the host IDE platform: the default error logger.
package com.jetbrains.rd.util

import java.util.logging.Level
import java.util.logging.Logger

class ILog(val logger: Logger)

object RdDefaultErrorLoggerHolder {
  val defaultErrorLogger: ILog = ILog(Logger.getLogger("rd"))
}

fun ILog.error(message: String, t: Throwable?) = logger.log(Level.SEVERE, message, t)
