package fleet.git.protocol

import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.rpc.Rpc
import kotlinx.coroutines.flow.Flow

/**
 * What a host answers about the git repositories on it.
 */
@Rpc
interface GitHostApi {
  suspend fun authors(repo: ProtocolPath): Flow<VcsAuthor>

  /**
   * All local and remote-tracking branches, or only those of filter's type.
   */
  suspend fun branches(repo: ProtocolPath, filter: VcsBranchType?): Flow<List<VcsBranch>>

  suspend fun discoverRepositories(path: ProtocolPath): Flow<List<DiscoveryResult>>

  /**
   * The repository that holds path, or nothing when none does.
   */
  suspend fun discoverRepositoryUp(path: ProtocolPath): Flow<Repository>

  suspend fun queryStatus(projectRootId: ProjectRootId): Flow<StatusApiMessage>

  /**
   * A Unit each time the repository's index changes.
   */
  suspend fun updateIndexEvents(path: ProtocolPath): Flow<Unit>
}
