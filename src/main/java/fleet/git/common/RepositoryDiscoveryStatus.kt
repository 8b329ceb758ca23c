/*
 * Serializable sealed status of a repository search: still running, found, not found, or failed
 * with an optional message.
 */
package fleet.git.common

import kotlinx.serialization.Serializable

@Serializable
sealed interface RepositoryDiscoveryStatus {
  @Serializable
  data object InProgress : RepositoryDiscoveryStatus

  @Serializable
  data object Found : RepositoryDiscoveryStatus

  @Serializable
  data object NotFound : RepositoryDiscoveryStatus

  @Serializable
  data class Failed(val message: String?) : RepositoryDiscoveryStatus
}
