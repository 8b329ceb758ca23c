package fleet.git.common

import com.jetbrains.rhizomedb.Db
import fleet.common.topology.Host
import fleet.kernel.Kernel
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import java.io.File

/**
 * This machine's host with git started on it, as the example starts it; the start runs once per
 * process, so the tests share it.
 */
object TestHost {
  val kernel = Kernel()
  val host: Host = Db.add(Host(Db.newEid(), UID.random()))
  val service: GitHostService = startGit(kernel, host)

  fun <T> run(block: suspend CoroutineScope.() -> T): T = runBlocking(kernel, block)
}

fun git(dir: File, vararg args: String) {
  check(ProcessBuilder("git", *args).directory(dir).inheritIO().start().waitFor() == 0) { "git ${args.toList()} failed" }
}

/**
 * Makes dir a repository on main with commits by two authors, a branch feature, a remote-tracking
 * origin/main and a changed a.txt.
 */
fun repository(dir: File): File {
  git(dir, "init", "-q", "-b", "main")
  git(dir, "-c", "user.name=Alice", "-c", "user.email=alice@example.com", "commit", "-q", "--allow-empty", "-m", "one")
  File(dir, "a.txt").writeText("a\n")
  git(dir, "add", "a.txt")
  git(dir, "-c", "user.name=Bob", "-c", "user.email=bob@example.com", "commit", "-q", "-m", "two")
  git(dir, "branch", "feature")
  git(dir, "update-ref", "refs/remotes/origin/main", "HEAD")
  File(dir, "a.txt").appendText("b\n")
  return dir
}
