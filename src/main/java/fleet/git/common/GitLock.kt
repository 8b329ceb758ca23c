package fleet.git.common

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object GitLock {
  /**
   * Logger keyed to the GitLock class; the object holds nothing else.
   */
  val logger: KLogger = KLoggers.logger(GitLock::class)
}
