// Stand-in for the host database's QueryContext: an in-memory store of tokens and constraints. It names an
// unnamed constraint by the descriptor's generated name and refuses, as the kernel does, a name in use, a
// conflicting constraint and a mix of dependent and non-dependent property constraints. Beside it, the host's
// index provider lookup and the token names of a constraint as the store gives them.
package org.neo4j.cypher.internal.runtime

import org.neo4j.common.EntityType
import org.neo4j.common.TokenNameLookup
import org.neo4j.cypher.internal.CypherVersion
import org.neo4j.exceptions.CypherExecutionException
import org.neo4j.internal.schema.ConstraintDescriptor
import org.neo4j.internal.schema.ConstraintType
import org.neo4j.internal.schema.EndpointType
import org.neo4j.internal.schema.GraphTypeDependence
import org.neo4j.internal.schema.IndexProviderDescriptor
import org.neo4j.internal.schema.SchemaCommand.ConstraintCommand
import org.neo4j.internal.schema.SchemaCommand.ConstraintCommand.Create
import org.neo4j.internal.schema.SchemaDescriptor
import org.neo4j.internal.schema.constraints.ConstraintDescriptorFactory
import org.neo4j.kernel.api.exceptions.schema.ConflictingConstraintException
import org.neo4j.kernel.api.exceptions.schema.ConstraintWithNameAlreadyExistsException
import org.neo4j.kernel.api.exceptions.schema.IncompatibleGraphTypeDependenceException

import scala.collection.mutable
import scala.jdk.CollectionConverters.ListHasAsScala

/** Looks up the index provider to use for an index-backed constraint. */
trait IndexProviderContext {
  def getIndexProvider(provider: String, indexType: String, context: String, version: CypherVersion): IndexProviderDescriptor
}

/** A constraint's token names: its label or relationship type, properties, and required or endpoint label. */
final case class ConstraintInfo(
  labelsOrTypes: List[String],
  properties: List[String],
  enforcedLabel: Option[String],
  endPointType: Option[EndpointType]
)

class QueryContext extends TokenNameLookup {

  private final class Tokens {
    private val ids = mutable.Map.empty[String, Int]
    private val names = mutable.ArrayBuffer.empty[String]
    def getOrCreate(name: String): Int = ids.getOrElseUpdate(name, { names += name; names.size - 1 })
    def name(id: Int): String = names(id)
  }

  private val labels = new Tokens
  private val relTypes = new Tokens
  private val propertyKeys = new Tokens
  private var constraints = Vector.empty[ConstraintDescriptor]

  def getOrCreateLabelId(name: String): Int = labels.getOrCreate(name)
  def getOrCreateRelTypeId(name: String): Int = relTypes.getOrCreate(name)
  def getOrCreatePropertyKeyId(name: String): Int = propertyKeys.getOrCreate(name)

  override def labelGetName(labelId: Int): String = labels.name(labelId)
  override def propertyKeyGetName(propertyKeyId: Int): String = propertyKeys.name(propertyKeyId)

  override def entityTokensGetNames(entityType: EntityType, entityTokenIds: Array[Int]): Array[String] =
    entityTokenIds.map(if (entityType == EntityType.NODE) labels.name else relTypes.name)

  /** Every constraint in the order it was created, with its token names resolved. */
  def getAllConstraints(): Seq[(ConstraintDescriptor, ConstraintInfo)] = constraints.map { constraint =>
    val schema = constraint.schema()
    val enforcedLabel =
      if (constraint.isNodeLabelExistenceConstraint) Some(labelGetName(constraint.requiredLabelId()))
      else if (constraint.isRelationshipEndpointLabelConstraint) Some(labelGetName(constraint.endpointLabelId()))
      else None
    val endpointType =
      if (constraint.isRelationshipEndpointLabelConstraint) Some(constraint.endpointType()) else None
    constraint -> ConstraintInfo(
      entityTokensGetNames(schema.entityType(), schema.getEntityTokenIds).toList,
      schema.getPropertyIds.map(propertyKeyGetName).toList,
      enforcedLabel,
      endpointType
    )
  }

