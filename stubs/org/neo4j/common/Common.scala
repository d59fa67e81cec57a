// Stand-in for the host database's entity kinds and token name lookup: only what the schema layer calls.
package org.neo4j.common

sealed trait EntityType

object EntityType {
  case object NODE extends EntityType
  case object RELATIONSHIP extends EntityType
}

/** Turns token ids back into the names they were made for. */
trait TokenNameLookup {
  def labelGetName(labelId: Int): String
  def propertyKeyGetName(propertyKeyId: Int): String
  def entityTokensGetNames(entityType: EntityType, entityTokenIds: Array[Int]): Array[String]
}
