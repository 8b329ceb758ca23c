/*
 * Checks GitHostService end to end through the shared TestHost. It runs every query on a
 * repository built by the repository helper and checks discovery where there is no repository or
 * no directory. It also checks dispatch by method name through the remote API descriptor. answer
 * collects a call's whole flow into a list, so a call that emits one list shows up as a list
 * holding one list.
 */
package fleet.git.common

import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.git.protocol.DiscoveryResult
import fleet.git.protocol.Repository
import fleet.git.protocol.StatusApiMessage
import fleet.git.protocol.VcsAuthor
import fleet.git.protocol.VcsBranch
import fleet.git.protocol.VcsBranchType.LOCAL
import fleet.git.protocol.VcsBranchType.REMOTE
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class GitHostServiceTest {
  @TempDir
  lateinit var dir: File

  private val service = TestHost.service

  private fun <T> answer(call: suspend GitHostService.() -> Flow<T>): List<T> = TestHost.run { service.call().toList() }

  @Test
  fun `the service entity answers from the repository`() {
    // The repository sits in dir/repo, so discovery from dir has a level to walk down.
    val repo = ProtocolPath(repository(File(dir, "repo").apply { mkdir() }).path)
    val alice = VcsAuthor("Alice", "alice@example.com")
    // Compared as a set, so the order in which the authors come does not matter.
    assertEquals(setOf(alice, VcsAuthor("Bob", "bob@example.com")), answer { authors(repo) }.toSet())
    val local = listOf(VcsBranch("feature", LOCAL), VcsBranch("main", LOCAL))
    // for-each-ref sorts by ref name, so the refs/heads entries come before the refs/remotes one.
    assertEquals(listOf(local + VcsBranch("origin/main", REMOTE)), answer { branches(repo, null) })
    assertEquals(listOf(local), answer { branches(repo, LOCAL) })
    assertEquals(listOf(listOf(VcsBranch("origin/main", REMOTE))), answer { branches(repo, REMOTE) })
    // Only a.txt shows, because it changed in the worktree after its commit. The status is " M",
    // with a space for the unchanged index.
    assertEquals(listOf(StatusApiMessage("a.txt", " M")), answer { queryStatus(ProjectRootId(repo.path)) })
    val found = listOf(DiscoveryResult(repo, RepositoryDiscoveryStatus.Found))
    assertEquals(listOf(found), answer { discoverRepositories(ProtocolPath(dir.path)) })
    val up = Repository(repo, ProtocolPath("${repo.path}/.git"))
    // sub/file does not exist, and the upward search still reaches repo.
    assertEquals(listOf(up), answer { discoverRepositoryUp(ProtocolPath("${repo.path}/sub/file")) })
    TestHost.run {
      val events = service.updateIndexEvents(repo)
      // updateIndexEvents was called before git add, so the index write is seen. The 10-second
      // timeout keeps a missing event from hanging the test.
      val event = async { withTimeout(10_000) { events.first() } }
      git(File(repo.path), "add", "a.txt")
      assertEquals(Unit, event.await())
    }
    // startGit sets both api and servingHost.
    assertEquals("fleet.git.protocol.GitHostApi", service.api)
    assertEquals(TestHost.host, service.servingHost)
  }

  @Test
  fun `discovery tells where there is no repository or no directory`() {
    val empty = ProtocolPath(dir.path)
    // An empty directory gives one NotFound result for the searched path. The upward search is
    // expected to find nothing above dir either.
    assertEquals(listOf(listOf(DiscoveryResult(empty, RepositoryDiscoveryStatus.NotFound))), answer { discoverRepositories(empty) })
    assertEquals(emptyList<Repository>(), answer { discoverRepositoryUp(empty) })
    val missing = ProtocolPath("${dir.path}/missing")
    val failed = RepositoryDiscoveryStatus.Failed("${missing.path} is not a readable directory")
    // A missing directory is not walked, and the Failed message names its path.
    assertEquals(listOf(listOf(DiscoveryResult(missing, failed))), answer { discoverRepositories(missing) })
  }

  @Test
  fun `the remote API descriptor dispatches calls by name`() {
    val repo = ProtocolPath(repository(dir).path)
    // Dispatches authors by name and returns its flow. The helper repository has two authors.
    val authors = TestHost.run { GitHostServiceRemoteApiDescriptorImpl.call(service, "authors", arrayOf(repo)) as Flow<*> }
    assertEquals(2, TestHost.run { authors.toList() }.size)
    val error = assertThrows<IllegalStateException> {
      TestHost.run { GitHostServiceRemoteApiDescriptorImpl.call(service, "push", arrayOf(repo)) }
    }
    // An unknown name throws IllegalStateException naming the interface and the method.
    assertEquals("fleet.git.common.GitHostService does not have method push", error.message)
  }
}
