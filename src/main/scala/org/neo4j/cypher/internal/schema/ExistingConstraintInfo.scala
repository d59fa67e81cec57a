package org.neo4j.cypher.internal.schema

import org.neo4j.common.EntityType
import org.neo4j.internal.schema.GraphTypeDependence
import org.neo4j.internal.schema.constraints.PropertyTypeSet

/**
 * A constraint that exists in the database, with its tokens as names: the label or relationship type it is on,
 * its properties (None when it has none), the type set of a property type constraint, and the label that a label
 * existence or endpoint label constraint enforces.
 */
final case class ExistingConstraintInfo(
  constraintType: ExistingConstraintType,
  classification: GraphTypeDependence,
  entityType: EntityType,
  name: String,
  label: String,
  properties: Option[List[String]],
  propertyType: Option[PropertyTypeSet],
  enforcedLabel: Option[String]
)
