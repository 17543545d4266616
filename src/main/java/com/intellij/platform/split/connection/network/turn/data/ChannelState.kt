/*
 * Binding state of a TURN channel: being bound, then active.
 */
package com.intellij.platform.split.connection.network.turn.data

enum class ChannelState { BINDING, ACTIVE }
