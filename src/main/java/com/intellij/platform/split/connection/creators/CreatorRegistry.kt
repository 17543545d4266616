/*
 * Starts every connector concurrently on the IO dispatcher under one nested lifetime per connect
 * call and returns a future for the session. The companion helpers count finished attempts, so the
 * future fails once all of them have finished, and keep one bound transport per session name that
 * unbinds itself when its lifetime ends.
 */
package com.intellij.platform.split.connection.creators

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.ConnectException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Runs every connector for a session; the first transport accepted completes the session's future. */
class CreatorRegistry(private val lifetime: Lifetime, private val connectors: List<Connector>) {
  /**
   * Bound transports by session name; this private map is written only through bindTransportFor.
   */
  private val transports = ConcurrentHashMap<String, TransportInfo>()

  fun connect(sessionName: String, address: String): CompletableFuture<TransportInfo> {
    val future = CompletableFuture<TransportInfo>()
    val attempts = lifetime.createNested()
    val completeCount = AtomicInteger()
    // With no connectors the future fails at once, and the loop below starts nothing.
    if (connectors.isEmpty()) future.completeExceptionally(ConnectException("$sessionName: no connectors for $address"))
    // Attempt numbers start at 1, so they match the "n of size" count in the log.
    connectors.forEachIndexed { index, connector ->
      val attempt = ReconnectAttempt(attempts, connector, sessionName, index + 1, this, future, completeCount, address)
      attempts.coroutineScope.launch(Dispatchers.IO) { attempt.attempt() }
    }
    // Only a failure ends the attempts' lifetime here, which cancels any attempts still running; a
    // success leaves them alive.
    future.whenComplete { _, error -> if (error != null) attempts.terminate() }
    return future
  }

  internal companion object {
    fun onCreatorFinished(completeCount: AtomicInteger, registry: CreatorRegistry, connectFuture: CompletableFuture<TransportInfo>,
                          address: String, attemptNumber: Int, sessionName: String, connector: Connector, definition: LifetimeDefinition) {
      // The attempt's own lifetime ends before it is counted.
      definition.terminate()
      val finished = completeCount.incrementAndGet()
      Logs.logger.info("$sessionName: attempt $attemptNumber (${connector.name}) finished, $finished of ${registry.connectors.size}")
      // With 3 connectors, the third finish fails the future. If a transport has already completed
      // it, the failure is ignored, because a CompletableFuture keeps its first result.
      if (finished >= registry.connectors.size) {
        connectFuture.completeExceptionally(ConnectException("$sessionName: no transport to $address"))
      }
    }

    fun bindTransportFor(registry: CreatorRegistry, sessionName: String, transport: TransportInfo) {
      registry.transports[sessionName] = transport
      // Removes the entry only while it still maps to this transport, so a newer transport bound
      // under the same name stays.
      transport.definition.onTermination { registry.transports.remove(sessionName, transport) }
    }

    /**
     * True only for the instance currently bound under that name, and only while it is alive and
     * connected.
     */
    fun checkTransportFor(registry: CreatorRegistry, sessionName: String, transport: TransportInfo): Boolean =
      registry.transports[sessionName] === transport && transport.definition.isAlive && transport.session.isConnected
  }
}
