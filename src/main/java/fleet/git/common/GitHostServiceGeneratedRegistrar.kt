/*
 * Registers the GitHostService entity type with the schema builder and returns the factory that
 * creates its entities. It declares each supertype, then links every inherited attribute to the
 * matching GitHostService property, and finally resolves the same attribute ids again to build a
 * GitHostServiceGeneratedSchema.
 */
package fleet.git.common

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.common.topology.HostServiceEntity
import fleet.common.topology.ServiceEntity
import fleet.kernel.DurableEntity
import fleet.kernel.ResolvableApiEntity
import fleet.kernel.SharedEntity

object GitHostServiceGeneratedRegistrar : SchemaRegistrar {
 override fun SchemaBuilder.registerSchema(): EntityFactory {
  // Each supertype is declared before the links below, so that the inherited attributes can be
  // looked up by their property references.
  RTsuperclass(LegacyEntity::class)
  RTsuperclass(DurableEntity::class)
  RTsuperclass(SharedEntity::class)
  RTsuperclass(ResolvableApiEntity::class)
  RTsuperclass(ServiceEntity::class)
  RTsuperclass(HostServiceEntity::class)
  RTsuperclass(GitHostService::class)
  // These lookups are optional: when an attribute is not found, that property link is simply
  // skipped.
  RTfindAttribute(ServiceEntity<*>::api)?.let {
   RTaddPropertyToAttribute(it, GitHostService::api)
  }
  RTfindAttribute(HostServiceEntity<*>::os)?.let {
   RTaddPropertyToAttribute(it, GitHostService::os)
  }
  RTfindAttribute(ServiceEntity<*>::provider)?.let {
   RTaddPropertyToAttribute(it, GitHostService::provider)
  }
  RTfindAttribute(HostServiceEntity<*>::servingHost)?.let {
   RTaddPropertyToAttribute(it, GitHostService::servingHost)
  }
  RTfindAttribute(ServiceEntity<*>::sourceOfTruth)?.let {
   RTaddPropertyToAttribute(it, GitHostService::sourceOfTruth)
  }
  RTfindAttribute(DurableEntity::uid)?.let {
   RTaddPropertyToAttribute(it, GitHostService::uid)
  }
  // Unlike the links above, these lookups use !!, so a missing attribute makes registration fail
  // with a NullPointerException. The ids are converted to Long and passed in the order the schema
  // constructor expects: uid, api, provider, sourceOfTruth, os, servingHost.
  return GitHostServiceGeneratedSchema(RTfindAttribute(DurableEntity::uid)!!.toLong(), RTfindAttribute(ServiceEntity<*>::api)!!.toLong(), RTfindAttribute(ServiceEntity<*>::provider)!!.toLong(), RTfindAttribute(ServiceEntity<*>::sourceOfTruth)!!.toLong(), RTfindAttribute(HostServiceEntity<*>::os)!!.toLong(), RTfindAttribute(HostServiceEntity<*>::servingHost)!!.toLong())
 }
}
