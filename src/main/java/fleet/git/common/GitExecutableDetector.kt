package fleet.git.common

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object GitExecutableDetector {
  /**
   * This is a logger named after this object's class. The object holds nothing else.
   */
  val logger: KLogger = KLoggers.logger(GitExecutableDetector::class)
}
