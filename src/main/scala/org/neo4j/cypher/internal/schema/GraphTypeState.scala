/*
 * Models a graph type as an immutable set of node and relationship element types plus a set of
 * constraints, and derives new states from it. `add`, `drop` and `alter` check the whole request
 * against the current state and throw a `SyntaxException` carrying a GQL status at the first
 * conflict. Only when every check passes do they return a new `GraphTypeState`, so the receiver is
 * never modified. The companion builds a state from the database's existing constraints. Dependent
 * constraints are folded into element types grouped by label or relationship type, and every other
 * constraint becomes a standalone create-constraint entry. Two private maps, keyed by identifying
 * label and rebuilt with each instance, back the lookups.
 */
package org.neo4j.cypher.internal.schema

import org.neo4j.cypher.internal.ast.NoOptions
import org.neo4j.cypher.internal.ast.prettifier.GraphTypeStringifier
import org.neo4j.cypher.internal.expressions.LabelName
import org.neo4j.cypher.internal.expressions.PropertyKeyName
import org.neo4j.cypher.internal.expressions.RelTypeName
import org.neo4j.cypher.internal.expressions.StaticElementTypeName
import org.neo4j.cypher.internal.logical.plans.EmptyNodeElementTypeReference
import org.neo4j.cypher.internal.logical.plans.ExistenceConstraint
import org.neo4j.cypher.internal.logical.plans.GraphElementTypeReferenceForConstraint
import org.neo4j.cypher.internal.logical.plans.GraphTypeConstraintType
import org.neo4j.cypher.internal.logical.plans.GraphTypeCreateConstraint
import org.neo4j.cypher.internal.logical.plans.GraphTypeDropConstraint
import org.neo4j.cypher.internal.logical.plans.GraphTypeEntry
import org.neo4j.cypher.internal.logical.plans.KeyConstraint
import org.neo4j.cypher.internal.logical.plans.NodeElementType
import org.neo4j.cypher.internal.logical.plans.NodeElementTypeReferenceByIdentifyingLabel
import org.neo4j.cypher.internal.logical.plans.NodeElementTypeReferenceByLabel
import org.neo4j.cypher.internal.logical.plans.NodeElementTypeReferenceForConstraint
import org.neo4j.cypher.internal.logical.plans.NodeElementTypeReferenceForRelationshipElementType
import org.neo4j.cypher.internal.logical.plans.PropertyType
import org.neo4j.cypher.internal.logical.plans.PropertyTypeConstraint
import org.neo4j.cypher.internal.logical.plans.RelationshipElementType
import org.neo4j.cypher.internal.logical.plans.RelationshipElementTypeReferenceByIdentifyingLabel
import org.neo4j.cypher.internal.logical.plans.RelationshipElementTypeReferenceByLabel
import org.neo4j.cypher.internal.logical.plans.RelationshipElementTypeReferenceForConstraint
import org.neo4j.cypher.internal.logical.plans.UniquenessConstraint
import org.neo4j.cypher.internal.procs.PropertyTypeMapper.asCypherType
import org.neo4j.cypher.internal.util.InputPosition
import org.neo4j.cypher.internal.util.symbols.AnyType
import org.neo4j.cypher.internal.util.symbols.CypherType
import org.neo4j.exceptions.SyntaxException
import org.neo4j.gqlstatus.ErrorGqlStatusObjectImplementation
import org.neo4j.gqlstatus.GqlHelper
import org.neo4j.gqlstatus.GqlParams
import org.neo4j.gqlstatus.GqlStatusInfoCodes
import org.neo4j.internal.schema.ConstraintType
import org.neo4j.internal.schema.GraphTypeDependence
import org.neo4j.kernel.api.exceptions.InvalidArgumentsException

import scala.collection.immutable.ArraySeq
import scala.jdk.CollectionConverters.IteratorHasAsScala
import scala.jdk.CollectionConverters.SeqHasAsJava

/**
 * Each operation returns a fresh instance built from updated sets, so the two lookup maps below
 * are always derived from the instance's own `entries` and cannot drift from them.
 */
