/*
 * Declares a service entity type that also implements GitLockApi directly.
 */
package fleet.git.common

import com.jetbrains.rhizomedb.Ident
import fleet.common.topology.ServiceEntity
import fleet.git.protocol.GitLockApi

/**
 * The Ident string equals the imported GitLockApi's fully qualified name.
 */
@Ident("fleet.git.protocol.GitLockApi")
interface GitLockService : ServiceEntity<GitLockApi>, GitLockApi
