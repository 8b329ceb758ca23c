package fleet.git.common

/**
 * What a git command printed, each stream's lines joined by "\n", and the status it exited with.
 */
data class GitOutput(val command: String, val status: Int, val stdout: String, val stderr: String)
