/*
 * Git host service entity whose fields live as attributes in the rhizomedb store, read and written
 * through RTget and RTset with the attribute handles held by the schema. Each API method resolves
 * the entity to a remote implementation, using the kernel found in the calling coroutine's context
 * and the git host API descriptor. It then forwards the call with its arguments unchanged and
 * returns that implementation's flow. A caller therefore needs a kernel in its coroutine context
 * for any API call.
 */
package fleet.git.common

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.api.Os
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.common.topology.HostEntity
import fleet.common.topology.ServiceEntity
import fleet.common.topology.ServiceProviderEntity
import fleet.git.protocol.DiscoveryResult
import fleet.git.protocol.GitHostApiRemoteApiDescriptorImpl
import fleet.git.protocol.Repository
import fleet.git.protocol.StatusApiMessage
import fleet.git.protocol.VcsAuthor
import fleet.git.protocol.VcsBranch
import fleet.git.protocol.VcsBranchType
import fleet.kernel.getKernel
import fleet.util.UID

import kotlin.Unit
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.flow.Flow

/**
 * The eid and initialized flag go to BaseEntity; entitySchema supplies the attribute handle for
 * every property below.
 */
class GitHostServiceGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: GitHostServiceGeneratedSchema) :
  BaseEntity(eid, GitHostService::class, initialized), GitHostService {
  /**
   * Getters cast the stored value to the declared type, so an attribute holding another type fails
   * with a ClassCastException when read.
   */
  override var uid: UID
    get() = RTget(this, entitySchema.uidAttr) as UID
    set(value) {
      RTset(this, entitySchema.uidAttr, value)
    }

  override var api: String
    get() = RTget(this, entitySchema.apiAttr) as String
    set(value) {
      RTset(this, entitySchema.apiAttr, value)
    }

  override var provider: ServiceProviderEntity
    get() = RTget(this, entitySchema.providerAttr) as ServiceProviderEntity
    set(value) {
      RTset(this, entitySchema.providerAttr, value)
    }

  /**
   * The only nullable property; its cast accepts a stored null.
   */
  override var sourceOfTruth: ServiceEntity<*>?
    get() = RTget(this, entitySchema.sourceOfTruthAttr) as ServiceEntity<*>?
    set(value) {
      RTset(this, entitySchema.sourceOfTruthAttr, value)
    }

  override var os: Os
    get() = RTget(this, entitySchema.osAttr) as Os
    set(value) {
      RTset(this, entitySchema.osAttr, value)
    }

  override var servingHost: HostEntity
    get() = RTget(this, entitySchema.servingHostAttr) as HostEntity
    set(value) {
      RTset(this, entitySchema.servingHostAttr, value)
    }

  /**
   * Resolution is repeated on every call, since nothing here keeps the resolved implementation.
   */
  override suspend fun authors(repo: ProtocolPath): Flow<VcsAuthor> =
    this.resolve(getKernel(coroutineContext), GitHostApiRemoteApiDescriptorImpl).authors(repo)

  override suspend fun branches(repo: ProtocolPath, filter: VcsBranchType?): Flow<List<VcsBranch>> =
    this.resolve(getKernel(coroutineContext), GitHostApiRemoteApiDescriptorImpl).branches(repo, filter)

  override suspend fun discoverRepositories(path: ProtocolPath): Flow<List<DiscoveryResult>> =
    this.resolve(getKernel(coroutineContext), GitHostApiRemoteApiDescriptorImpl).discoverRepositories(path)

  override suspend fun discoverRepositoryUp(path: ProtocolPath): Flow<Repository> =
    this.resolve(getKernel(coroutineContext), GitHostApiRemoteApiDescriptorImpl).discoverRepositoryUp(path)

  override suspend fun queryStatus(projectRootId: ProjectRootId): Flow<StatusApiMessage> =
    this.resolve(getKernel(coroutineContext), GitHostApiRemoteApiDescriptorImpl).queryStatus(projectRootId)

  override suspend fun updateIndexEvents(path: ProtocolPath): Flow<Unit> =
    this.resolve(getKernel(coroutineContext), GitHostApiRemoteApiDescriptorImpl).updateIndexEvents(path)
}
