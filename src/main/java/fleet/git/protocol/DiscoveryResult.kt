package fleet.git.protocol

import fleet.api.ProtocolPath
import fleet.git.common.RepositoryDiscoveryStatus
import kotlinx.serialization.Serializable

/**
 * A found repository's worktree, or the searched path when nothing was found there.
 */
@Serializable
data class DiscoveryResult(val path: ProtocolPath, val status: RepositoryDiscoveryStatus)
