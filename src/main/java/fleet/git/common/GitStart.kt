package fleet.git.common

import com.jetbrains.rhizomedb.Db
import fleet.api.Os
import fleet.common.topology.Host
import fleet.git.protocol.GitHostApiRemoteApiDescriptorImpl
import fleet.kernel.Kernel
import fleet.util.UID

/**
 * Starts git on host, once per process: registers the schemas, creates the host's GitHostService
 * entity and serves GitHostApiImpl for it in kernel, and creates the GitLockService entity.
 */
fun startGit(kernel: Kernel, host: Host): GitHostService {
  Db.register(SharedRepositoryEntity)
  val service = Db.register(GitHostServiceGeneratedRegistrar).create(Db.newEid(), true) as GitHostServiceGeneratedImpl
  service.uid = UID.random()
  service.api = GitHostApiRemoteApiDescriptorImpl.apiFqn
  service.provider = host
  service.sourceOfTruth = null
  service.os = Os.current
  service.servingHost = host
  kernel.serve(Db.add(service), GitHostApiImpl(host))
  Db.add(GitLockServiceImpl(Db.newEid()))
  return service
}
