/*
 * Holds the attribute ids resolved by GitHostServiceGeneratedRegistrar and creates
 * GitHostServiceGeneratedImpl entities that use them.
 */
package fleet.git.common

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class GitHostServiceGeneratedSchema(val uidAttr: Long, val apiAttr: Long, val providerAttr: Long, val sourceOfTruthAttr: Long, val osAttr: Long, val servingHostAttr: Long) : EntityFactory {
 /**
  * Every entity receives this schema object, so all instances share one set of ids.
  */
 override fun create(eid: Int, initialized: Boolean): Entity = GitHostServiceGeneratedImpl(eid, initialized, entitySchema = this)
}
