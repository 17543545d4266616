/*
 * Handles a create-permission response by updating the shared TurnClient's permissions for the
 * peer address given at construction.
 */
package com.intellij.platform.split.connection.network.turn

import org.ice4j.TransportAddress
import org.ice4j.message.Message

class CreatePermissionRequest(
    private val turnClient: TurnClient,
    private val transportPeerAddress: TransportAddress,
) {
    suspend operator fun invoke(message: Message): Message {
        turnClient.apply {
            // Update the permissions recorded for the peer.
            updatePeerPermissions(transportPeerAddress)
        }
        // The message goes back to the caller as received.
        return message
    }
}
