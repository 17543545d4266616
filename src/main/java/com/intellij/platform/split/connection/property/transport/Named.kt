/*
 * Pairs a coroutine flow or channel with a name, and declares the package's shared logger, which
 * takes QueuedByteChannel's class as its category.
 */
package com.intellij.platform.split.connection.property.transport

import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow

class NamedFlow<T>(val name: String, val flow: MutableSharedFlow<T>)

class NamedChannel<T>(val name: String, val channel: Channel<T>)

internal val LOG: Logger = Logger.getInstance(QueuedByteChannel::class.java)
