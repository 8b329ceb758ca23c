/*
 * Durable database entity describing a repository: its worktree, which is unique, its .git
 * location, and the entities that discovered it. The companion declares these attributes and
 * offers lookup by worktree or by discoverer.
 */
package fleet.git.common

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.Version
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity

import fleet.api.FileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.kernel.DurableEntityType

@Version("1")
data class SharedRepositoryEntity(override val eid: Int) : Entity {
  val worktree: FileAddress by WorktreeAttr

  val dotGitPath: FileAddress by DotGitPathAttr

  private val discoverers: Set<Entity> by DiscoverersAttr

  fun hasDiscoverers(): Boolean {
    return discoverers.isNotEmpty()
  }

  // True if any of the discoverers is a workspace root
  val belongsToWorkspaceRoot: Boolean
    get() = discoverers.any { it is SharedWorkspaceRootEntity }

  companion object : DurableEntityType<SharedRepositoryEntity>(SharedRepositoryEntity::class, 1, ::SharedRepositoryEntity) {
    /**
     * Unique indexing is what lets byWorktree return at most one entity, or null when none
     * matches.
     */
    val WorktreeAttr = requiredValue("worktree", FileAddress.serializer(), Indexing.UNIQUE)

    val DotGitPathAttr = requiredValue("dotGitPath", FileAddress.serializer())

    val DiscoverersAttr = manyRef<Entity>("discoverers")

    fun byWorktree(worktree: FileAddress): SharedRepositoryEntity? {
      return entity(WorktreeAttr, worktree)
    }

    /**
     * Reverse lookup over the many-reference attribute: every repository whose discoverers include
     * e, empty if none.
     */
    fun byDiscoverer(e: Entity): Set<SharedRepositoryEntity> {
      return entities(DiscoverersAttr, e)
    }
  }
}
