/*
 * Runs a block while holding a named lock from the GitLockService singleton. withLock waits for
 * that service to exist. It then starts a coroutine that sends a heartbeat each second on a
 * channel, passes the receiving end to lock, and runs the block. heartbeatJob.use ties the
 * heartbeat job to the block's lifetime.
 */
package fleet.git.common

import com.jetbrains.rhizomedb.singletonOrNull
import fleet.kernel.waitForNotNull
import fleet.kernel.withEntities
import fleet.util.async.use
import fleet.util.channels.channels
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import fleet.util.channels.use
import kotlin.time.Duration.Companion.seconds

internal object GitLock {
  val logger: KLogger = KLoggers.logger(GitLock::class)
}

suspend fun <T> withLock(id: String, block: suspend CoroutineScope.() -> T): T {
  // This suspends until the singleton is present, so an early call waits instead of failing.
  val lockService = waitForNotNull { singletonOrNull(GitLockService::class) }
  return withEntities(lockService) {
    coroutineScope {
      val (heartbeatsSend, heartbeatsRecv) = channels<Unit>()
      val heartbeatJob = launch {
        if (GitLock.logger.isTraceEnabled) {
          GitLock.logger.trace("Start heartbeat sender for lock $id")
        }
        // use closes the send channel when the loop ends or is cancelled, so the receiver sees the
        // heartbeat stream finish.
        heartbeatsSend.use {
          while (coroutineContext.isActive) {
            if (GitLock.logger.isTraceEnabled) {
              GitLock.logger.trace("Sending heartbeat for lock $id")
            }
            heartbeatsSend.send(Unit)
            delay(1.seconds)
          }
        }
        if (GitLock.logger.isTraceEnabled) {
          GitLock.logger.trace("Finished heartbeat sender for lock $id")
        }
      }
      heartbeatJob.use {
        if (GitLock.logger.isTraceEnabled) {
          GitLock.logger.trace("Acquire lock $id")
        }
        // The block runs only after this call returns, as the trace message that follows records.
        lockService.lock(id, heartbeatsRecv)
        if (GitLock.logger.isTraceEnabled) {
          GitLock.logger.trace("Lock $id acquired, executing code block")
        }
        // The inner coroutineScope makes the block's own child coroutines finish before the
        // heartbeat job is released.
        coroutineScope {
          block()
        }
      }
    }
  }
}
