// The example, in place of the IDE platform's host program: starts git on this machine's host and
// prints what the git host service says of the repository given as the argument.
package fleet.example

import com.jetbrains.rhizomedb.Db
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.common.topology.Host
import fleet.git.common.startGit
import fleet.git.common.withLock
import fleet.kernel.Kernel
import fleet.util.UID
import kotlinx.coroutines.runBlocking
import java.io.File

fun main(args: Array<String>) {
  val kernel = Kernel()
  runBlocking(kernel) {
    val git = startGit(kernel, Db.add(Host(Db.newEid(), UID.random())))
    val repo = ProtocolPath(File(args.first()).absolutePath)
    withLock(repo.path) {
      git.authors(repo).collect { println("author: ${it.name} <${it.email}>") }
    }
    git.branches(repo, null).collect { branches -> branches.forEach { println("branch: ${it.name} (${it.type})") } }
    git.queryStatus(ProjectRootId(repo.path)).collect { println("status: ${it.status} ${it.path}") }
    git.discoverRepositories(repo).collect { found -> found.forEach { println("repository: ${it.path.path} ${it.status}") } }
  }
}
