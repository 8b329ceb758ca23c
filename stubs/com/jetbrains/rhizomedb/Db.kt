// Stand-in for the IDE platform's API, a host program no registry serves: one in-memory entity
// database in this process, with the members the project calls.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.reflect.KClass

annotation class Ident(val value: String)

annotation class Version(val value: String)

enum class Indexing { UNIQUE }

interface Entity {
  val eid: Int get() = throw UnsupportedOperationException("a remote proxy is not a stored entity")
}

interface LegacyEntity : Entity

/**
 * An attribute of entities of type E whose values, or the elements of their sets, are of type V.
 */
open class Attribute<E : Entity, V>(val id: Long)

/**
 * Entities by eid and their attribute values; every change bumps [changes].
 */
object Db {
  private val attributes = HashMap<String, Long>()
  private val unique = HashSet<Long>()
  private val types = HashSet<Any>()
  private val entities = LinkedHashMap<Int, Entity>()
  private val values = HashMap<Pair<Int, Long>, Any?>()
  private var lastEid = 0
  val changes = MutableStateFlow(0L)

  /**
   * The same id for the same name; a unique attribute holds each value on one entity at most.
   */
  @Synchronized
  fun attribute(name: String, isUnique: Boolean = false): Long =
    attributes.getOrPut(name) { attributes.size + 1L }.also { if (isUnique) unique += it }

  @Synchronized
  fun newEid(): Int = ++lastEid

  @Synchronized
  fun <E : Entity> add(entity: E): E = entity.also { entities[it.eid] = it; changes.value++ }

  @Synchronized
  fun all(): List<Entity> = entities.values.toList()

  @Synchronized
  fun get(eid: Int, attribute: Long): Any? = values[eid to attribute]

  @Synchronized
  fun set(eid: Int, attribute: Long, value: Any?) {
    check(attribute !in unique || values.none { (key, v) -> key.second == attribute && v == value && key.first != eid })
    values[eid to attribute] = value
    changes.value++
  }

  /**
   * Only a registered type creates entities.
   */
  @Synchronized
  fun register(type: Any) {
    types += type
  }

  @Synchronized
  fun isRegistered(type: Any): Boolean = type in types

  fun register(registrar: SchemaRegistrar): EntityFactory = with(registrar) { SchemaBuilder().registerSchema() }
}

/**
 * Every entity whose attribute holds value, or a set with value in it.
 */
fun <E : Entity, V> entities(attribute: Attribute<E, V>, value: V): Set<E> =
  Db.all().filter { Db.get(it.eid, attribute.id).let { v -> v == value || v is Set<*> && value in v } }.toSet() as Set<E>

fun <E : Entity, V> entity(attribute: Attribute<E, V>, value: V): E? = entities(attribute, value).singleOrNull()

/**
 * The one entity of this type, or null when there is none or more than one.
 */
fun <E : Any> singletonOrNull(type: KClass<E>): E? = Db.all().filterIsInstance(type.java).singleOrNull()
