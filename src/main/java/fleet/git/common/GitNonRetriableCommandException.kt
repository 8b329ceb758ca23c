package fleet.git.common

/**
 * A failed command that fails again when tried again.
 */
class GitNonRetriableCommandException(command: String, output: String) : GitCommandException(command, output)
