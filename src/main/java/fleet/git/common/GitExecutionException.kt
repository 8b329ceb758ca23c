/*
 * IOException holding an optional IOError, converted by ioException when present.
 */
package fleet.git.common

import fleet.api.IOError
import fleet.api.ioException

import java.io.IOException

class GitExecutionException(val error: IOError? = null) : IOException(error?.let { ioException(it) })
