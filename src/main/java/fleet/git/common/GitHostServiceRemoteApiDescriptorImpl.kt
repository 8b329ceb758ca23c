/*
 * Dispatches remote calls to a GitHostService by method name and describes each method's wire
 * signature. On the serving side, call casts the untyped argument array to each method's parameter
 * types and invokes the implementation. On the client side, clientStub wraps a proxy function in
 * GitHostServiceClientStub. getSignature gives the RPC layer the serializers for parameters and
 * results. The method names in call and getSignature must stay in step, because an unknown name
 * raises an IllegalStateException through error.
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
import fleet.rpc.ParameterDescriptor
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.RpcSignature

import kotlin.coroutines.Continuation

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

object GitHostServiceRemoteApiDescriptorImpl : RemoteApiDescriptor<GitHostService> {
 override val apiFqn: String get() = "fleet.git.common.GitHostService"
 /**
  * Arguments are positional, so args[0] is the first declared parameter. An argument of the wrong
  * type fails the cast with a ClassCastException.
  */
 override suspend fun call(impl: GitHostService, methodName: String, args: Array<Any?>): Any? {
  when (methodName) {
   "queryStatus" -> {
    return impl.queryStatus(args[0] as ProjectRootId)
   }
   "authors" -> {
    return impl.authors(args[0] as ProtocolPath)
   }
   "updateIndexEvents" -> {
    return impl.updateIndexEvents(args[0] as ProtocolPath)
   }
   "branches" -> {
    // The second argument is cast to a nullable type, so a null filter is passed through
    // unchanged.
    return impl.branches(args[0] as ProtocolPath, args[1] as VcsBranchType?)
   }
   "discoverRepositories" -> {
    return impl.discoverRepositories(args[0] as ProtocolPath)
   }
   "discoverRepositoryUp" -> {
    return impl.discoverRepositoryUp(args[0] as ProtocolPath)
   }
   else -> error("${apiFqn} does not have method $methodName")
  }
 }
 override fun clientStub(proxy: suspend (String, Array<Any?>) -> Any?): GitHostService {
  // The suspend proxy is cast to the form that takes an explicit Continuation, which matches how
  // Kotlin represents a suspend function type on the JVM.
  return GitHostServiceClientStub(proxy as (String, Array<Any?>, Continuation<Any?>) -> Any?)
 }
 /**
  * Every method here returns RemoteKind.Flow, so each result travels as a stream of items, even
  * when it is a single value such as a list or an optional Repository.
  */
 override fun getSignature(methodName: String): RpcSignature {
  when (methodName) {
   "queryStatus" -> {
    val params = arrayOf(
    ParameterDescriptor("projectRootId", RemoteKind.Data(ProjectRootId.serializer())))
    return RpcSignature(
    methodName = methodName,
    parameters = params,
    returnType = RemoteKind.Flow(RemoteKind.Data(StatusApiMessage.serializer()), false)
    )
   }
   "authors" -> {
    val params = arrayOf(
    ParameterDescriptor("repo", RemoteKind.Data(ProtocolPath.serializer())))
    return RpcSignature(
    methodName = methodName,
    parameters = params,
    returnType = RemoteKind.Flow(RemoteKind.Data(VcsAuthor.serializer()), false)
    )
   }
   "updateIndexEvents" -> {
    val params = arrayOf(
    ParameterDescriptor("path", RemoteKind.Data(ProtocolPath.serializer())))
    return RpcSignature(
    methodName = methodName,
    parameters = params,
    returnType = RemoteKind.Flow(RemoteKind.Data(Unit.serializer()), false)
    )
   }
   "branches" -> {
    // The filter parameter has a nullable serializer, which matches the nullable cast in call.
    val params = arrayOf(
    ParameterDescriptor("repo", RemoteKind.Data(ProtocolPath.serializer())),
    ParameterDescriptor("filter", RemoteKind.Data(VcsBranchType.serializer().nullable)))
    return RpcSignature(
    methodName = methodName,
    parameters = params,
    returnType = RemoteKind.Flow(RemoteKind.Data(ListSerializer(VcsBranch.serializer())), false)
    )
   }
   "discoverRepositories" -> {
    val params = arrayOf(
    ParameterDescriptor("path", RemoteKind.Data(ProtocolPath.serializer())))
    return RpcSignature(
    methodName = methodName,
    parameters = params,
    returnType = RemoteKind.Flow(RemoteKind.Data(ListSerializer(DiscoveryResult.serializer())), false)
    )
   }
   "discoverRepositoryUp" -> {
    val params = arrayOf(
    ParameterDescriptor("path", RemoteKind.Data(ProtocolPath.serializer())))
    // The Repository serializer is nullable, so the stream can carry null items.
    return RpcSignature(
    methodName = methodName,
    parameters = params,
    returnType = RemoteKind.Flow(RemoteKind.Data(Repository.serializer().nullable), false)
    )
   }
   else -> error("$apiFqn does not have method $methodName")
  }
 }
}
