/*
 * Tests ThreadSafeProperty, which holds a connection state: AbsentValue, ConnectingState,
 * ActiveValue, ConnectionFailedState or ClosedValue. Listeners from advise and from asFlow get the
 * current value and then each change, and setting the same value again fires nothing. The
 * assertions show isActive is true while the value is absent or connecting, and isSignaled only
 * while it is connecting. The tests cover which transitions are ignored, which throw, how
 * compareAndSetValue works, and what setValueThen and reset do.
 */
package com.intellij.platform.split.connection.property

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ThreadSafePropertyTest {
  private val def = LifetimeDefinition()

  @AfterEach
  fun end() = def.terminate()

  /**
   * The recorded list starts with the value present at subscription time, so a new property first
   * adds AbsentValue.
   */
  private fun advised(p: ThreadSafeProperty) = mutableListOf<ConnectionFlag>().also { seen -> p.advise(def) { seen += it } }

  @Test
  fun startsAbsentAndFiresChangesOnly(): Unit = runBlocking {
    val p = ThreadSafeProperty()
    val seen = advised(p)
    // UNDISPATCHED subscribes the flow before the sets below run, and take(3) ends it after the
    // initial value plus two changes.
    val flow = async(start = CoroutineStart.UNDISPATCHED) { p.asFlow().take(3).toList() }
    assertTrue(ThreadSafeProperty.isActive(p) && !ThreadSafeProperty.isSignaled(p))
    p.set(ConnectingState)
    p.set(ConnectingState)
    assertTrue(ThreadSafeProperty.isActive(p) && ThreadSafeProperty.isSignaled(p))
    p.value = ActiveValue
    assertFalse(ThreadSafeProperty.isActive(p) || ThreadSafeProperty.isSignaled(p))
    val expected = listOf(AbsentValue, ConnectingState, ActiveValue)
    assertEquals(expected, seen)
    assertEquals(expected, flow.await())
    val dead = LifetimeDefinition().also { it.terminate() }
    // A listener advised on a terminated lifetime is never called, not even with the current
    // value.
    p.advise(dead) { fail("advised on a dead lifetime") }
  }

  @Test
  fun assignRulesIgnoreAcceptedFollowUpsAndRejectOthers() {
    val failure = ConnectionFailedState(RuntimeException())
    // Each entry maps a reached state to follow-ups that are silently ignored and follow-ups that
    // must throw; for example, a failure ignores a second failure or ClosedValue but rejects
    // ActiveValue.
    val rules = listOf(
      failure to (listOf(ConnectionFailedState(RuntimeException()), ClosedValue) to listOf(ActiveValue, ConnectingState, AbsentValue)),
      ActiveValue to (listOf(ClosedValue, ActiveValue) to listOf(failure, ConnectingState, AbsentValue)),
      ClosedValue to (listOf(ClosedValue) to listOf(failure, ConnectingState, ActiveValue, AbsentValue)),
    )
    for ((reached, outcomes) in rules) {
      val (ignored, rejected) = outcomes
      val p = ThreadSafeProperty().also { it.set(reached) }
      val seen = advised(p)
      for (next in ignored) p.set(next)
      for (next in rejected) assertThrows<IllegalStateException>("$reached -> $next") { p.set(next) }
      // assertSame shows that ignored values, including an equal-looking second failure, never
      // replace the stored instance.
      assertSame(reached, p.value)
      assertEquals(listOf(reached), seen)
    }
    val connecting = ThreadSafeProperty().also { it.set(ConnectingState) }
    // Moving from connecting back to absent is rejected as well.
    assertThrows<IllegalStateException> { connecting.set(AbsentValue) }
  }

  @Test
  fun compareAndSetOnlyWhileComingUpAndResetStartsOver() {
    val p = ThreadSafeProperty()
    val seen = advised(p)
    // compareAndSetValue moves forward only: absent to connecting, then connecting to active;
    // repeating connecting or going from active to closed returns false.
    assertTrue(p.compareAndSetValue(ConnectingState))
    assertFalse(p.compareAndSetValue(ConnectingState))
    assertTrue(p.compareAndSetValue(ActiveValue))
    assertFalse(p.compareAndSetValue(ClosedValue))
    var ran = 0
    // The refused move to ClosedValue neither throws nor runs the callback, and the value stays
    // active.
    p.setValueThen(ClosedValue) { ran++ }
    assertEquals(0, ran)
    assertSame(ActiveValue, p.value)
    // reset goes back to AbsentValue without notifying listeners; the recorded list below has no
    // AbsentValue after ActiveValue.
    p.reset()
    assertSame(AbsentValue, p.value)
    // From AbsentValue the move to connecting is allowed, so the callback runs exactly once.
    p.setValueThen(ConnectingState) { ran++ }
    assertEquals(1, ran)
    assertEquals(listOf(AbsentValue, ConnectingState, ActiveValue, ConnectingState), seen)
  }
}
