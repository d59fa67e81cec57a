// Stand-in for the host database's position of a parsed element in the query text.
package org.neo4j.cypher.internal.util

final case class InputPosition(offset: Int, line: Int, column: Int)

object InputPosition {
  val NONE: InputPosition = InputPosition(0, 1, 0)
}
