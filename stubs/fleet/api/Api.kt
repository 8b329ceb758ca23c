// Stand-in for the IDE platform's API, a host program no registry serves: the core members the
// project calls.
package fleet.api

import fleet.rpc.core.Blob
import fleet.util.UID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable
import java.io.ByteArrayOutputStream
import java.io.IOException

@Serializable
data class FileAddress(val hostId: UID, val path: String)

@Serializable
data class ProtocolPath(val path: String)

@Serializable
data class ProjectRootId(val directory: String)

enum class Os {
  Linux, MacOs, Windows;

  companion object {
    val current: Os = System.getProperty("os.name").let {
      if (it.startsWith("Windows")) Windows else if (it.startsWith("Mac")) MacOs else Linux
    }
  }
}

sealed class IOError(val message: String) {
  class FileNotFound(message: String) : IOError(message)
  class PermissionDenied(message: String) : IOError(message)
  class Other(message: String) : IOError(message)
}

fun ioException(error: IOError): IOException = IOException(error.message)

sealed class RpcResult<out T, out E> {
  data class Success<out T>(val value: T) : RpcResult<T, Nothing>()
  data class Failure<out E>(val error: E) : RpcResult<Nothing, E>()

  companion object {
    fun <T> success(value: T): RpcResult<T, Nothing> = Success(value)
    fun failure(error: String?): RpcResult<Nothing, String> = Failure(error ?: "unknown error")
  }
}

class SpawnedProcess(val stdout: ReceiveChannel<Blob>, val stderr: ReceiveChannel<Blob>, val exitCode: Deferred<Int>)

/**
 * UTF-8 lines split at "\n"; a last line without one comes too.
 */
fun Flow<Blob>.lines(): Flow<String> = flow {
  val line = ByteArrayOutputStream()
  collect { blob ->
    for (byte in blob.bytes) {
      if (byte == '\n'.code.toByte()) {
        emit(line.toString(Charsets.UTF_8))
        line.reset()
      }
      else line.write(byte.toInt())
    }
  }
  if (line.size() > 0) emit(line.toString(Charsets.UTF_8))
}

/**
 * The line without carriage returns and the terminal escape sequences of Windows consoles.
 */
fun stripWindowsEscapes(line: String): String = line.replace(Regex("\u001B\\[[0-9;?]*[A-Za-z]|\r"), "")
