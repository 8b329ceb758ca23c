// Stand-in for the IDE platform's API, a host program no registry serves.
package fleet.util.async

import kotlinx.coroutines.Job

/**
 * Runs block, then cancels this job however block ends.
 */
inline fun <T> Job.use(block: (Job) -> T): T =
  try {
    block(this)
  }
  finally {
    cancel()
  }