final case class GraphTypeState(
  entries: Set[GraphTypeEntry],
  constraints: Set[GraphTypeCreateConstraint]
) {

  /**
   * Node element types indexed by identifying label, built once per instance from `entries`;
   * `toMap` keeps one value per label.
   */
  private val nodeElementTypesByLabel: Map[LabelName, NodeElementType] =
    entries.collect { case elementType: NodeElementType => elementType.identifyingLabel -> elementType }.toMap
  /**
   * Relationship element types indexed by their identifying relationship type, built the same way
   * as the node index above.
   */
  private val relationshipElementTypesByRelType: Map[RelTypeName, RelationshipElementType] =
    entries.collect { case elementType: RelationshipElementType => elementType.identifyingLabel -> elementType }.toMap

  /**
   * Validates every new element type and constraint, then returns a state holding both the old and
   * the new ones. Conflicts are checked against the state as it was before the call, and
   * references may also resolve to element types added in the same call.
   */
  def add(
    elementTypes: Set[GraphTypeEntry],
    constraints: Set[GraphTypeCreateConstraint]
  ): GraphTypeState = {
    // Same-batch indexes, so a relationship type or constraint in this call can reference a node
    // or relationship type introduced alongside it, e.g. adding `(:A =>)` and `()-[:R =>]->()`
    // with source `(:A =>)` together passes.
    val addedNodeTypesByLabel =
      elementTypes.collect { case elementType: NodeElementType => elementType.identifyingLabel -> elementType }.toMap
    val addedRelTypesByRelType = elementTypes
      .collect { case elementType: RelationshipElementType => elementType.identifyingLabel -> elementType }.toMap

    // The duplicate checks below consult `nodeElementTypesByLabel` and
    // `relationshipElementTypesByRelType`, which describe the state before this call, not the
    // entries accumulated so far by this fold.
    val updatedElementTypes = elementTypes.foldLeft(entries) {
      case (existing, elementTypeToAdd: NodeElementType) =>
        val identifyingLabel = elementTypeToAdd.identifyingLabel

        if (nodeElementTypesByLabel.contains(identifyingLabel)) throw new SyntaxException(
          ErrorGqlStatusObjectImplementation.from(GqlStatusInfoCodes.STATUS_42001).withCause(
            ErrorGqlStatusObjectImplementation.from(GqlStatusInfoCodes.STATUS_22NCA)
              .withParam(GqlParams.StringParam.label, identifyingLabel.name).build()
          ).build(),
          s"Graph type already contains a node element type identified by label `${identifyingLabel.name}`"
        )

        // An existence or property-type constraint already declared on this label blocks making
        // the label an element type; uniqueness and key constraints do not, as
        // `independentConstraintForElementType` only matches those two kinds.
        independentConstraintForElementType(identifyingLabel).foreach(constraint =>
          throw new SyntaxException(
            GqlHelper.getGql42001_22NC6(
              constraint.kernelesqueConstraintDescriptor,
              identifyingLabel.name,
              0,
              0,
              0
            ),
            s"Independent constraints cannot be defined on label `${identifyingLabel.name}`"
          )
        )

        // Rejects the new type if its identifying label is implied by an existing node type, or if
        // one of its implied labels already identifies a node type.
        validateImpliedLabelsAreNotIdentifying(elementTypeToAdd)

        existing + elementTypeToAdd

      case (existing, elementTypeToAdd: RelationshipElementType) =>
        val identifyingLabel = elementTypeToAdd.identifyingLabel
        val sourceNode = elementTypeToAdd.sourceNode
        val targetNode = elementTypeToAdd.targetNode

        if (relationshipElementTypesByRelType.contains(identifyingLabel)) throw new SyntaxException(
          ErrorGqlStatusObjectImplementation.from(GqlStatusInfoCodes.STATUS_42001).withCause(
            ErrorGqlStatusObjectImplementation.from(GqlStatusInfoCodes.STATUS_22NCB)
              .withParam(GqlParams.StringParam.relType, identifyingLabel.name).build()
          ).build(),
          s"Graph type already contains a relationship element type identified by relationship type `${identifyingLabel.name}`"
        )

        // Only endpoints given by identifying label must resolve, either to an existing node type
        // or to one added in this call; other endpoint reference kinds pass unchecked. `collect`
        // is used only for the throw, and its result is discarded.
        List(sourceNode, targetNode).collect {
          case NodeElementTypeReferenceByIdentifyingLabel(node)
            if !addedNodeTypesByLabel.contains(node) && !nodeElementTypesByLabel.contains(node) =>
            throw new SyntaxException(
              GqlHelper.getGql42001_22NC5(s"(:`${node.name}` =>)", "node", 0, 0, 0),
              s"graph type element referenced by '(:`${node.name}` =>)' not found"
            )
        }

        // Mirrors the node case: an existing existence or property-type constraint on this
        // relationship type blocks turning it into an element type.
        independentConstraintForElementType(identifyingLabel).foreach(constraint =>
          throw new SyntaxException(
            GqlHelper.getGql42001_22NC7(
              constraint.kernelesqueConstraintDescriptor,
              identifyingLabel.name,
              0,
              0,
              0
            ),
            s"Independent constraints cannot be defined on relationship type `${identifyingLabel.name}`"
          )
        )

        existing + elementTypeToAdd
    }

    // Starts from the current constraints and adds each new one after three checks; any failure
    // aborts the whole call before a new state is built.
    val updatedConstraints = constraints.foldLeft(this.constraints) {
      case (
          existing,
          constraintToAdd
        ) =>
        // Equivalence is tested against `this.constraints`, the constraints present before the
        // call, using `isEquivalent` rather than equality, so a differently named but equivalent
        // constraint is still rejected.
        this.constraints.find(_.isEquivalent(constraintToAdd)).foreach(exist => {
          val constraintDescriptor = exist.name.getOrElse("")
          throw new SyntaxException(
            GqlHelper.getGql42001_22N65(constraintDescriptor, 0, 0, 0),
            s"An equivalent constraint already exists, '$constraintDescriptor'"
          )
        })

        // Existence and property-type constraints may only be independent: they are refused on any
        // label or relationship type that already is, or is being made in this call, an element
        // type. This is the reverse of the check made when adding element types.
        constraintToAdd.constraintType match {
          case _: PropertyTypeConstraint | ExistenceConstraint =>
            constraintToAdd.reference match {
              // Matches node references whether they address the label plainly or as an
              // identifying label, since both carry `labelName`.
              case nodeReference: NodeElementTypeReferenceForConstraint =>
                val node = nodeReference.labelName
                if (nodeElementTypesByLabel.contains(node) || addedNodeTypesByLabel.contains(node))
                  throw new SyntaxException(
                    GqlHelper.getGql42001_22NC6(
                      constraintToAdd.kernelesqueConstraintDescriptor,
                      node.name,
                      0,
                      0,
                      0
                    ),
                    s"Independent constraints cannot be defined on label `${node.name}`"
                  )

              case relReference: RelationshipElementTypeReferenceForConstraint =>
                val relType = relReference.relTypeName
                if (relationshipElementTypesByRelType.contains(relType) || addedRelTypesByRelType.contains(relType))
                  throw new SyntaxException(
                    GqlHelper.getGql42001_22NC7(
                      constraintToAdd.kernelesqueConstraintDescriptor,
                      relType.name,
                      0,
                      0,
                      0
                    ),
                    s"Independent constraints cannot be defined on relationship type `${relType.name}`"
                  )
            }

          // Uniqueness and key constraints skip this check, so they may sit on labels that
          // identify element types.
          case _ =>
        }

        // A constraint that addresses its target by identifying label needs that element type to
        // exist already or to be added in this call; plain-label references need no element type.
        constraintToAdd.reference match {
          case NodeElementTypeReferenceByIdentifyingLabel(label)
            if !nodeElementTypesByLabel.contains(label) && !addedNodeTypesByLabel.contains(label) =>
            throw new SyntaxException(
              GqlHelper.getGql42001_22NC5(s"(:`${label.name}` =>)", "node", 0, 0, 0),
              s"graph type element referenced by '(:`${label.name}` =>)' not found"
            )
          case RelationshipElementTypeReferenceByIdentifyingLabel(relType)
            if !relationshipElementTypesByRelType.contains(relType) && !addedRelTypesByRelType.contains(
              relType
            ) =>
            throw new SyntaxException(
              GqlHelper.getGql42001_22NC5(s"()-[:`${relType.name}` =>]->()", "relationship", 0, 0, 0),
              s"graph type element referenced by '()-[:`${relType.name}` =>]->()' not found"
            )
          case _ =>
        }

        existing + constraintToAdd
    }

    // New constraints are kept alongside the old ones, and the element types passed in are merged
    // with the existing entries.
    GraphTypeState(updatedElementTypes, updatedConstraints)
  }

  /**
   * Validates all node types, then relationship types, then constraints, and removes anything only
   * after every check passes. `existingConstraints` is the database's view of constraints and
   * supplies both the names that exist and their dependence classification.
   */
  def drop(
    existingConstraints: List[ExistingConstraintInfo],
    elementTypes: Set[GraphTypeEntry],
    constraints: Set[GraphTypeDropConstraint]
  ): GraphTypeState = {
    // Splits the requested element types by kind so that node drops can see which relationship
    // types are being dropped in the same call.
    val (dropNodeTypes, dropRelTypes) = elementTypes.foldLeft((Set.empty[NodeElementType], Set.empty[RelationshipElementType])) {
      case ((dropNodeTypes, dropRelTypes), elementType) => elementType match {
        case n: NodeElementType => (dropNodeTypes + n, dropRelTypes)
        case r: RelationshipElementType => (dropNodeTypes, dropRelTypes + r)
      }
    }

    dropNodeTypes.foreach(labelToDrop => {
      val existingNodeType = nodeElementTypesByLabel.get(labelToDrop.identifyingLabel)
      if (existingNodeType.isEmpty)
        throw new SyntaxException(
          GqlHelper.getGql42001_22NC5(s"(:`${labelToDrop.identifyingLabel.name}` =>)", "node", 0, 0, 0),
          s"graph type element referenced by '(:`${labelToDrop.identifyingLabel.name}` =>)' not found"
        )

      // A drop given as just an identifier matches whatever definition is stored. Otherwise the
      // given definition must equal the stored one exactly, e.g. dropping `(:A => {x})` when `(:A
      // => {x, y})` is stored fails, and both are stringified into the error.
      if (existingNodeType.get != labelToDrop && !labelToDrop.isJustAnIdentifier) {
        val stringifiedLabelToDrop = GraphTypeStringifier.stringifyNodeType(labelToDrop.toAstObject)
        val stringifiedExistingNodeType = GraphTypeStringifier.stringifyNodeType(existingNodeType.get.toAstObject)
        throw new SyntaxException(
          ErrorGqlStatusObjectImplementation.from(GqlStatusInfoCodes.STATUS_42001).withCause(
            ErrorGqlStatusObjectImplementation.from(GqlStatusInfoCodes.STATUS_22NCC).withParam(
              GqlParams.StringParam.graphTypeElement1,
              stringifiedExistingNodeType
            ).withParam(GqlParams.StringParam.label, labelToDrop.identifyingLabel.name).withParam(
              GqlParams.StringParam.graphTypeElement2,
              stringifiedLabelToDrop
            ).build()
          ).build(),
          s"The node element type $stringifiedExistingNodeType identified by the label `${labelToDrop.identifyingLabel.name}` is different to the one specified in the query $stringifiedLabelToDrop."
        )
      }

      // A node type cannot be dropped while a relationship type that survives this call uses it as
      // source or target by identifying label. Relationship types dropped in the same call are
      // excluded, so dropping `(:A =>)` together with `()-[:R =>]->()` whose source is `(:A =>)`
      // succeeds.
      val dropEndpoint = NodeElementTypeReferenceByIdentifyingLabel(labelToDrop.identifyingLabel)
      entries.find {
        case r: RelationshipElementType if !dropRelTypes.exists(_.identifyingLabel == r.identifyingLabel) =>
          r.sourceNode == dropEndpoint || r.targetNode == dropEndpoint
        case _ => false
      }.foreach(referencingRel =>
        throw new SyntaxException(
          ErrorGqlStatusObjectImplementation.from(GqlStatusInfoCodes.STATUS_42001).withCause(
            ErrorGqlStatusObjectImplementation.from(GqlStatusInfoCodes.STATUS_22NCE).withParam(
              GqlParams.StringParam.label,
              labelToDrop.identifyingLabel.name
            ).withParam(
              GqlParams.StringParam.graphTypeReference,
              s"()-[:`${referencingRel.asInstanceOf[RelationshipElementType].identifyingLabel.name}` =>]->()"
            ).build()
          ).build(),
          s"The node element type identified by the label `${labelToDrop.identifyingLabel.name}` is referenced in a relationship type and cannot be dropped."
        )
      )
    })

    // Relationship types must exist, and unless only the identifier is given they must match the
    // stored definition under `isEquivalentForDrop` rather than plain equality.
    dropRelTypes.foreach(relTypeToDrop => {
      val existingRelType = relationshipElementTypesByRelType.get(relTypeToDrop.identifyingLabel)
      if (existingRelType.isEmpty)
        throw new SyntaxException(
          GqlHelper.getGql42001_22NC5(s"()-[:`${relTypeToDrop.identifyingLabel.name}` =>]->()", "relationship", 0, 0, 0),
          s"graph type element referenced by '()-[:`${relTypeToDrop.identifyingLabel.name}` =>]->()' not found"
        )

      if (!relTypeToDrop.isJustAnIdentifier && !existingRelType.get.isEquivalentForDrop(relTypeToDrop)) {
        val stringifiedRelTypeToDrop = GraphTypeStringifier.stringifyEdgeType(relTypeToDrop.toAstObject)
        val stringifiedExistingRelType = GraphTypeStringifier.stringifyEdgeType(existingRelType.get.toAstObject)
        throw new SyntaxException(
          ErrorGqlStatusObjectImplementation.from(GqlStatusInfoCodes.STATUS_42001).withCause(
            ErrorGqlStatusObjectImplementation.from(GqlStatusInfoCodes.STATUS_22NCD).withParam(
              GqlParams.StringParam.graphTypeElement1,
              stringifiedExistingRelType
            ).withParam(GqlParams.StringParam.relType, relTypeToDrop.identifyingLabel.name).withParam(
              GqlParams.StringParam.graphTypeElement2,
              stringifiedRelTypeToDrop
            ).build()
          ).build(),
          s"The relationship element type $stringifiedExistingRelType identified by the relationship type `${relTypeToDrop.identifyingLabel.name}` is different to the one specified in the query $stringifiedRelTypeToDrop."
        )
      }
    })

    // Constraint names are looked up in `existingConstraints`, not in this state's constraints; a
    // name absent there fails even if the state holds it.
    constraints.foreach(constraintToDrop => {
      existingConstraints.find(_.name == constraintToDrop.name) match {
        case None =>
          throw new SyntaxException(
            ErrorGqlStatusObjectImplementation.from(GqlStatusInfoCodes.STATUS_42001).withCause(
              ErrorGqlStatusObjectImplementation.from(GqlStatusInfoCodes.STATUS_22N64).withParam(
                GqlParams.StringParam.constrDescrOrName,
                constraintToDrop.name
              ).build()
            ).build(),
            s"The constraint '${constraintToDrop.name}' does not exist"
          )
        case Some(info) => {
          // Dependent constraints form part of an element type's definition, so they are refused
          // here; only independent or undesignated ones can be dropped by name.
          if (info.classification == GraphTypeDependence.DEPENDENT) {
            throw new SyntaxException(
              ErrorGqlStatusObjectImplementation.from(GqlStatusInfoCodes.STATUS_42001).withCause(
                ErrorGqlStatusObjectImplementation.from(GqlStatusInfoCodes.STATUS_22N68).build()
              ).build(),
              s"Cannot drop dependent constraint"
            )
          }
        }
      }
    })

    // Removal compares identifying labels only, which lets a drop given as a bare identifier
    // remove the full stored definition.
    val updatedElementTypes = entries.filterNot {
      case nodeElement: NodeElementType => dropNodeTypes.map(_.identifyingLabel).contains(nodeElement.identifyingLabel)
      case relElement: RelationshipElementType =>
        dropRelTypes.map(_.identifyingLabel).contains(relElement.identifyingLabel)
    }

    val dropConstraints = constraints.map(_.name)
    // Unnamed constraints in the state never match a name and so are always kept.
    val updatedConstraints = this.constraints.filterNot(_.name match {
      case None => false
      case Some(name) => dropConstraints.contains(name)
    })

    GraphTypeState(updatedElementTypes, updatedConstraints)
  }

  /**
   * Replaces existing element types wholesale, matched by identifying label; it cannot introduce
   * new types, and constraints are carried over unchanged.
   */
  def alter(elementTypes: Set[GraphTypeEntry]): GraphTypeState = {
    // Does validation before constructing the modified graph type
    elementTypes.foreach {
      case nodeElementTypeToAlter: NodeElementType =>
        val label = nodeElementTypeToAlter.identifyingLabel
        val existingNodeType = nodeElementTypesByLabel.get(label)
        if (existingNodeType.isEmpty)
          throw new SyntaxException(
            GqlHelper.getGql42001_22NC5(s"(:`${label.name}` =>)", "node", 0, 0, 0),
            s"graph type element referenced by '(:`${label.name}` =>)' not found"
          )

        // Re-runs the implied-label rule against the current entries, so an altered node type
        // cannot start implying a label that identifies another node type.
        validateImpliedLabelsAreNotIdentifying(nodeElementTypeToAlter)

      case relElementTypeToAlter: RelationshipElementType =>
        val relType = relElementTypeToAlter.identifyingLabel
        val sourceNode = relElementTypeToAlter.sourceNode
        val targetNode = relElementTypeToAlter.targetNode
        val existingRelType = relationshipElementTypesByRelType.get(relType)
        if (existingRelType.isEmpty)
          throw new SyntaxException(
            GqlHelper.getGql42001_22NC5(s"()-[:`${relType.name}` =>]->()", "relationship", 0, 0, 0),
            s"graph type element referenced by '()-[:`${relType.name}` =>]->()' not found"
          )

        // Endpoints given by identifying label must resolve against the current state alone, since
        // `alter` cannot add node types.
        List(sourceNode, targetNode).foreach {
          case NodeElementTypeReferenceByIdentifyingLabel(label) if !nodeElementTypesByLabel.contains(label) =>
            throw new SyntaxException(
              GqlHelper.getGql42001_22NC5(s"(:`${label.name}` =>)", "node", 0, 0, 0),
              s"graph type element referenced by '(:`${label.name}` =>)' not found"
            )
          case _ =>
        }
    }

    // Each existing entry is swapped for the requested type with the same identifying label, or
    // kept as is. If the request holds several types for one label, `collectFirst` takes whichever
    // the Set yields first.
    val alteredEntries = entries.map {
      case entry: NodeElementType =>
        val label = entry.identifyingLabel
        elementTypes
          .collectFirst { case nodeElementTypeToAlter: NodeElementType if nodeElementTypeToAlter.identifyingLabel == label => nodeElementTypeToAlter }
          .getOrElse(entry)
      case entry: RelationshipElementType =>
        val relType = entry.identifyingLabel
        elementTypes
          .collectFirst { case relElementTypeToAlter: RelationshipElementType if relElementTypeToAlter.identifyingLabel == relType => relElementTypeToAlter }
          .getOrElse(entry)
    }

    GraphTypeState(alteredEntries, constraints)
  }

  /**
   * Collects the labels that would be both identifying and implied, sorts their names and throws
   * if any exist. E.g. with `(:A => :B)` stored and `(:C => :A)` added, `A` is already
   * identifying, so the message lists `` `A` ``. With `(:B => :D)` added instead, `B` is implied
   * by `A`, giving `` `B` ``.
   */
  private def validateImpliedLabelsAreNotIdentifying(nodeElementToAdd: NodeElementType): Unit = {
    // Both parts are Sets, so a label found by both checks is reported once.
    val clashingLabels =
      entries.collect {
        case entry: NodeElementType if entry.additionalLabels.contains(nodeElementToAdd.identifyingLabel) =>
          nodeElementToAdd.identifyingLabel
      }
        .++(nodeElementToAdd.additionalLabels.filter(label => nodeElementTypesByLabel.contains(label)))
        .map(_.name)
        .toSeq
        .sorted

    if (clashingLabels.nonEmpty) {
      val labelsStr = clashingLabels.map(s => s"`$s`").mkString(", ")
      throw new SyntaxException(
        GqlHelper.getGql42001_22NC4(clashingLabels.asJava, 0, 0, 0),
        s"The label(s) $labelsStr are defined as both identifying and implied."
      )
    }
  }

  /**
   * Finds the first existence or property-type constraint in this state whose target, addressed by
   * plain or identifying label, equals `elementName`. Other reference kinds never match.
   */
  private def independentConstraintForElementType[T <: StaticElementTypeName](
    elementName: T
  ): Option[GraphTypeCreateConstraint] = constraints.find(constraint =>
    (constraint.reference match {
      case NodeElementTypeReferenceByIdentifyingLabel(label) =>
        elementName == label
      case RelationshipElementTypeReferenceByIdentifyingLabel(relType) =>
        elementName == relType
      case NodeElementTypeReferenceByLabel(label) =>
        elementName == label
      case RelationshipElementTypeReferenceByLabel(relType) =>
        elementName == relType
      case _ => false
    }) && (constraint.constraintType match {
      case ExistenceConstraint | _: PropertyTypeConstraint => true
      case _ => false
    })
  )
}

