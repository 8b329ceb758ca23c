/*
 * Runs git on a fleet host and gathers its output. The withGit helpers find a Host from a file
 * address, a file service or a given host. They detect the git executable and pass a GitBinary to
 * the caller's block inside a durable scope. GitBinary.execute spawns git and turns its byte
 * channels into lines with Windows escapes stripped. collectOutput reads stdout and stderr at the
 * same time, then awaits the exit code. Failures become RpcResult errors, which the Host-level
 * helpers log and replace with null.
 */
package fleet.git.common

import fleet.api.FileAddress
import fleet.api.IOError
import fleet.api.RpcResult
import fleet.api.SpawnedProcess
import fleet.api.lines
import fleet.api.stripWindowsEscapes
import fleet.common.FsService
import fleet.common.topology.Host
import fleet.common.topology.servingHostId
import fleet.kernel.waitForNotNull
import fleet.rpc.client.durable
import fleet.rpc.core.Blob
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.map

suspend fun collectOutput(command: String, stdout: Flow<String>, stderr: Flow<String>, call: SpawnedProcess, collector: (suspend (String) -> Unit)? = null): GitOutput {
  val outLines = mutableListOf<String>()
  val errLines = mutableListOf<String>()
  // coroutineScope returns only after both collectors finish, so both streams are fully drained
  // before the exit code is awaited; the optional collector may get stdout and stderr lines
  // interleaved.
  coroutineScope {
    launch {
      stdout.collect {
        outLines.add(it)
        collector?.invoke(it)
      }
    }
    launch {
      stderr.collect {
        errLines.add(it)
        collector?.invoke(it)
      }
    }
  }

  val status = call.exitCode.await()
  // Lines are rejoined with "\n", so a stream that produced no lines yields an empty string.
  return GitOutput(command, status, outLines.joinToString("\n"), errLines.joinToString("\n"))
}

suspend fun collectOutput(command: String, stdout: ReceiveChannel<Blob>, stderr: ReceiveChannel<Blob>, call: SpawnedProcess, collector: (suspend (String) -> Unit)? = null): GitOutput =
  collectOutput(command, stdout.toLinesFlowWithoutEscapes(), stderr.toLinesFlowWithoutEscapes(), call, collector)

suspend fun <T> withGit(location: FileAddress, actionName: String? = null, block: suspend (GitBinary) -> T): T? {
  // Suspends until a Host with the address's hostId can be looked up, then delegates to
  // Host.withGit.
  val host = waitForNotNull {
    Host.lookup(location.hostId)
  }
  return host.withGit(actionName, block)
}

suspend fun <T> Host.withGit(actionName: String? = null, block: suspend (GitBinary) -> T): T? =
  when (val result = withGit(this, block)) {
    is RpcResult.Success -> result.value
    is RpcResult.Failure -> {
      // The failure is logged with actionName and becomes null, so a caller cannot tell it apart
      // from a block that itself returned null.
      GitBinary.logger.error { "Failed to $actionName with git: ${result.error}" }
      null
    }
  }

suspend fun <T> FsService?.withGit(actionName: String? = null, block: suspend (GitBinary) -> T): T? {
  // A null service yields null without looking up any host.
  return if (this != null) {
    val host = waitForNotNull {
      Host.lookup(servingHostId)
    }
    host.withGit(actionName, block)
  }
  else {
    null
  }
}

suspend fun <T> withGit(host: Host, block: suspend (GitBinary) -> T): RpcResult<T, String> =
  durable {
    val binary = discoverGit(host)
    if (binary == null) {
      RpcResult.failure("git executable not found")
    }
    else {
      try {
        RpcResult.success(block(binary))
      }
      catch (e: GitExecutionException) {
        RpcResult.failure(e.text())
      }
      catch (e: GitRetriableCommandException) {
        RpcResult.failure(e.message)
      }
      catch (e: GitCommandException) {
        RpcResult.failure(e.message)
      }
    }
  }

// todo: cache git binary on some level
private suspend fun discoverGit(host: Host): GitBinary? =
  detectGitExecutable(host)
    ?.let { GitBinary(host, it) }
    ?: run {
      GitBinary.logger.warn { "Failed to detect git executable for git binary" }
      null
    }

/**
 * Maps the two known IOError kinds to fixed messages and falls back to the exception message, or
 * an empty string when that is null.
 */
private fun GitExecutionException.text(): String =
  when (error) {
    is IOError.FileNotFound -> "Git executable not found"
    is IOError.PermissionDenied -> "Not enough permissions to run git"
    else -> message ?: ""
  }

/**
 * consumeAsFlow allows the channel to be collected only once.
 */
private fun ReceiveChannel<Blob>.toLinesFlowWithoutEscapes() =
  consumeAsFlow().lines().map(::stripWindowsEscapes)

/**
 * Git at executable on host. A command that can't start throws GitExecutionException; one that
 * exits non-zero throws the GitCommandException of its stderr.
 */
class GitBinary(val host: Host, val executable: String) {
  /**
   * Runs git with args in directory and gives its whole output.
   */
  suspend fun execute(directory: String, vararg args: String): GitOutput {
    // Label carried into GitOutput and any command error; args "log", "-1" give "git log -1".
    val command = "git ${args.joinToString(" ")}"
    val process = when (val started = host.spawn(listOf(executable, *args), directory)) {
      is RpcResult.Success -> started.value
      is RpcResult.Failure -> throw GitExecutionException(started.error)
    }
    return collectOutput(command, process.stdout, process.stderr, process).also {
      // A non-zero status throws with the collected stderr, so execute returns normally only for
      // exit status 0.
      if (it.status != 0) throwGitCommandException(command, it.stderr)
    }
  }

  companion object {
    val logger: KLogger = KLoggers.logger(GitBinary::class)
  }
}
