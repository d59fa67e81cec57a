// Stand-in for the host database's Cypher types: ANY, the few scalar property types used here, and a closed
// union of them. The position is in a second parameter list, so equality ignores it.
package org.neo4j.cypher.internal.util.symbols

import org.neo4j.cypher.internal.util.InputPosition

sealed trait CypherType {
  def isNullable: Boolean
  def withIsNullable(isNullable: Boolean): CypherType
  def position: InputPosition

  /** The type as a query writes it, e.g. `STRING NOT NULL`. */
  def description: String
  protected def notNull: String = if (isNullable) "" else " NOT NULL"
}

final case class AnyType(isNullable: Boolean)(val position: InputPosition) extends CypherType {
  def withIsNullable(isNullable: Boolean): AnyType = copy(isNullable)(position)
  def description: String = "ANY" + notNull
}

sealed abstract class ScalarType(val name: String) extends CypherType {
  def description: String = name + notNull
}

final case class StringType(isNullable: Boolean)(val position: InputPosition) extends ScalarType("STRING") {
  def withIsNullable(isNullable: Boolean): StringType = copy(isNullable)(position)
}

final case class IntegerType(isNullable: Boolean)(val position: InputPosition) extends ScalarType("INTEGER") {
  def withIsNullable(isNullable: Boolean): IntegerType = copy(isNullable)(position)
}

final case class FloatType(isNullable: Boolean)(val position: InputPosition) extends ScalarType("FLOAT") {
  def withIsNullable(isNullable: Boolean): FloatType = copy(isNullable)(position)
}

/** `STRING | INTEGER`: not null when each of its types is. */
final case class ClosedDynamicUnionType(innerTypes: Set[CypherType])(val position: InputPosition) extends CypherType {
  def isNullable: Boolean = innerTypes.forall(_.isNullable)

  def withIsNullable(isNullable: Boolean): ClosedDynamicUnionType =
    copy(innerTypes.map(_.withIsNullable(isNullable)))(position)

  def description: String = innerTypes.map(_.withIsNullable(true).description).toSeq.sorted.mkString(" | ") + notNull
}
