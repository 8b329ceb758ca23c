/*
 * A git repository's worktree and the path of its .git entry.
 */
package fleet.git.protocol

import fleet.api.ProtocolPath
import kotlinx.serialization.Serializable

@Serializable
data class Repository(val worktree: ProtocolPath, val dotGitPath: ProtocolPath)
