/*
 * Turns failed git output into a thrown exception, choosing the retriable or non-retriable kind by
 * how the output begins.
 */
package fleet.git.common

fun throwGitCommandException(command: String, output: String) {
  throw makeGitCommandException(command, output)
}

private fun makeGitCommandException(command: String, output: String): GitCommandException {
  if (output.startsWith("fatal: detected dubious ownership")) {
    return GitRetriableCommandException(command, output)
  }
  else {
    return GitNonRetriableCommandException(command, output)
  }
}
