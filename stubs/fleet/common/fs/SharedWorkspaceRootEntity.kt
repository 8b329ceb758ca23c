// Stand-in for the IDE platform's API, a host program no registry serves.
package fleet.common.fs

import com.jetbrains.rhizomedb.Entity

data class SharedWorkspaceRootEntity(override val eid: Int) : Entity