/**
 * Converts the database's constraint descriptors into a `GraphTypeState`.
 */
object GraphTypeState {

  /**
   * Reads the constraints through the context and converts them with `getExistingConstraints`.
   */
  def turnExistingConstraintsIntoGraphType(ctx: GraphTypeContext): GraphTypeState =
    turnExistingConstraintsIntoGraphType(getExistingConstraints(ctx))

  /**
   * Resolves each kernel descriptor's token ids into names via `tokens` before the conversion.
   */
  def turnExistingConstraintsIntoGraphType(
    constraints: java.util.List[org.neo4j.internal.schema.ConstraintDescriptor],
    tokens: org.neo4j.common.TokenNameLookup
  ): GraphTypeState = {
    val existingConstraintInfo = constraints.iterator().asScala.map(constraint => getExistingConstraint(constraint, tokens)).toList
    turnExistingConstraintsIntoGraphType(existingConstraintInfo)
  }

  /**
   * Dependent constraints are grouped by label or relationship type name, and each group is folded
   * into one element type. Every other constraint becomes a `GraphTypeCreateConstraint` that
   * references its target by identifying label when that name also has dependent constraints.
   */
  def turnExistingConstraintsIntoGraphType(
    existingConstraints: List[ExistingConstraintInfo]
  ): GraphTypeState = {
    // split the dependent constraints from the rest
    val (dependentConstraints, otherConstraints) =
      existingConstraints.partition(_.classification == GraphTypeDependence.DEPENDENT)

    // find all dependent constraints attached to nodes
    val (nodeDependentConstraints, relDependentConstraints) =
      // Node and relationship constraints are grouped separately, so a label and a relationship
      // type with the same name stay apart.
      dependentConstraints.partition(_.entityType == org.neo4j.common.EntityType.NODE)
    val nodeDependentConstraintsByLabel: Map[String, Seq[ExistingConstraintInfo]] = nodeDependentConstraints.groupBy(_.label)
    val dependentNodeLabels = nodeDependentConstraintsByLabel.keySet
    val relDependentConstraintsByRelType = relDependentConstraints.groupBy(_.label)
    val dependentRelTypes = relDependentConstraintsByRelType.keySet

    // turn the dependent node constraints to node types
    val nodeElemTypes = nodeDependentConstraintsByLabel.map {
      case (label, labelConstraints) =>
        val labelName = LabelName(label)(InputPosition.NONE)
        // turn all the property constraints to property types
        val (additionalLabels, propertyTypes) =
          // Folds every dependent constraint on one label into implied labels and property types;
          // any other constraint kind is an internal error.
          labelConstraints.foldLeft((Seq.empty[LabelName], List.empty[PropertyType]))((acc, constraint) => {
            val (labels, propertyTypes) = acc
            constraint.constraintType match {
              case PropertyExistenceExistingConstraint => (labels, updatePropertyTypeListWithPropertyExistenceConstraint(propertyTypes, constraint))
              case PropertyTypeExistingConstraint => (labels, updatePropertyTypeListWithPropertyTypeConstraint(propertyTypes, constraint))
              // A label existence constraint makes its enforced label an implied label of this
              // node type.
              case LabelExistenceExistingConstraint => (
                labels :+ LabelName(
                  constraint.enforcedLabel.getOrElse(
                    throw InvalidArgumentsException.internalError(
                      s"constraint has no enforced label",
                      "label existence constraints should have enforced label."
                    )
                  )
                )(InputPosition.NONE),
                propertyTypes
              )
              case err => throw InvalidArgumentsException.internalError(s"unexpected constraint type", s"$err was not expected as a dependent node constraint.")
            }
          })

        // The property helpers converge whatever order they see a property's constraints in.
        // Existence then type gives `T NOT NULL`, and type then existence gives the same, so the
        // unordered grouping is harmless.
        NodeElementType(labelName, additionalLabels.toSet, propertyTypes.toSet)
    }.toSet

    // turn the dependent relationship constraints to relationship types
    val relElemTypes = relDependentConstraintsByRelType.map {
      case (relType, labelConstraints) =>
        val relTypeName = RelTypeName(relType)(InputPosition.NONE)
        // turn all the property constraints to property types
        val (sourceNode, targetNode, propertyTypes) =
          // Accumulates at most one source and one target endpoint plus the property types; a
          // second source or target constraint for the same relationship type is an internal
          // error.
          labelConstraints.foldLeft((
            Option.empty[NodeElementTypeReferenceForRelationshipElementType],
            Option.empty[NodeElementTypeReferenceForRelationshipElementType],
            List.empty[PropertyType]
          ))((acc, constraint) => {
            val (src, tgt, propertyTypes) = acc
            constraint.constraintType match {
              case PropertyExistenceExistingConstraint => (src, tgt, updatePropertyTypeListWithPropertyExistenceConstraint(propertyTypes, constraint))
              case PropertyTypeExistingConstraint => (src, tgt, updatePropertyTypeListWithPropertyTypeConstraint(propertyTypes, constraint))
              case SourceLabelExistingConstraint =>
                if (src.isDefined)
                  throw InvalidArgumentsException.internalError(
                    s"multiple source label constraints for the same relationship type",
                    "there should only be one constraint for each end point of a relationship."
                  )
                else (Some(fetchEndpointLabelReference(constraint, dependentNodeLabels)), tgt, propertyTypes)
              case TargetLabelExistingConstraint =>
                if (tgt.isDefined)
                  throw InvalidArgumentsException.internalError(
                    s"multiple target label constraints for the same relationship type",
                    "there should only be one constraint for each end point of a relationship."
                  )
                else (src, Some(fetchEndpointLabelReference(constraint, dependentNodeLabels)), propertyTypes)
              case err => throw InvalidArgumentsException.internalError(s"unexpected constraint type", s"$err was not expected as a dependent relationship constraint.")
            }
          })

        // An endpoint without a label constraint becomes `EmptyNodeElementTypeReference`.
        RelationshipElementType(relTypeName, sourceNode.getOrElse(EmptyNodeElementTypeReference), targetNode.getOrElse(EmptyNodeElementTypeReference), propertyTypes.toSet)
    }.toSet

    // Every non-dependent constraint must carry properties, and missing ones are an internal
    // error. Its reference uses the identifying form when the name has dependent constraints: e.g.
    // a uniqueness constraint on `Person` becomes `(:Person =>)` if `Person` has a dependent
    // existence constraint, and otherwise `(:Person)`.
    val graphTypeCreateConstraint: Seq[GraphTypeCreateConstraint] = otherConstraints.map(constraint => {
      val properties = constraint.properties.getOrElse(throw InvalidArgumentsException.internalError(
        s"constraint has no properties", "all independent and undesignated constraints should have properties."
      )).map(name => PropertyKeyName(name)(InputPosition.NONE))
      val reference: GraphElementTypeReferenceForConstraint = {
        constraint.entityType match {
          case org.neo4j.common.EntityType.NODE =>
            val labelName = LabelName(constraint.label)(InputPosition.NONE)
            if (dependentNodeLabels.contains(constraint.label))
              NodeElementTypeReferenceByIdentifyingLabel(labelName)
            else
              NodeElementTypeReferenceByLabel(labelName)
          case org.neo4j.common.EntityType.RELATIONSHIP =>
            val relTypeName = RelTypeName(constraint.label)(InputPosition.NONE)
            if (dependentRelTypes.contains(constraint.label))
              RelationshipElementTypeReferenceByIdentifyingLabel(relTypeName)
            else
              RelationshipElementTypeReferenceByLabel(relTypeName)
        }
      }
      // Only the four property-based kinds can be independent; label existence and endpoint
      // constraints reaching here are internal errors.
      val constraintType: GraphTypeConstraintType = constraint.constraintType match {
        case PropertyUniquenessExistingConstraint => UniquenessConstraint
        case KeyExistingConstraint => KeyConstraint
        case PropertyExistenceExistingConstraint => ExistenceConstraint
        case PropertyTypeExistingConstraint => PropertyTypeConstraint(getCypherTypeFromPropertyType(constraint))
        case err => throw InvalidArgumentsException.internalError(s"unexpected constraint type", s"$err was not expected as an independent or undesignated constraint.")
      }

      // Keeps the database's constraint name so that later drops by name can find it.
      GraphTypeCreateConstraint(Some(constraint.name), reference, ArraySeq.from(properties), constraintType, NoOptions)
    })

    GraphTypeState(nodeElemTypes ++ relElemTypes, graphTypeCreateConstraint.toSet)
  }

