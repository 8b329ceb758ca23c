// Stand-in for the IDE platform's API, a host program no registry serves: the database internals
// that generated code calls.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

abstract class BaseEntity(override val eid: Int, val type: KClass<*>, val initialized: Boolean) : Entity

fun RTget(entity: Entity, attribute: Long): Any? = Db.get(entity.eid, attribute)

fun RTset(entity: Entity, attribute: Long, value: Any?) = Db.set(entity.eid, attribute, value)

interface EntityFactory {
  fun create(eid: Int, initialized: Boolean): Entity
}

class SchemaBuilder {
  val supertypes = mutableListOf<KClass<*>>()
}

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

fun SchemaBuilder.RTsuperclass(type: KClass<*>) {
  supertypes += type
}

/**
 * Attributes are found by their property's name.
 */
fun SchemaBuilder.RTfindAttribute(property: KProperty<*>): Long? = Db.attribute(property.name)

fun SchemaBuilder.RTaddPropertyToAttribute(attribute: Long, property: KProperty<*>) =
  check(Db.attribute(property.name) == attribute) { "${property.name} reads another attribute" }
