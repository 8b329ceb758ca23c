/*
 * Answers GitHostApi queries by running git on the host through the private git helper and parsing
 * its text output. The exception is discovery, which walks the local file system on the IO
 * dispatcher and never runs git. Discovery treats a directory as a repository when repository
 * finds a .git entry in it. git turns a failed command into an empty string, so each git-backed
 * method returns an empty result rather than an error. updateIndexEvents creates its watch service
 * before it returns the flow, and the flow closes that service when collection ends.
 */
package fleet.git.common

import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.common.topology.Host
import fleet.git.protocol.DiscoveryResult
import fleet.git.protocol.GitHostApi
import fleet.git.protocol.Repository
import fleet.git.protocol.StatusApiMessage
import fleet.git.protocol.VcsAuthor
import fleet.git.protocol.VcsBranch
import fleet.git.protocol.VcsBranchType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY

/**
 * The GitHostApi that host serves: its answers come from git run on host, and discovery looks at
 * host's file system. A git command that fails is logged and gives no answer.
 */
class GitHostApiImpl(private val host: Host) : GitHostApi {
  /**
   * %an%x00%ae prints each commit's name and email separated by NUL, so names with spaces split
   * cleanly. distinct turns Bob's many commits into one VcsAuthor.
   */
  override suspend fun authors(repo: ProtocolPath): Flow<VcsAuthor> =
    git("list authors", repo.path, "log", "--all", "--format=%an%x00%ae").lines().filter { it.isNotEmpty() }.distinct().map {
      val (name, email) = it.split('\u0000')
      VcsAuthor(name, email)
    }.asFlow()

  override suspend fun branches(repo: ProtocolPath, filter: VcsBranchType?): Flow<List<VcsBranch>> {
    // A null filter asks for both types. A given type limits both the ref patterns and the prefix
    // matching below to that type.
    val types = filter?.let(::listOf) ?: VcsBranchType.entries
    val refs = git("list branches", repo.path, "for-each-ref", "--format=%(refname)", *types.map { it.refs() }.toTypedArray())
    // Drops refs ending in /HEAD, such as refs/remotes/origin/HEAD, and the single empty line that
    // an empty answer splits into.
    return flowOf(refs.lines().filter { it.isNotEmpty() && !it.endsWith("/HEAD") }.map { ref ->
      val type = types.first { ref.startsWith(it.refs()) }
      // The prefix keeps its trailing slash, so refs/remotes/origin/main becomes origin/main with
      // type REMOTE.
      VcsBranch(ref.removePrefix(type.refs()), type)
    })
  }

  /**
   * Each repository at or below path, NotFound when there is none, Failed when path is not a
   * readable directory.
   */
  override suspend fun discoverRepositories(path: ProtocolPath): Flow<List<DiscoveryResult>> = withContext(Dispatchers.IO) {
    val root = File(path.path)
    val found = if (root.isDirectory && root.canRead()) {
      // The walk goes top-down and never enters .git folders. Plain files also reach repository
      // but give null. The walk continues below a found worktree, so nested repositories are
      // reported too.
      root.walk().onEnter { it.name != ".git" }.mapNotNull(::repository)
        .map { DiscoveryResult(it.worktree, RepositoryDiscoveryStatus.Found) }.toList()
        .ifEmpty { listOf(DiscoveryResult(path, RepositoryDiscoveryStatus.NotFound)) }
    }
    else {
      listOf(DiscoveryResult(path, RepositoryDiscoveryStatus.Failed("${path.path} is not a readable directory")))
    }
    flowOf(found)
  }

  override suspend fun discoverRepositoryUp(path: ProtocolPath): Flow<Repository> = withContext(Dispatchers.IO) {
    // Checks the absolute path and then each parent up to the file-system root, nearest first. The
    // path need not exist: repo/sub/file misses twice and then finds repo.
    generateSequence(File(path.path).absoluteFile) { it.parentFile }.firstNotNullOfOrNull(::repository)?.let { flowOf(it) } ?: emptyFlow()
  }

  /**
   * With -z, each entry is XY, a space and the path, ended by NUL. For example, " M a.txt" gives
   * status " M" and path a.txt. --no-renames stops renamed entries from adding a second
   * NUL-separated path that this split would misread as an entry.
   */
  override suspend fun queryStatus(projectRootId: ProjectRootId): Flow<StatusApiMessage> =
    git("query status", projectRootId.directory, "status", "--porcelain", "-z", "--no-renames", "--untracked-files=all")
      .split('\u0000').filter { it.isNotEmpty() }.map { StatusApiMessage(it.substring(3), it.substring(0, 2)) }.asFlow()

  /**
   * Watches the repository's git directory from this call on, so that no change made after it is
   * missed.
   */
  override suspend fun updateIndexEvents(path: ProtocolPath): Flow<Unit> {
    val gitDir = git("watch the index", path.path, "rev-parse", "--absolute-git-dir")
    // A failed rev-parse gives an empty string, meaning there is no repository, and no watcher is
    // created.
    if (gitDir.isEmpty()) return emptyFlow()
    val watcher = FileSystems.getDefault().newWatchService()
    // Only direct entries of the git directory are watched. git replaces index by renaming
    // index.lock onto it, which shows up as a create, so ENTRY_CREATE is registered as well as
    // ENTRY_MODIFY.
    Path.of(gitDir).register(watcher, ENTRY_CREATE, ENTRY_MODIFY)
    return flow {
      // use closes the watcher when the collector stops or is cancelled, for example after
      // first().
      watcher.use {
        while (true) {
          // runInterruptible lets cancellation interrupt the blocking take.
          val key = runInterruptible(Dispatchers.IO) { watcher.take() }
          if (key.pollEvents().any { it.context().toString() == "index" }) emit(Unit)
          // Without reset the key is never queued again, and take would stop returning events for
          // this directory.
          key.reset()
        }
      }
    }
  }

  private suspend fun git(action: String, directory: String, vararg args: String): String =
    host.withGit(action) { it.execute(directory, *args).stdout }.orEmpty()

  /**
   * A .git file counts as well as a folder, because only existence is checked.
   */
  private fun repository(worktree: File): Repository? =
    File(worktree, ".git").takeIf { it.exists() }?.let { Repository(ProtocolPath(worktree.path), ProtocolPath(it.path)) }

  private fun VcsBranchType.refs(): String =
    when (this) {
      VcsBranchType.LOCAL -> "refs/heads/"
      VcsBranchType.REMOTE -> "refs/remotes/"
    }
}