  /**
   * Turns a property existence constraint into a non-null property type. E.g. for `age`, an empty
   * list gives `[age: ANY NOT NULL]`, while an existing `age: INTEGER` becomes `INTEGER NOT NULL`.
   * Only the first property name is read.
   */
  private def updatePropertyTypeListWithPropertyExistenceConstraint(
    propertyTypes: List[PropertyType],
    constraint: ExistingConstraintInfo
  ): List[PropertyType] = {
    // Property existence constraints should only be defined on a single property only
    val property = constraint.properties.getOrElse(throw InvalidArgumentsException.internalError(
      s"constraint has no properties", "property existence constraints should have properties."
    )).head
    val existingPropType = propertyTypes.find(_.name.name == property)
    val newPropType =
      existingPropType.map(propType => {
        val newPropertyType = propType.propertyType.withIsNullable(false)
        propType.copy(propertyType = newPropertyType)
      }).getOrElse(PropertyType(
        PropertyKeyName(property)(InputPosition.NONE),
        AnyType(isNullable = false)(InputPosition.NONE)
      ))

    // `diff` removes the old entry and the replacement is appended, so each property appears once;
    // order does not matter, as the caller turns the list into a Set.
    propertyTypes.diff(existingPropType.toList) :+ newPropType
  }

  /**
   * Turns a property type constraint into a property type. If the property was already present,
   * for instance from an existence constraint, the type is made non-null; otherwise the
   * nullability from `asCypherType` is kept.
   */
  private def updatePropertyTypeListWithPropertyTypeConstraint(
    propertyTypes: List[PropertyType],
    constraint: ExistingConstraintInfo
  ): List[PropertyType] = {
    // Property type constraints should only be defined on a single property only
    val property = constraint.properties.getOrElse(throw InvalidArgumentsException.internalError(
      s"constraint has no properties", "property type constraints should have properties."
    )).head
    val existingPropType = propertyTypes.find(_.name.name == property)
    val cypherType = getCypherTypeFromPropertyType(constraint)
    val newPropType =
      existingPropType.map(propType => {
        val newPropertyType = cypherType.withIsNullable(false)
        propType.copy(propertyType = newPropertyType)
      }).getOrElse(PropertyType(
        PropertyKeyName(property)(InputPosition.NONE),
        cypherType
      ))

    propertyTypes.diff(existingPropType.toList) :+ newPropType
  }

