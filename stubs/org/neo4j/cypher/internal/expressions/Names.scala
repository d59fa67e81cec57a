// Stand-in for the host database's parsed names. The position is in a second parameter list, so equality
// ignores it.
package org.neo4j.cypher.internal.expressions

import org.neo4j.cypher.internal.util.InputPosition

trait StaticElementTypeName {
  def name: String
}

final case class LabelName(name: String)(val position: InputPosition) extends StaticElementTypeName

final case class RelTypeName(name: String)(val position: InputPosition) extends StaticElementTypeName

final case class PropertyKeyName(name: String)(val position: InputPosition)
