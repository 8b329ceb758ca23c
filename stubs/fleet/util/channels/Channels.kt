// Stand-in for the IDE platform's API, a host program no registry serves.
package fleet.util.channels

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * The two ends of a new rendezvous channel.
 */
fun <T> channels(): Pair<SendChannel<T>, ReceiveChannel<T>> = Channel<T>().let { it to it }

/**
 * Runs block, then closes this channel however block ends.
 */
inline fun <E, R> SendChannel<E>.use(block: (SendChannel<E>) -> R): R =
  try {
    block(this)
  }
  finally {
    close()
  }
