package com.intellij.platform.split.connection.network.turn.message.request

import com.intellij.platform.split.connection.network.turn.TurnError
import org.ice4j.message.Message
import org.ice4j.stack.TransactionID

object TurnRequestCreator {
  /** Builds the [name] request, giving it a fresh transaction ID unless it already has one. */
  fun create(name: String, build: () -> Message): Message {
    val message = try {
      build()
    }
    catch (e: Exception) {
      throw TurnError("Cannot create $name request: ${e.message}", e)
    }
    if (message.transactionID == null) message.transactionID = TransactionID.createNewTransactionID().bytes
    return message
  }
}
