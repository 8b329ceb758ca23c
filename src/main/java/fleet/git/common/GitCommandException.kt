/*
 * Exception base whose message joins the failed command and its stderr.
 */
package fleet.git.common

open class GitCommandException(command: String, stderr: String) : Exception("Failed to execute $command: $stderr")
