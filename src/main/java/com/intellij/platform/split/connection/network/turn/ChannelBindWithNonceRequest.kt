/*
 * Handles a channel-bind response the same way as ChannelBindRequest: the captured channel number
 * and peer address get an active record on the shared TurnClient, then the message is returned.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.data.ChannelState
import org.ice4j.TransportAddress
import org.ice4j.message.Message

/**
 * channelNumber is a Char, an unsigned 16-bit value in Kotlin.
 */
class ChannelBindWithNonceRequest(
    private val turnClient: TurnClient,
    private val channelNumber: Char,
    private val peerAddress: TransportAddress,
) {
    suspend operator fun invoke(message: Message): Message {
        turnClient.apply {
            // Mark the channel active and refresh its lifetime.
            val channelInfo = getOrPutChannelInfo(
                channelNumber,
                peerAddress,
            )
            channelInfo.state.set(ChannelState.ACTIVE)
            channelInfo.updateChannelLifetimeFromNow()
        }
        return message
    }
}
