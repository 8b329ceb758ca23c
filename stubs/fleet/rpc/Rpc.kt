// Stand-in for the IDE platform's API, a host program no registry serves: the RPC members the
// project calls.
package fleet.rpc

import kotlinx.serialization.KSerializer

annotation class Rpc

/**
 * Calls an API by method name on an implementation, or makes a client stub that hands every call
 * to a proxy.
 */
interface RemoteApiDescriptor<A : Any> {
  val apiFqn: String

  suspend fun call(impl: A, methodName: String, args: Array<Any?>): Any?

  fun clientStub(proxy: suspend (String, Array<Any?>) -> Any?): A

  fun getSignature(methodName: String): RpcSignature
}

class RpcSignature(val methodName: String, val parameters: Array<ParameterDescriptor>, val returnType: RemoteKind)

class ParameterDescriptor(val name: String, val kind: RemoteKind)

sealed interface RemoteKind {
  class Data(val serializer: KSerializer<*>) : RemoteKind
  class Flow(val element: RemoteKind, val nullable: Boolean) : RemoteKind
}
