package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.property.ThreadSafeProperty
import java.util.concurrent.BlockingDeque

/**
 * A byte stream over QUIC: bytes put on [toSendQueue] go to the peer, bytes from the peer arrive on
 * [receivedQueue]; anything put on [wakeupQueue] wakes the transport's thread; [connected] tells its state.
 */
internal abstract class QuicStreamTransport {
  abstract val name: String
  abstract val receivedQueue: BlockingDeque<ByteArray>
  abstract val toSendQueue: BlockingDeque<ByteArray>
  abstract val wakeupQueue: BlockingDeque<Boolean>
  abstract val connected: ThreadSafeProperty
}
