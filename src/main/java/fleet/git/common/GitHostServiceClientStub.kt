/*
 * Client side of the git host service: each API call is passed to a single invocation handler as
 * the method name, an argument array in parameter order, and the caller's continuation. Nothing is
 * computed here; the handler decides how the call is carried out and supplies the returned flow.
 * The method-name strings must match what the handler dispatches on.
 */
package fleet.git.common

import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.git.protocol.DiscoveryResult
import fleet.git.protocol.Repository
import fleet.git.protocol.StatusApiMessage
import fleet.git.protocol.VcsAuthor
import fleet.git.protocol.VcsBranch
import fleet.git.protocol.VcsBranchType

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

import kotlinx.coroutines.flow.Flow

/**
 * The handler may return the result at once, or return the suspended marker and resume the
 * continuation later, as suspendCoroutineUninterceptedOrReturn requires; the continuation cast is
 * unchecked.
 */
class GitHostServiceClientStub(
  public val invocationHandler: (String, Array<Any?>, Continuation<Any?>) -> Any?,
) : GitHostService {
  override suspend fun authors(repo: ProtocolPath): Flow<VcsAuthor> =
    suspendCoroutineUninterceptedOrReturn { cont ->
      invocationHandler("authors", arrayOf<Any?>(repo), cont as Continuation<Any?>)
    }

  /**
   * A null filter is still sent as its own array element, so argument positions stay fixed.
   */
  override suspend fun branches(repo: ProtocolPath, filter: VcsBranchType?): Flow<List<VcsBranch>> =
    suspendCoroutineUninterceptedOrReturn { cont ->
      invocationHandler("branches", arrayOf<Any?>(repo, filter), cont as Continuation<Any?>)
    }

  override suspend fun discoverRepositories(path: ProtocolPath): Flow<List<DiscoveryResult>> =
    suspendCoroutineUninterceptedOrReturn { cont ->
      invocationHandler("discoverRepositories", arrayOf<Any?>(path), cont as Continuation<Any?>)
    }

  override suspend fun discoverRepositoryUp(path: ProtocolPath): Flow<Repository> =
    suspendCoroutineUninterceptedOrReturn { cont ->
      invocationHandler("discoverRepositoryUp", arrayOf<Any?>(path), cont as Continuation<Any?>)
    }

  override suspend fun queryStatus(projectRootId: ProjectRootId): Flow<StatusApiMessage> =
    suspendCoroutineUninterceptedOrReturn { cont ->
      invocationHandler("queryStatus", arrayOf<Any?>(projectRootId), cont as Continuation<Any?>)
    }

  override suspend fun updateIndexEvents(path: ProtocolPath): Flow<Unit> =
    suspendCoroutineUninterceptedOrReturn { cont ->
      invocationHandler("updateIndexEvents", arrayOf<Any?>(path), cont as Continuation<Any?>)
    }
}
