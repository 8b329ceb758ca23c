package fleet.git.protocol

import kotlinx.serialization.Serializable

/**
 * One changed file: its path in the project root and git's two-letter porcelain status.
 */
@Serializable
data class StatusApiMessage(val path: String, val status: String)
