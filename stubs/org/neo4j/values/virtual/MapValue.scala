// Stand-in for the host database's map value: the query's parameters by name.
package org.neo4j.values.virtual

final case class MapValue(values: Map[String, Any])

object MapValue {
  val EMPTY: MapValue = MapValue(Map.empty)
}
