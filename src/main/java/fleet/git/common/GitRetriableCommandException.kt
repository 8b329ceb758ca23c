package fleet.git.common

/**
 * A failed command that may succeed when tried again, once git trusts the repository's owner.
 */
class GitRetriableCommandException(command: String, output: String) : GitCommandException(command, output)