  /**
   * Maps the kernel's property type set to a `CypherType` via `asCypherType`; a constraint without
   * one is an internal error.
   */
  private def getCypherTypeFromPropertyType(
    constraint: ExistingConstraintInfo
  ): CypherType = {
    val propertyTypeSet = constraint.propertyType.getOrElse(throw InvalidArgumentsException.internalError(
      s"constraint has no property type", "property type constraints should have property types."
    ))
    asCypherType(propertyTypeSet)
  }

  /**
   * Builds a relationship endpoint reference from a source or target label constraint. It is by
   * identifying label if that label has dependent node constraints, and by plain label otherwise.
   */
  private def fetchEndpointLabelReference(
    constraint: ExistingConstraintInfo,
    dependentNodeLabels: Set[String]
  ): NodeElementTypeReferenceForRelationshipElementType = {
    val enforcedLabel = constraint.enforcedLabel.getOrElse(throw InvalidArgumentsException.internalError(
      s"constraint has no enforced label", "endpoint label constraints should have enforced label."
    ))
    val enforcedLabelName = LabelName(enforcedLabel)(InputPosition.NONE)
    if (dependentNodeLabels.contains(enforcedLabel))
      NodeElementTypeReferenceByIdentifyingLabel(enforcedLabelName)
    else
      NodeElementTypeReferenceByLabel(enforcedLabelName)
  }