  /**
   * The command's ifNotExists flag is ignored, so a taken name or a conflicting rule always
   * throws, whereas the host makes IF NOT EXISTS a no-op when an equivalent constraint is already
   * there.
   */
  def createConstraint(command: ConstraintCommand.Create): Unit = {
    val descriptor = descriptorFor(command)
    val name = Option(command.name).getOrElse(descriptor.generatedName)
    def refuse(cause: Exception): Nothing = throw new CypherExecutionException(cause.getMessage, cause)
    if (constraints.exists(_.getName == name)) refuse(new ConstraintWithNameAlreadyExistsException(name))
    constraints.find(existing => existing.schema() == descriptor.schema() && conflicts(existing, descriptor))
      .foreach(existing => refuse(new ConflictingConstraintException(name, existing.getName)))
    constraints.find(existing =>
      isPropertyConstraint(existing) && isPropertyConstraint(descriptor) &&
        existing.schema().entityType() == descriptor.schema().entityType() &&
        existing.schema().entityTokenIds == descriptor.schema().entityTokenIds &&
        isDependent(existing) != isDependent(descriptor)
    ).foreach(existing => refuse(new IncompatibleGraphTypeDependenceException(name, existing.getName)))
    // Only the descriptor is stored, so key and uniqueness constraints get no backing index here,
    // unlike the host, where each such constraint owns one.
    constraints :+= descriptor.withName(name)
  }

  /**
   * The ifExists flag is ignored: an unknown name just leaves the store unchanged, whereas the
   * host refuses it unless IF EXISTS is given.
   */
  def dropNamedConstraint(name: String, ifExists: Boolean): Unit =
    constraints = constraints.filterNot(_.getName == name)

  private def isDependent(constraint: ConstraintDescriptor): Boolean =
    constraint.graphTypeDependence() == GraphTypeDependence.DEPENDENT

  private def isPropertyConstraint(constraint: ConstraintDescriptor): Boolean =
    constraint.`type` == ConstraintType.EXISTS || constraint.`type` == ConstraintType.PROPERTY_TYPE

  private def isIndexBacked(constraint: ConstraintDescriptor): Boolean =
    constraint.`type` == ConstraintType.UNIQUE || constraint.`type` == ConstraintType.UNIQUE_EXISTS

  /** On one schema: the same kind (a label existence one for the same label, an endpoint one for the same end). */
  private def conflicts(existing: ConstraintDescriptor, wanted: ConstraintDescriptor): Boolean =
    (isIndexBacked(existing) && isIndexBacked(wanted)) || (existing.`type` == wanted.`type` && (
      if (wanted.isNodeLabelExistenceConstraint) existing.requiredLabelId() == wanted.requiredLabelId()
      else !wanted.isRelationshipEndpointLabelConstraint || existing.endpointType() == wanted.endpointType()
    ))

  private def nodeSchema(label: String, properties: String*): SchemaDescriptor =
    SchemaDescriptor(EntityType.NODE, Seq(getOrCreateLabelId(label)), properties.map(getOrCreatePropertyKeyId))

  private def relSchema(relType: String, properties: String*): SchemaDescriptor =
    SchemaDescriptor(EntityType.RELATIONSHIP, Seq(getOrCreateRelTypeId(relType)), properties.map(getOrCreatePropertyKeyId))

  private def descriptorFor(command: ConstraintCommand.Create): ConstraintDescriptor = command match {
    case c: Create.NodeExistence => ConstraintDescriptorFactory.existsForSchema(nodeSchema(c.label, c.property), c.dependent)
    case c: Create.NodePropertyType =>
      ConstraintDescriptorFactory.typeForSchema(nodeSchema(c.label, c.property), c.propertyType, c.dependent)
    case c: Create.NodeLabelExistence => ConstraintDescriptor(
        ConstraintType.NODE_LABEL_EXISTENCE,
        nodeSchema(c.label),
        GraphTypeDependence.DEPENDENT,
        labelId = Some(getOrCreateLabelId(c.requiredLabel))
      )
    case c: Create.RelationshipExistence =>
      ConstraintDescriptorFactory.existsForSchema(relSchema(c.relType, c.property), c.dependent)
    case c: Create.RelationshipPropertyType =>
      ConstraintDescriptorFactory.typeForSchema(relSchema(c.relType, c.property), c.propertyType, c.dependent)
    case c: Create.RelationshipEndpointLabel => ConstraintDescriptor(
        ConstraintType.RELATIONSHIP_ENDPOINT_LABEL,
        relSchema(c.relType),
        GraphTypeDependence.DEPENDENT,
        labelId = Some(getOrCreateLabelId(c.label)),
        endpoint = Some(c.endpointType)
      )
    case c: Create.NodeKey => ConstraintDescriptorFactory.keyForSchema(nodeSchema(c.label, c.properties.asScala.toSeq: _*))
    case c: Create.RelationshipKey =>
      ConstraintDescriptorFactory.keyForSchema(relSchema(c.relType, c.properties.asScala.toSeq: _*))
    case c: Create.NodeUniqueness =>
      ConstraintDescriptorFactory.uniqueForSchema(nodeSchema(c.label, c.properties.asScala.toSeq: _*))
    case c: Create.RelationshipUniqueness =>
      ConstraintDescriptorFactory.uniqueForSchema(relSchema(c.relType, c.properties.asScala.toSeq: _*))
  }
}
