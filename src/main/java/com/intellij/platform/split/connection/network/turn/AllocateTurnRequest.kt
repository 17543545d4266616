/*
 * Handles an allocate response by applying it to the shared TurnClient's allocation state before
 * returning it.
 */
package com.intellij.platform.split.connection.network.turn

import org.ice4j.message.Message

class AllocateTurnRequest(
    private val turnClient: TurnClient,
) {
    suspend operator fun invoke(message: Message): Message {
        turnClient.apply {
            // Activate the allocation from the SUCCESS response.
            activateAllocationFromSuccessResponse(message)
        }
        // Callers get back the same message instance they passed in.
        return message
    }
}
