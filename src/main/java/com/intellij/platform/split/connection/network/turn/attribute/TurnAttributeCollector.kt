/*
 * Reads the address a STUN or TURN response reports back: MAPPED-ADDRESS when present, else
 * XOR-MAPPED-ADDRESS, which is decoded with the message's transaction ID; with neither, a
 * TurnError names the message.
 */
package com.intellij.platform.split.connection.network.turn.attribute

import com.intellij.platform.split.connection.network.turn.TurnError
import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.MappedAddressAttribute
import org.ice4j.attribute.XorMappedAddressAttribute
import org.ice4j.message.Message

object TurnAttributeCollector {
  /** MAPPED-ADDRESS of [message], else its XOR-MAPPED-ADDRESS. */
  fun getMappedAddress(message: Message): TransportAddress {
    (message.getAttribute(Attribute.MAPPED_ADDRESS) as? MappedAddressAttribute)?.let { return it.address }
    val xored = message.getAttribute(Attribute.XOR_MAPPED_ADDRESS) as? XorMappedAddressAttribute
                ?: throw TurnError("No mapped address in $message")
    return xored.getAddress(message.transactionID)
  }
}
