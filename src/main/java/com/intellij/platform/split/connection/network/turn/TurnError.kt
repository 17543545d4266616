package com.intellij.platform.split.connection.network.turn

/** A TURN request that failed: an error response, no response, or a malformed one. */
class TurnError(message: String, cause: Throwable? = null) : Exception(message, cause)
