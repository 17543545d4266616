/*
 * Tests ConnectionStateManager through Recorder, which puts each state passed to updateState into
 * an unlimited channel. withManager runs everything on runBlocking's single thread inside a
 * supervisor scope. The scope's exception handler collects failures, so errors in the manager's
 * collectors become list entries instead of failing the test, and the scope is cancelled at the
 * end. drain yields ten times so the collectors can catch up, then takes whatever has been queued.
 */
package com.intellij.platform.split.connection.status

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ConnectionStateManagerTest {
  private class Recorder(scope: CoroutineScope) : ConnectionStateManager(scope) {
    override val name = "test"
    val updates = Channel<ConnectionStateKind>(Channel.UNLIMITED)
    override suspend fun updateState(state: ConnectionStateKind) = updates.send(state)
    override suspend fun terminate(exitCode: Int, message: String?) = Unit

    suspend fun drain(): List<ConnectionStateKind> {
      // Everything runs on one thread, so the collectors make progress only while these yields
      // hand over control.
      repeat(10) { yield() }
      // tryReceive returns null once the channel is empty, and that null ends the sequence.
      return generateSequence { updates.tryReceive().getOrNull() }.toList()
    }
  }

  /** Runs [block] on one thread with a manager whose collectors are already subscribed. */
  private fun withManager(block: suspend (Recorder, List<Throwable>) -> Unit): Unit = runBlocking {
    val failures = mutableListOf<Throwable>()
    val scope = CoroutineScope(coroutineContext + SupervisorJob(coroutineContext.job) +
                               CoroutineExceptionHandler { _, t -> failures += t })
    try {
      val manager = Recorder(scope)
      yield()
      block(manager, failures)
    }
    finally {
      scope.cancel()
    }
  }

  @Test
  fun statesReachAllViews(): Unit = withManager { m, failures ->
    assertEquals(NotConnected, m.sharedState.first())
    m.emitState(Connecting)
    m.emitState(Connected)
    // The initial NotConnected is reported as the first update, before the two emitted states.
    assertEquals(listOf(NotConnected, Connecting, Connected), m.drain())
    assertEquals(Connected, m.sharedState.first())
    assertEquals(Connected, m.awaitFirstState())
    assertEquals(emptyList<Throwable>(), failures)
  }

  @Test
  fun sameStateIsDroppedAndLoggedInvalidMovesPass(): Unit = withManager { m, failures ->
    m.drain()
    // Ten emits give seven updates: back-to-back duplicates are dropped, while odd moves such as
    // Closed to Declined to Connecting still pass.
    val emitted = listOf(Connected, Connected, Connecting, Connecting, Faulted, Closed, Declined, Connecting, Terminated, Terminated)
    for (state in emitted) m.emitState(state)
    assertEquals(listOf(Connected, Connecting, Faulted, Closed, Declined, Connecting, Terminated), m.drain())
    assertEquals(emptyList<Throwable>(), failures)
  }

  @Test
  fun backToNotConnectedOrOutOfTerminatedStopsTheMachine() {
    // Each case lists the states to emit first and then the bad state. Even NotConnected right
    // after the initial NotConnected counts as a bad move here, not as a dropped duplicate.
    val cases = listOf(
      emptyList<ConnectionStateKind>() to NotConnected,
      listOf(Connecting, Connected) to NotConnected,
      listOf(Connecting, Terminated) to Connecting,
    )
    for ((before, bad) in cases) withManager { m, failures ->
      for (state in before) m.emitState(state)
      val reached = m.drain().last()
      m.emitState(bad)
      m.drain()
      // The bad move must produce exactly one IllegalStateException.
      assertEquals(listOf(IllegalStateException::class.java), failures.map { it.javaClass }, "$before -> $bad")
      // Once the machine has stopped, later emits produce no updates, and awaitFirstState still
      // returns the last good state.
      m.emitState(Faulted)
      assertEquals(emptyList<ConnectionStateKind>(), m.drain())
      assertEquals(reached, m.awaitFirstState())
    }
  }
}
