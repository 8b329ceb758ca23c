// Stand-in for the IDE platform's API, a host program no registry serves: the kernel members the
// project calls.
package fleet.kernel

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.rpc.RemoteApiDescriptor
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.serialization.KSerializer
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/**
 * The kernel, carried in the coroutine context: it keeps the implementation served for each entity.
 */
class Kernel : AbstractCoroutineContextElement(Kernel) {
  companion object Key : CoroutineContext.Key<Kernel>

  private val served = ConcurrentHashMap<Int, Any>()

  fun serve(entity: Entity, implementation: Any) {
    served[entity.eid] = implementation
  }

  fun served(entity: Entity): Any = served[entity.eid] ?: error("nothing is served for entity ${entity.eid}")
}

fun getKernel(context: CoroutineContext): Kernel = context[Kernel] ?: error("no kernel in this coroutine context")

/**
 * Suspends until block gives a value, trying again on each change of the database.
 */
suspend fun <T : Any> waitForNotNull(block: () -> T?): T {
  var value: T? = null
  Db.changes.first { value = block(); value != null }
  return value!!
}

suspend fun <T> withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): T {
  check(Db.all().containsAll(entities.asList())) { "an entity is not stored" }
  return coroutineScope(body)
}

internal fun <T> Entity.stored(name: String): T = RTget(this, Db.attribute(name)) as T

interface DurableEntity : Entity {
  val uid: UID get() = stored("uid")
}

interface SharedEntity : Entity

interface ResolvableApiEntity : Entity {
  /**
   * The API served for this entity, reached through the descriptor's client stub and call.
   */
  fun <A : Any> resolve(kernel: Kernel, descriptor: RemoteApiDescriptor<A>): A {
    val implementation = kernel.served(this) as A
    return descriptor.clientStub { method, args -> descriptor.call(implementation, method, args) }
  }
}

abstract class DurableEntityType<E : Entity>(private val type: KClass<E>, val version: Int, private val ctor: (Int) -> E) {
  private val required = mutableListOf<Attribute<E, *>>()

  inner class Required<V>(id: Long) : Attribute<E, V>(id) {
    operator fun getValue(entity: E, property: KProperty<*>): V = RTget(entity, id) as V
  }

  inner class ManyRef<V>(id: Long) : Attribute<E, V>(id) {
    operator fun getValue(entity: E, property: KProperty<*>): Set<V> = RTget(entity, id) as Set<V>? ?: emptySet()
  }

  fun <V> requiredValue(name: String, serializer: KSerializer<V>, indexing: Indexing? = null): Required<V> =
    Required<V>(Db.attribute("${type.java.name}.$name", indexing == Indexing.UNIQUE)).also { required += it }

  fun <V : Entity> manyRef(name: String): ManyRef<V> = ManyRef(Db.attribute("${type.java.name}.$name"))

  /**
   * Stores a new entity with these values, all required ones among them, once the type is registered.
   */
  fun create(vararg values: Pair<Attribute<E, *>, Any?>): E {
    check(Db.isRegistered(this) && required.all { attribute -> values.any { it.first === attribute } })
    return Db.add(ctor(Db.newEid()).also { entity -> values.forEach { RTset(entity, it.first.id, it.second) } })
  }
}
