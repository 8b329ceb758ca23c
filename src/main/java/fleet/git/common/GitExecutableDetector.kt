/*
 * Looks for a runnable git in a host's PATH directories, logging a warning through the shared
 * logger when none is found.
 */
package fleet.git.common

import fleet.common.topology.Host
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal object GitExecutableDetector {
  val logger: KLogger = KLoggers.logger(GitExecutableDetector::class)
}

/**
 * The git executable on the host's PATH, or null when there is none.
 */
internal suspend fun detectGitExecutable(host: Host): String? = withContext(Dispatchers.IO) {
  val path = host.environment["PATH"].orEmpty()
  // Entries are tried in PATH order and the first regular executable file named git wins; empty
  // entries are dropped, so a missing PATH gives null.
  val git = path.split(File.pathSeparator).filter { it.isNotEmpty() }.map { File(it, "git") }.firstOrNull { it.isFile && it.canExecute() }
  if (git == null) {
    GitExecutableDetector.logger.warn { "No git executable on PATH '$path' of host ${host.hostId}" }
  }
  git?.path
}
