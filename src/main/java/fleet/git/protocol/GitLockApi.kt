package fleet.git.protocol

import kotlinx.coroutines.channels.ReceiveChannel

interface GitLockApi {
  /**
   * Returns once the caller holds the lock id; the caller keeps it while heartbeats come.
   */
  suspend fun lock(id: String, heartbeats: ReceiveChannel<Unit>)
}
