/*
 * Whether a branch lives under refs/heads or refs/remotes.
 */
package fleet.git.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class VcsBranchType { LOCAL, REMOTE }
