/*
 * Tests the per-id lock: holders of the same id run one after another, while another id is not
 * blocked. A lock whose heartbeats stop is given up.
 */
package fleet.git.common

import com.jetbrains.rhizomedb.singletonOrNull
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GitLockTest {
  @Test
  fun `withLock runs its block alone among holders of the same id`() {
    val events = mutableListOf<String>()
    TestHost.run {
      val release = CompletableDeferred<Unit>()
      val first = launch { withLock("same") { events += "first"; release.await(); events += "first ends" } }
      // Waits until first holds the lock before second asks for it, which fixes the order of the
      // events.
      while (events.isEmpty()) yield()
      val second = launch { withLock("same") { events += "second" } }
      // A different id completes while same is still held.
      assertEquals("other", withTimeout(5_000) { withLock("other") { "other" } })
      release.complete(Unit)
      first.join()
      second.join()
    }
    assertEquals(listOf("first", "first ends", "second"), events)
  }

  @Test
  fun `a holder whose heartbeats stop loses the lock`() {
    TestHost.run {
      // A fresh Channel never sends, so the GitLockService that startGit created frees silent
      // after three seconds without a heartbeat.
      singletonOrNull(GitLockService::class)!!.lock("silent", Channel())
      assertEquals(1, withTimeout(10_000) { withLock("silent") { 1 } })
    }
  }
}
