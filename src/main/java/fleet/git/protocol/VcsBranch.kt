package fleet.git.protocol

import kotlinx.serialization.Serializable

/**
 * A branch by its short name: "main" for a local one, "origin/main" for a remote-tracking one.
 */
@Serializable
data class VcsBranch(val name: String, val type: VcsBranchType)
