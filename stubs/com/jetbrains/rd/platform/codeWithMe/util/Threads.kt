// Stand-in for the host IDE platform: thread and coroutine helpers tied to lifetimes.
package com.jetbrains.rd.platform.codeWithMe.util

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration

object ThreadUtil {
  fun gracefullyJoinThread(thread: Thread) {
    if (thread == Thread.currentThread()) return
    thread.interrupt()
    thread.join(2000)
  }
}

/**
 * Runs [block]; when the lifetime ends, calls [softCancel] and waits up to [timeout] for the block to finish
 * before cancelling it.
 */
fun Lifetime.launchAndJoinOnTerminationWithSoftCancellation(
  name: String,
  timeout: Duration,
  softCancel: () -> Unit,
  context: CoroutineContext,
  block: suspend CoroutineScope.() -> Unit,
): Job {
  val job = CoroutineScope(SupervisorJob() + context + CoroutineName(name)).launch(block = block)
  onTermination {
    softCancel()
    runBlocking { withTimeoutOrNull(timeout) { job.join() } ?: job.cancelAndJoin() }
  }
  return job
}
