/*
 * Tests the git runner against a real git on the test host. It covers running in a repository,
 * failure results and the null forms, a missing executable, output collection, and which failures
 * are retriable. Each test builds its repository in a fresh temporary directory.
 */
package fleet.git.common

import com.jetbrains.rhizomedb.Db
import fleet.api.FileAddress
import fleet.api.RpcResult
import fleet.common.FsService
import fleet.common.topology.Host
import fleet.util.UID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class GitBinaryTest {
  @TempDir
  lateinit var dir: File

  @Test
  fun `withGit runs git on the host of a location`() {
    // repository puts dir on branch main, so rev-parse --abbrev-ref HEAD prints main.
    val repo = repository(dir).path
    val branch = TestHost.run {
      withGit(FileAddress(TestHost.host.hostId, repo)) { it.execute(repo, "rev-parse", "--abbrev-ref", "HEAD").stdout }
    }
    assertEquals("main", branch)
    // A null FsService gives null.
    assertNull(TestHost.run { (null as FsService?).withGit { it.execute(repo, "status") } })
  }

  @Test
  fun `a failing command ends in a failure with its stderr, or null from the nullable form`() {
    val repo = repository(dir).path
    val result = TestHost.run { withGit(TestHost.host) { it.execute(repo, "checkout", "nope") } }
    val error = (result as RpcResult.Failure).error
    // The failure text is the command, then git's stderr. Checking out a branch that does not
    // exist fails with a pathspec error.
    assertTrue(error.startsWith("Failed to execute git checkout nope: error: pathspec 'nope'"), error)
    assertNull(TestHost.run { TestHost.host.withGit("check out") { it.execute(repo, "checkout", "nope") } })
  }

  @Test
  fun `a missing git or one that can't start ends in a failure`() {
    // This host's PATH holds only the empty temporary directory, so git cannot be found.
    val noGit = Db.add(Host(Db.newEid(), UID.random(), mapOf("PATH" to dir.path)))
    assertEquals(RpcResult.failure("git executable not found"), TestHost.run { withGit(noGit) { } })
    // Here the host finds git, and the failure comes from the inner GitBinary pointing at a file
    // that does not exist in dir.
    val result = TestHost.run { withGit(TestHost.host) { GitBinary(it.host, "${dir.path}/git").execute(dir.path, "status") } }
    assertEquals(RpcResult.failure("Git executable not found"), result)
  }

  @Test
  fun `collectOutput drains both streams, strips escapes and reads the exit code`() {
    // The script writes a CRLF line, an escape sequence inside out2 and a last stderr line without
    // a newline, then exits with 3.
    val script = "printf 'out1\\r\\n'; echo err1 >&2; printf 'o\\033[0Kut2\\n'; printf err2 >&2; exit 3"
    val process = (TestHost.host.spawn(listOf("sh", "-c", script), dir.path) as RpcResult.Success).value
    val seen = mutableListOf<String>()
    val output = TestHost.run { collectOutput("sh", process.stdout, process.stderr, process) { seen += it } }
    // The expected output has the carriage return and escape removed, each stream's lines joined
    // by a newline, and status 3.
    assertEquals(GitOutput("sh", 3, "out1\nout2", "err1\nerr2"), output)
    // The result is sorted because the callback sees lines from both streams in no fixed order.
    assertEquals(listOf("err1", "err2", "out1", "out2"), seen.sorted())
  }

  @Test
  fun `only dubious ownership is retriable`() {
    val dubious = assertThrows<GitRetriableCommandException> {
      throwGitCommandException("git status", "fatal: detected dubious ownership in repository at '/r'")
    }
    assertEquals("Failed to execute git status: fatal: detected dubious ownership in repository at '/r'", dubious.message)
    // Any fatal message other than dubious ownership gives the non-retriable type.
    assertThrows<GitNonRetriableCommandException> { throwGitCommandException("git status", "fatal: not a git repository") }
  }
}
