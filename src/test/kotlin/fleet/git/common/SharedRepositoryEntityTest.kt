/*
 * Checks SharedRepositoryEntity lookups by worktree and by discoverer, and its two derived flags.
 * It also checks that each RepositoryDiscoveryStatus survives a JSON round trip.
 */
package fleet.git.common

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SharedRepositoryEntityTest {
  private val host = TestHost.host.hostId

  /**
   * Creates a repository entity on the test host, with its .git under path and the given
   * discoverers as a set.
   */
  private fun repository(path: String, vararg discoverers: Entity) = SharedRepositoryEntity.create(
    SharedRepositoryEntity.WorktreeAttr to FileAddress(host, path),
    SharedRepositoryEntity.DotGitPathAttr to FileAddress(host, "$path/.git"),
    SharedRepositoryEntity.DiscoverersAttr to discoverers.toSet())

  @Test
  fun `repositories are found by worktree and by discoverer`() {
    // A discoverer can be a workspace root or another entity. Here other is a second repository
    // entity, and alone gets no discoverers.
    val root = SharedWorkspaceRootEntity(Db.newEid())
    val other = SharedRepositoryEntity(Db.newEid())
    val inRoot = repository("/r1", root, other)
    val byOther = repository("/r2", other)
    val alone = repository("/r3")
    assertEquals(inRoot, SharedRepositoryEntity.byWorktree(FileAddress(host, "/r1")))
    assertEquals(FileAddress(host, "/r1/.git"), inRoot.dotGitPath)
    // An unknown worktree gives null.
    assertNull(SharedRepositoryEntity.byWorktree(FileAddress(host, "/r4")))
    // byDiscoverer returns every entity whose discoverer set contains other.
    assertEquals(setOf(inRoot, byOther), SharedRepositoryEntity.byDiscoverer(other))
    assertEquals(emptySet<SharedRepositoryEntity>(), SharedRepositoryEntity.byDiscoverer(alone))
    // belongsToWorkspaceRoot holds only when a workspace root is among the discoverers. byOther
    // shows that another repository entity is not enough.
    assertTrue(inRoot.hasDiscoverers() && inRoot.belongsToWorkspaceRoot)
    assertTrue(byOther.hasDiscoverers() && !byOther.belongsToWorkspaceRoot)
    assertFalse(alone.hasDiscoverers() || alone.belongsToWorkspaceRoot)
  }

  @Test
  fun `every discovery status survives JSON`() {
    val statuses = listOf(RepositoryDiscoveryStatus.InProgress, RepositoryDiscoveryStatus.Found,
                          RepositoryDiscoveryStatus.NotFound, RepositoryDiscoveryStatus.Failed(null))
    statuses.forEach { assertEquals(it, Json.decodeFromString<RepositoryDiscoveryStatus>(Json.encodeToString(it))) }
  }
}
