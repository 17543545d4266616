// Stand-in for the host IDE platform: lifetimes that run their termination actions once, nested ones first.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()
  @Volatile
  internal var alive = true

  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope -> onTermination { scope.cancel() } }
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested ->
    if (!onTerminationIfAlive { nested.terminate() }) nested.terminate()
  }

  /** Runs [action] when this lifetime ends, or at once if it has already ended. */
  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  fun onTerminationIfAlive(action: () -> Unit): Boolean = synchronized(actions) {
    if (alive) actions.add(action)
    alive
  }

  internal fun terminateInternal() {
    val toRun = synchronized(actions) {
      if (!alive) return
      alive = false
      actions.toList().asReversed().also { actions.clear() }
    }
    for (action in toRun) {
      try {
        action()
      }
      catch (t: Throwable) {
        // This stub logs a failing action through java.util.logging at WARNING and then runs the
        // rest. The platform's lifetime also catches the error and goes on, but logs through its
        // own logger.
        java.util.logging.Logger.getLogger(Lifetime::class.java.name).log(java.util.logging.Level.WARNING, t.message, t)
      }
    }
  }

  companion object {
    val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this

  fun terminate() = terminateInternal()
}

val Lifetime.isAlive: Boolean get() = alive

val Lifetime.isNotAlive: Boolean get() = !alive
