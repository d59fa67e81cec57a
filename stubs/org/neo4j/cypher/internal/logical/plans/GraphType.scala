// Stand-in for the host database's parsed ALTER CURRENT GRAPH TYPE command, as its parser hands it to the
// planner: element types, their endpoint references, and the independent constraints with their references.
package org.neo4j.cypher.internal.logical.plans

import org.neo4j.cypher.internal.ast.Options
import org.neo4j.cypher.internal.expressions.LabelName
import org.neo4j.cypher.internal.expressions.PropertyKeyName
import org.neo4j.cypher.internal.expressions.RelTypeName
import org.neo4j.cypher.internal.util.symbols.CypherType

sealed trait GraphType

final case class GraphTypeForSet(elementTypes: Set[GraphTypeEntry], constraints: Set[GraphTypeCreateConstraint])
    extends GraphType

final case class GraphTypeForAdd(elementTypes: Set[GraphTypeEntry], constraints: Set[GraphTypeCreateConstraint])
    extends GraphType

final case class GraphTypeForDrop(elementTypes: Set[GraphTypeEntry], constraints: Set[GraphTypeDropConstraint])
    extends GraphType

final case class GraphTypeForAlter(elementTypes: Set[GraphTypeEntry]) extends GraphType

trait GraphTypeEntry extends Product with Serializable

final case class PropertyType(name: PropertyKeyName, propertyType: CypherType)

/** `(:Person => :Entity {name :: STRING NOT NULL})`; the stand-in's AST form is the element type itself. */
final case class NodeElementType(
  identifyingLabel: LabelName,
  additionalLabels: Set[LabelName],
  propertyTypes: Set[PropertyType]
) extends GraphTypeEntry {

  /** Written as the bare `(:Person =>)`, which names the element type without defining it. */
  def isJustAnIdentifier: Boolean = additionalLabels.isEmpty && propertyTypes.isEmpty

  def toAstObject: NodeElementType = this
}

/** `(:Person =>)-[:KNOWS => {since :: INTEGER}]->(:Person)`. */
final case class RelationshipElementType(
  identifyingLabel: RelTypeName,
  sourceNode: NodeElementTypeReferenceForRelationshipElementType,
  targetNode: NodeElementTypeReferenceForRelationshipElementType,
  propertyTypes: Set[PropertyType]
) extends GraphTypeEntry {

  def isJustAnIdentifier: Boolean =
    sourceNode == EmptyNodeElementTypeReference && targetNode == EmptyNodeElementTypeReference && propertyTypes.isEmpty

  def toAstObject: RelationshipElementType = this

  /** The same definition, whether an endpoint is referenced by plain or by identifying label. */
  def isEquivalentForDrop(other: RelationshipElementType): Boolean = {
    def labelOf(node: NodeElementTypeReferenceForRelationshipElementType): Option[LabelName] = node match {
      case EmptyNodeElementTypeReference                     => None
      case NodeElementTypeReferenceByLabel(label)            => Some(label)
      case NodeElementTypeReferenceByIdentifyingLabel(label) => Some(label)
    }
    identifyingLabel == other.identifyingLabel && propertyTypes == other.propertyTypes &&
    labelOf(sourceNode) == labelOf(other.sourceNode) && labelOf(targetNode) == labelOf(other.targetNode)
  }
}

sealed trait NodeElementTypeReferenceForRelationshipElementType

/** `()`: an endpoint with no label required. */
case object EmptyNodeElementTypeReference extends NodeElementTypeReferenceForRelationshipElementType

sealed trait GraphElementTypeReferenceForConstraint

sealed trait NodeElementTypeReferenceForConstraint extends GraphElementTypeReferenceForConstraint {
  def labelName: LabelName
}

/** `(:Person)`. */
final case class NodeElementTypeReferenceByLabel(labelName: LabelName)
    extends NodeElementTypeReferenceForRelationshipElementType with NodeElementTypeReferenceForConstraint

/** `(:Person =>)`: the node element type that the label identifies. */
final case class NodeElementTypeReferenceByIdentifyingLabel(labelName: LabelName)
    extends NodeElementTypeReferenceForRelationshipElementType with NodeElementTypeReferenceForConstraint

sealed trait RelationshipElementTypeReferenceForConstraint extends GraphElementTypeReferenceForConstraint {
  def relTypeName: RelTypeName
}

final case class RelationshipElementTypeReferenceByLabel(relTypeName: RelTypeName)
    extends RelationshipElementTypeReferenceForConstraint

final case class RelationshipElementTypeReferenceByIdentifyingLabel(relTypeName: RelTypeName)
    extends RelationshipElementTypeReferenceForConstraint

sealed trait GraphTypeConstraintType
case object KeyConstraint extends GraphTypeConstraintType
case object UniquenessConstraint extends GraphTypeConstraintType
case object ExistenceConstraint extends GraphTypeConstraintType
final case class PropertyTypeConstraint(propertyType: CypherType) extends GraphTypeConstraintType

/** `CONSTRAINT name FOR (p:Person) REQUIRE p.name IS KEY OPTIONS {...}` in a graph type. */
final case class GraphTypeCreateConstraint(
  name: Option[String],
  reference: GraphElementTypeReferenceForConstraint,
  properties: Seq[PropertyKeyName],
  constraintType: GraphTypeConstraintType,
  options: Options
) {

  /** Of the same kind, on the same element and properties, whatever the name, type or options. */
  def isEquivalent(other: GraphTypeCreateConstraint): Boolean =
    kind == other.kind && element == other.element && properties == other.properties

  /** A readable description for messages. */
  def kernelesqueConstraintDescriptor: String = {
    val propertyNames = properties.map(p => s"`${p.name}`").mkString("{", ", ", "}")
    val typePart = constraintType match {
      case PropertyTypeConstraint(propertyType) => s", propertyType=${propertyType.description}"
      case _                                    => ""
    }
    s"Constraint( type='${element._1} $kind', schema=${element._2} $propertyNames$typePart )"
  }

  private def kind: String = constraintType match {
    case KeyConstraint             => "KEY"
    case UniquenessConstraint      => "PROPERTY UNIQUENESS"
    case ExistenceConstraint       => "PROPERTY EXISTENCE"
    case _: PropertyTypeConstraint => "PROPERTY TYPE"
  }

  private def element: (String, String) = reference match {
    case node: NodeElementTypeReferenceForConstraint => ("NODE", s"(:`${node.labelName.name}`)")
    case rel: RelationshipElementTypeReferenceForConstraint =>
      ("RELATIONSHIP", s"()-[:`${rel.relTypeName.name}`]-()")
  }
}

final case class GraphTypeDropConstraint(name: String)
