package fleet.git.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.seconds

/**
 * The lock service: each id has one holder at a time, who keeps it while its heartbeats come.
 */
class GitLockServiceImpl(override val eid: Int) : GitLockService {
  private val locks = ConcurrentHashMap<String, Mutex>()
  private val holders = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /**
   * Waits while another holder has id. The lock goes to the next waiter once heartbeats is closed
   * or no heartbeat has come for three seconds.
   */
  override suspend fun lock(id: String, heartbeats: ReceiveChannel<Unit>) {
    val lock = locks.computeIfAbsent(id) { Mutex() }
    lock.lock()
    holders.launch {
      try {
        do {
          val heartbeat = withTimeoutOrNull(3.seconds) { heartbeats.receiveCatching() }
        } while (heartbeat?.isSuccess == true)
      }
      finally {
        lock.unlock()
      }
    }
  }
}
