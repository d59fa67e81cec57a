// Stand-in for the host database's schema command plans, their result and the mapping between Cypher types and
// the property type sets of type constraints.
package org.neo4j.cypher.internal.procs

import org.neo4j.cypher.internal.notification.InternalNotification
import org.neo4j.cypher.internal.runtime.QueryContext
import org.neo4j.cypher.internal.util.InputPosition
import org.neo4j.cypher.internal.util.symbols.ClosedDynamicUnionType
import org.neo4j.cypher.internal.util.symbols.CypherType
import org.neo4j.cypher.internal.util.symbols.FloatType
import org.neo4j.cypher.internal.util.symbols.IntegerType
import org.neo4j.cypher.internal.util.symbols.ScalarType
import org.neo4j.cypher.internal.util.symbols.StringType
import org.neo4j.internal.schema.constraints.PropertyTypeSet
import org.neo4j.values.virtual.MapValue

/** A named plan whose action the host runs on its QueryContext with the query's parameters. */
final case class SchemaExecutionPlan(name: String, action: (QueryContext, MapValue) => SuccessResult)

final case class SuccessResult(notifications: Set[InternalNotification] = Set.empty)

object PropertyTypeMapper {

  private val scalarTypes: Map[String, CypherType] =
    Seq(StringType(true)(_), IntegerType(true)(_), FloatType(true)(_))
      .map(_(InputPosition.NONE))
      .map(t => t.description -> t)
      .toMap

  def asPropertyTypeSet(cypherType: CypherType): PropertyTypeSet = cypherType match {
    case union: ClosedDynamicUnionType => PropertyTypeSet(union.innerTypes.flatMap(asPropertyTypeSet(_).types))
    case scalar: ScalarType            => PropertyTypeSet(Set(scalar.name))
    case other                         => PropertyTypeSet(Set(other.withIsNullable(true).description))
  }

  /** The nullable type that the set stands for. */
  def asCypherType(propertyTypes: PropertyTypeSet): CypherType = propertyTypes.types.toSeq.map(scalarTypes) match {
    case Seq(single) => single
    case several     => ClosedDynamicUnionType(several.toSet)(InputPosition.NONE)
  }
}