  /**
   * Flattens a kernel descriptor into `ExistingConstraintInfo`, resolving token ids to names
   * through `tokens`.
   */
  private def getExistingConstraint(
    cst: org.neo4j.internal.schema.ConstraintDescriptor,
    tokens: org.neo4j.common.TokenNameLookup
  ): ExistingConstraintInfo = {
    // Only endpoint label constraints carry an endpoint type, which `getConstraintType` needs to
    // tell source from target.
    val endpointType =
      if (cst.isRelationshipEndpointLabelConstraint)
        Some(cst.asRelationshipEndpointLabelConstraint().endpointType())
      else None

    // Only the first entity token name is kept as the constraint's label or relationship type.
    val labelOrType = tokens.entityTokensGetNames(
      cst.schema().entityType(),
      cst.schema().getEntityTokenIds
    ).head

    // A constraint without properties, such as a label existence or endpoint constraint, gets
    // `None` rather than an empty list.
    val properties =
      if (cst.schema.getPropertyIds.length > 0)
        Some(cst.schema.getPropertyIds.map(id => tokens.propertyKeyGetName(id)).toList)
      else None

    val propertyType =
      if (cst.isPropertyTypeConstraint)
        Some(cst.asPropertyTypeConstraint().propertyType())
      else None

    // The enforced label comes from the required label of a label existence constraint or the
    // endpoint label of an endpoint constraint; other kinds have none.
    val enforcedLabel =
      if (cst.isNodeLabelExistenceConstraint)
        Some(tokens.labelGetName(cst.asNodeLabelExistenceConstraint().requiredLabelId()))
      else if (cst.isRelationshipEndpointLabelConstraint)
        Some(tokens.labelGetName(cst.asRelationshipEndpointLabelConstraint().endpointLabelId()))
      else None

    ExistingConstraintInfo(
      getConstraintType(cst.`type`, endpointType),
      cst.graphTypeDependence(),
      cst.schema.entityType,
      cst.getName,
      labelOrType,
      properties,
      propertyType,
      enforcedLabel
    )
  }

