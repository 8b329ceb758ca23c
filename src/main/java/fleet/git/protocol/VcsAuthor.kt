/*
 * A commit author's name and email, as git log prints them.
 */
package fleet.git.protocol

import kotlinx.serialization.Serializable

@Serializable
data class VcsAuthor(val name: String, val email: String)
