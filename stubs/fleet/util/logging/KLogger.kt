// Stand-in for the IDE platform's API, a host program no registry serves: logs through
// java.util.logging.
package fleet.util.logging

import java.util.function.Supplier
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

class KLogger(private val logger: Logger) {
  val isTraceEnabled: Boolean get() = logger.isLoggable(Level.FINEST)

  fun trace(message: String) = logger.finest(message)

  fun warn(message: () -> String) = logger.warning(Supplier(message))

  fun error(message: () -> String) = logger.severe(Supplier(message))
}

object KLoggers {
  fun logger(owner: KClass<*>): KLogger = KLogger(Logger.getLogger(owner.java.name))
}