  /**
   * Builds the same records from the context's descriptors and their precomputed info, turning an
   * empty property list into `None` via `filterNot`, as `getExistingConstraint` does.
   */
  private[schema] def getExistingConstraints(ctx: GraphTypeContext): List[ExistingConstraintInfo] = {
    ctx.getAllConstraints().toList.map {
      case (descriptor, info) =>
        ExistingConstraintInfo(
          getConstraintType(descriptor.`type`, info.endPointType),
          descriptor.graphTypeDependence,
          descriptor.schema.entityType,
          descriptor.getName,
          info.labelsOrTypes.head,
          Some(info.properties).filterNot(_.isEmpty),
          if (descriptor.isPropertyTypeConstraint)
            Some(descriptor.asPropertyTypeConstraint().propertyType())
          else None,
          info.enforcedLabel
        )
    }
  }

  /**
   * Maps kernel constraint types to the local kinds. Endpoint label constraints need a START or
   * END endpoint type to become source or target constraints; any other endpoint value is an
   * internal error.
   */
  private def getConstraintType(kernelConstraintType: ConstraintType, endPointType: Option[org.neo4j.internal.schema.EndpointType]): ExistingConstraintType = kernelConstraintType match {
    case ConstraintType.UNIQUE => PropertyUniquenessExistingConstraint
    case ConstraintType.UNIQUE_EXISTS => KeyExistingConstraint
    case ConstraintType.EXISTS => PropertyExistenceExistingConstraint
    case ConstraintType.PROPERTY_TYPE => PropertyTypeExistingConstraint
    case ConstraintType.NODE_LABEL_EXISTENCE => LabelExistenceExistingConstraint
    case ConstraintType.RELATIONSHIP_ENDPOINT_LABEL => endPointType match {
      case Some(org.neo4j.internal.schema.EndpointType.START) => SourceLabelExistingConstraint
      case Some(org.neo4j.internal.schema.EndpointType.END) => TargetLabelExistingConstraint
      case _ => throw InvalidArgumentsException.internalError(
        s"Invalid end point type for source or target label constraints",
        s"ConstraintType $kernelConstraintType and EndpointType $endPointType."
      )
    }
  }
}
