// Stand-in for the host database's runtime context, language versions and schema command type check.
package org.neo4j.cypher.internal

import org.neo4j.cypher.internal.procs.PropertyTypeMapper
import org.neo4j.cypher.internal.util.symbols.CypherType
import org.neo4j.internal.schema.constraints.PropertyTypeSet

/** What the host hands a plan when it is built; the schema layer takes it and needs nothing of it. */
trait RuntimeContext

sealed trait CypherVersion

object CypherVersion {
  case object Cypher25 extends CypherVersion
}

object SchemaCommandRuntime {

  /** The wanted type, nullability aside, stands for exactly the existing type set. */
  def checkTypes(wanted: CypherType, existing: PropertyTypeSet): Boolean =
    PropertyTypeMapper.asPropertyTypeSet(wanted) == existing
}
