// Stand-in for the host database's constraint descriptor factory and property type sets.
package org.neo4j.internal.schema.constraints

import org.neo4j.internal.schema.ConstraintDescriptor
import org.neo4j.internal.schema.ConstraintType
import org.neo4j.internal.schema.GraphTypeDependence
import org.neo4j.internal.schema.SchemaDescriptor

/** The names of the property value types that a type constraint allows, e.g. STRING or INTEGER. */
final case class PropertyTypeSet(types: Set[String]) {
  override def toString: String = types.toSeq.sorted.mkString(" | ")
}

object ConstraintDescriptorFactory {

  private def dependence(dependent: Boolean): GraphTypeDependence =
    if (dependent) GraphTypeDependence.DEPENDENT else GraphTypeDependence.INDEPENDENT

  def uniqueForSchema(schema: SchemaDescriptor): ConstraintDescriptor =
    ConstraintDescriptor(ConstraintType.UNIQUE, schema, GraphTypeDependence.UNDESIGNATED)

  def keyForSchema(schema: SchemaDescriptor): ConstraintDescriptor =
    ConstraintDescriptor(ConstraintType.UNIQUE_EXISTS, schema, GraphTypeDependence.UNDESIGNATED)

  def existsForSchema(schema: SchemaDescriptor, dependent: Boolean): ConstraintDescriptor =
    ConstraintDescriptor(ConstraintType.EXISTS, schema, dependence(dependent))

  def typeForSchema(schema: SchemaDescriptor, propertyType: PropertyTypeSet, dependent: Boolean): ConstraintDescriptor =
    ConstraintDescriptor(ConstraintType.PROPERTY_TYPE, schema, dependence(dependent), Some(propertyType))
}
