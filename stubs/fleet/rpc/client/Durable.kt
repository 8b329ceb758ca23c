// Stand-in for the IDE platform's API, a host program no registry serves.
package fleet.rpc.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * Runs body as one call: here no connection can drop and ask for a retry.
 */
suspend fun <T> durable(body: suspend CoroutineScope.() -> T): T = coroutineScope(body)
