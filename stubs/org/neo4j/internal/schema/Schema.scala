// Stand-in for the host database's schema types: constraint kinds, schema and constraint descriptors, index
// providers and the constraint commands that the schema layer hands to the store.
package org.neo4j.internal.schema

import org.neo4j.common.EntityType
import org.neo4j.internal.schema.constraints.PropertyTypeSet

sealed trait ConstraintType

object ConstraintType {
  case object UNIQUE extends ConstraintType
  case object UNIQUE_EXISTS extends ConstraintType
  case object EXISTS extends ConstraintType
  case object PROPERTY_TYPE extends ConstraintType
  case object NODE_LABEL_EXISTENCE extends ConstraintType
  case object RELATIONSHIP_ENDPOINT_LABEL extends ConstraintType
}

sealed trait EndpointType

object EndpointType {
  case object START extends EndpointType
  case object END extends EndpointType
}

/** DEPENDENT constraints belong to an element type of the graph type; the others stand on their own. */
sealed trait GraphTypeDependence

object GraphTypeDependence {
  case object DEPENDENT extends GraphTypeDependence
  case object INDEPENDENT extends GraphTypeDependence
  case object UNDESIGNATED extends GraphTypeDependence
}

/** The label or relationship type ids and property key ids a rule applies to; equal when they are. */
final case class SchemaDescriptor(private val entity: EntityType, entityTokenIds: Seq[Int], propertyIds: Seq[Int]) {
  def entityType(): EntityType = entity
  def getEntityTokenIds: Array[Int] = entityTokenIds.toArray
  def getPropertyIds: Array[Int] = propertyIds.toArray
}

/**
 * A constraint rule: its kind, schema and dependence; a property type set for type constraints; the required or
 * endpoint label id for label existence and endpoint label constraints; and its name once the store has one.
 */
final case class ConstraintDescriptor(
  `type`: ConstraintType,
  private val schemaDescriptor: SchemaDescriptor,
  private val dependence: GraphTypeDependence,
  private val propertyTypes: Option[PropertyTypeSet] = None,
  private val labelId: Option[Int] = None,
  private val endpoint: Option[EndpointType] = None,
  private val name: Option[String] = None
) {
  def schema(): SchemaDescriptor = schemaDescriptor
  def graphTypeDependence(): GraphTypeDependence = dependence
  def getName: String = name.orNull
  def withName(name: String): ConstraintDescriptor = copy(name = Some(name))

  def isPropertyTypeConstraint: Boolean = `type` == ConstraintType.PROPERTY_TYPE
  def asPropertyTypeConstraint(): ConstraintDescriptor = this
  def propertyType(): PropertyTypeSet = propertyTypes.get

  def isNodeLabelExistenceConstraint: Boolean = `type` == ConstraintType.NODE_LABEL_EXISTENCE
  def asNodeLabelExistenceConstraint(): ConstraintDescriptor = this
  def requiredLabelId(): Int = labelId.get

  def isRelationshipEndpointLabelConstraint: Boolean = `type` == ConstraintType.RELATIONSHIP_ENDPOINT_LABEL
  def asRelationshipEndpointLabelConstraint(): ConstraintDescriptor = this
  def endpointType(): EndpointType = endpoint.get
  def endpointLabelId(): Int = labelId.get

  /** The name the store gives this rule when it is created without one: equal rules get equal names. */
  def generatedName: String = f"constraint_${copy(name = None).hashCode}%08x"
}

final case class IndexProviderDescriptor(key: String, version: String)

object AllIndexProviderDescriptors {
  val UNDECIDED: IndexProviderDescriptor = IndexProviderDescriptor("undecided", "0")
}

object SchemaCommand {

  sealed trait ConstraintCommand

  object ConstraintCommand {

    final case class Drop(name: String, ifExists: Boolean) extends ConstraintCommand

    /** A null name lets the store name the constraint. */
    sealed trait Create extends ConstraintCommand {
      def name: String
    }

    object Create {

      final case class NodeExistence(
        name: String,
        label: String,
        property: String,
        dependent: Boolean,
        ifNotExists: Boolean
      ) extends Create

      final case class NodePropertyType(
        name: String,
        label: String,
        property: String,
        propertyType: PropertyTypeSet,
        dependent: Boolean,
        ifNotExists: Boolean
      ) extends Create

      final case class NodeLabelExistence(name: String, label: String, requiredLabel: String, ifNotExists: Boolean)
          extends Create

      final case class RelationshipExistence(
        name: String,
        relType: String,
        property: String,
        dependent: Boolean,
        ifNotExists: Boolean
      ) extends Create

      final case class RelationshipPropertyType(
        name: String,
        relType: String,
        property: String,
        propertyType: PropertyTypeSet,
        dependent: Boolean,
        ifNotExists: Boolean
      ) extends Create

      final case class RelationshipEndpointLabel(
        name: String,
        relType: String,
        label: String,
        endpointType: EndpointType,
        ifNotExists: Boolean
      ) extends Create

      final case class NodeKey(name: String, label: String, properties: java.util.List[String], ifNotExists: Boolean)
          extends Create

      final case class RelationshipKey(
        name: String,
        relType: String,
        properties: java.util.List[String],
        ifNotExists: Boolean
      ) extends Create

      final case class NodeUniqueness(
        name: String,
        label: String,
        properties: java.util.List[String],
        ifNotExists: Boolean
      ) extends Create

      final case class RelationshipUniqueness(
        name: String,
        relType: String,
        properties: java.util.List[String],
        ifNotExists: Boolean
      ) extends Create
    }
  }
}
