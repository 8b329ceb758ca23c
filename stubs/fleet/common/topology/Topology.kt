// Stand-in for the IDE platform's API, a host program no registry serves: the topology members
// the project calls. Its one kind of host is this machine.
package fleet.common.topology

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.LegacyEntity
import fleet.api.IOError
import fleet.api.Os
import fleet.api.RpcResult
import fleet.api.SpawnedProcess
import fleet.common.FsService
import fleet.kernel.DurableEntity
import fleet.kernel.ResolvableApiEntity
import fleet.kernel.SharedEntity
import fleet.kernel.stored
import fleet.rpc.core.Blob
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.runInterruptible
import java.io.File
import java.io.IOException
import java.io.InputStream

interface HostEntity : Entity

interface ServiceProviderEntity : Entity

interface ServiceEntity<Api> : LegacyEntity, DurableEntity, SharedEntity, ResolvableApiEntity {
  val api: String get() = stored("api")
  val provider: ServiceProviderEntity get() = stored("provider")
  val sourceOfTruth: ServiceEntity<*>? get() = stored("sourceOfTruth")
}

interface HostServiceEntity<Api> : ServiceEntity<Api> {
  val os: Os get() = stored("os")
  val servingHost: HostEntity get() = stored("servingHost")
}

/**
 * A host that runs processes on this machine with its own environment.
 */
class Host(override val eid: Int, val hostId: UID, val environment: Map<String, String> = System.getenv()) :
  HostEntity, ServiceProviderEntity {
  /**
   * Starts command in directory with stdin closed; a start that fails gives its IOError.
   */
  fun spawn(command: List<String>, directory: String): RpcResult<SpawnedProcess, IOError> {
    if (!File(directory).isDirectory) return RpcResult.Failure(IOError.Other("$directory is not a directory"))
    val process = try {
      ProcessBuilder(command).directory(File(directory)).apply {
        environment().clear()
        environment().putAll(this@Host.environment)
      }.start()
    }
    catch (e: IOException) {
      val message = e.message.orEmpty()
      return RpcResult.Failure(when {
        "error=2," in message -> IOError.FileNotFound(message)
        "error=13," in message -> IOError.PermissionDenied(message)
        else -> IOError.Other(message)
      })
    }
    process.outputStream.close()
    return RpcResult.Success(SpawnedProcess(blobs(process.inputStream), blobs(process.errorStream),
                                            io.async { runInterruptible { process.waitFor() } }))
  }

  companion object {
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun blobs(input: InputStream) = io.produce {
      input.use {
        val buffer = ByteArray(8192)
        while (true) {
          val read = it.read(buffer).takeIf { n -> n >= 0 } ?: break
          send(Blob(buffer.copyOf(read)))
        }
      }
    }

    fun lookup(hostId: UID): Host? = Db.all().filterIsInstance<Host>().firstOrNull { it.hostId == hostId }
  }
}

val FsService.servingHostId: UID get() = servingHost.hostId
