// Stand-in for the IDE platform's API, a host program no registry serves.
package fleet.util

import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable
data class UID(val id: String) {
  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString())
  }
}
