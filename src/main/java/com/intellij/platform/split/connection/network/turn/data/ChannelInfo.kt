package com.intellij.platform.split.connection.network.turn.data

import com.intellij.platform.split.connection.property.ConnectionFlag
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/** A channel bound (or being bound) to [peerAddress]; a binding lasts [bindingLifetime] unless refreshed. */
class ChannelInfo(val channelNumber: Char, val peerAddress: InetSocketAddress, private val bindingLifetime: Duration = 10.minutes) {
  val state = AtomicReference(ChannelState.BINDING)

  @Volatile
  private var expiresAtNanos = System.nanoTime()

  fun updateChannelLifetimeFromNow() {
    expiresAtNanos = System.nanoTime() + bindingLifetime.inWholeNanoseconds
  }

  /** Not active, or past half of its binding lifetime. */
  val isRefreshRequired: Boolean
    get() = state.get() != ChannelState.ACTIVE || expiresAtNanos - System.nanoTime() < bindingLifetime.inWholeNanoseconds / 2

  companion object {
    private val flags: Array<ConnectionFlag>? = null

    fun flags(): Array<ConnectionFlag>? = flags
  }
}
