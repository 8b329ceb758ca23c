/*
 * Makes GitHostApi callable by name over RPC by handing each call, stub and signature lookup to
 * GitHostService's descriptor.
 */
package fleet.git.protocol

import fleet.git.common.GitHostService
import fleet.git.common.GitHostServiceRemoteApiDescriptorImpl
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RpcSignature

/**
 * GitHostApi's calls and signatures are GitHostService's, so this reuses its dispatch, stub and
 * signatures.
 */
object GitHostApiRemoteApiDescriptorImpl : RemoteApiDescriptor<GitHostApi> {
  override val apiFqn: String get() = "fleet.git.protocol.GitHostApi"

  /**
   * Wraps impl in an object that is also a GitHostService so that the service's dispatch accepts
   * it. A method name that dispatch does not know fails there.
   */
  override suspend fun call(impl: GitHostApi, methodName: String, args: Array<Any?>): Any? =
    GitHostServiceRemoteApiDescriptorImpl.call(object : GitHostService, GitHostApi by impl {}, methodName, args)

  override fun clientStub(proxy: suspend (String, Array<Any?>) -> Any?): GitHostApi =
    GitHostServiceRemoteApiDescriptorImpl.clientStub(proxy)

  override fun getSignature(methodName: String): RpcSignature = GitHostServiceRemoteApiDescriptorImpl.getSignature(methodName)
}
