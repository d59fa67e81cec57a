/*
 * Turns graph type SET, ADD, DROP and ALTER requests into schema constraint commands. Each public
 * entry point reads the database's current constraints through GraphTypeState. ADD, DROP and ALTER
 * first rebuild a graph type from those constraints and apply the request to it. Wanted and
 * existing state then go to getConstraintChanges, which yields the existing constraints to drop
 * plus the element-type parts and standalone constraints not yet covered. The private builders
 * turn that remainder into ConstraintCommand.Create values, while the options of standalone
 * constraints are validated and their notifications collected; the commands are only returned, as
 * one triple.
 */
package org.neo4j.cypher.internal.schema

import org.neo4j.common.EntityType
import org.neo4j.cypher.internal.CypherVersion
import org.neo4j.cypher.internal.SchemaCommandRuntime.checkTypes
import org.neo4j.cypher.internal.ast.Options
import org.neo4j.cypher.internal.expressions.LabelName
import org.neo4j.cypher.internal.logical.plans
import org.neo4j.cypher.internal.logical.plans.EmptyNodeElementTypeReference
import org.neo4j.cypher.internal.logical.plans.ExistenceConstraint
import org.neo4j.cypher.internal.logical.plans.GraphElementTypeReferenceForConstraint
import org.neo4j.cypher.internal.logical.plans.GraphTypeConstraintType
import org.neo4j.cypher.internal.logical.plans.GraphTypeCreateConstraint
import org.neo4j.cypher.internal.logical.plans.GraphTypeEntry
import org.neo4j.cypher.internal.logical.plans.GraphTypeForAdd
import org.neo4j.cypher.internal.logical.plans.GraphTypeForAlter
import org.neo4j.cypher.internal.logical.plans.GraphTypeForDrop
import org.neo4j.cypher.internal.logical.plans.GraphTypeForSet
import org.neo4j.cypher.internal.logical.plans.KeyConstraint
import org.neo4j.cypher.internal.logical.plans.NodeElementType
import org.neo4j.cypher.internal.logical.plans.NodeElementTypeReferenceByIdentifyingLabel
import org.neo4j.cypher.internal.logical.plans.NodeElementTypeReferenceByLabel
import org.neo4j.cypher.internal.logical.plans.NodeElementTypeReferenceForConstraint
import org.neo4j.cypher.internal.logical.plans.NodeElementTypeReferenceForRelationshipElementType
import org.neo4j.cypher.internal.logical.plans.PropertyType
import org.neo4j.cypher.internal.logical.plans.PropertyTypeConstraint
import org.neo4j.cypher.internal.logical.plans.RelationshipElementType
import org.neo4j.cypher.internal.logical.plans.RelationshipElementTypeReferenceForConstraint
import org.neo4j.cypher.internal.logical.plans.UniquenessConstraint
import org.neo4j.cypher.internal.notification.InternalNotification
import org.neo4j.cypher.internal.optionsmap.IndexBackedConstraintsOptionsConverter
import org.neo4j.cypher.internal.optionsmap.PropertyExistenceOrTypeConstraintOptionsConverter
import org.neo4j.cypher.internal.procs.PropertyTypeMapper.asPropertyTypeSet
import org.neo4j.cypher.internal.runtime.IndexProviderContext
import org.neo4j.cypher.internal.util.symbols.AnyType
import org.neo4j.internal.schema.AllIndexProviderDescriptors
import org.neo4j.internal.schema.EndpointType
import org.neo4j.internal.schema.GraphTypeDependence
import org.neo4j.internal.schema.SchemaCommand.ConstraintCommand
import org.neo4j.internal.schema.SchemaDescriptor
import org.neo4j.internal.schema.constraints.ConstraintDescriptorFactory
import org.neo4j.internal.schema.constraints.PropertyTypeSet
import org.neo4j.values.virtual.MapValue

import scala.jdk.CollectionConverters.SeqHasAsJava

object GraphTypeService {
  /**
   * Result of each entry point: constraints to drop, constraints to create, and notifications
   * raised while validating the options of standalone key and uniqueness constraints.
   */
  type GraphTypeChangeCommands = (Set[ConstraintCommand.Drop], Set[ConstraintCommand.Create], Set[InternalNotification])

  /**
   * Replaces the whole graph type: any existing constraint the requested graph type does not cover
   * is dropped, and only the parts not yet present are created.
   */
  def getSetCommands(
    ctx: GraphTypeContext,
    graphType: GraphTypeForSet,
    params: MapValue
  ): GraphTypeChangeCommands = {
    // An empty SET clears the graph type, so every existing constraint is dropped, independent
    // ones included, and nothing is created or validated.
    if (graphType.elementTypes.isEmpty && graphType.constraints.isEmpty) {
      val dropCommands = GraphTypeState.getExistingConstraints(ctx)
        .map { constraint => new ConstraintCommand.Drop(constraint.name, false) }

      (dropCommands.toSet, Set.empty, Set.empty)
    } else {
      // The three-argument overload reads the existing constraints itself before comparing.
      val (constraintsToDrop, elementTypesToCreate, constraintsToCreate) =
        getConstraintChanges(graphType.elementTypes, graphType.constraints, ctx)

      val dropCommands = constraintsToDrop.map { constraint => new ConstraintCommand.Drop(constraint.name, false) }
      // Each uncovered node or relationship element type expands into existence, property type,
      // implied label and endpoint constraints; folding into a Set merges them with the standalone
      // commands built below.
      val elementConstraints = elementTypesToCreate.foldLeft(Set.empty[ConstraintCommand.Create]) {
        case (constraints, net: plans.NodeElementType) => constraints ++ createNodeElementTypeConstraints(net)
        case (constraints, ret: plans.RelationshipElementType) =>
          constraints ++ createRelationshipElementTypeConstraints(ret)
      }
      // Each standalone constraint yields exactly one create command; notifications from
      // validating its options are accumulated alongside.
      val (graphConstraints, notifications) = constraintsToCreate.foldLeft(
        (Set.empty[ConstraintCommand.Create], Set.empty[InternalNotification])
      ) {
        case ((constraintCommands, notifications), constraint) =>
          val (newCmd, newNotifications) =
            createGraphTypeConstraints(constraint, params)
          (constraintCommands + newCmd, notifications ++ newNotifications)
      }

      (dropCommands.toSet, elementConstraints ++ graphConstraints, notifications)
    }
  }

  /**
   * Merges the requested entries into the graph type rebuilt from the existing constraints, then
   * creates only what the merged type still lacks. The drop part of the comparison is discarded,
   * so ADD never removes a constraint. The same existingConstraints list feeds both the rebuild
   * and the comparison.
   */
  def getAddCommands(
    ctx: GraphTypeContext,
    graphType: GraphTypeForAdd,
    params: MapValue
  ): GraphTypeChangeCommands = {
    val existingConstraints = GraphTypeState.getExistingConstraints(ctx)

    val existingGraphType = GraphTypeState.turnExistingConstraintsIntoGraphType(existingConstraints)
    val updatedGraphType = existingGraphType.add(graphType.elementTypes, graphType.constraints)

    val (_, elementTypesToCreate, constraintsToCreate) =
      getConstraintChanges(updatedGraphType.entries, updatedGraphType.constraints, ctx, existingConstraints)

    val elementConstraints = elementTypesToCreate.foldLeft(Set.empty[ConstraintCommand.Create]) {
      case (constraints, net: plans.NodeElementType) => constraints ++ createNodeElementTypeConstraints(net)
      case (constraints, ret: plans.RelationshipElementType) =>
        constraints ++ createRelationshipElementTypeConstraints(ret)
    }
    val (graphConstraints, notifications) = constraintsToCreate.foldLeft(
      (Set.empty[ConstraintCommand.Create], Set.empty[InternalNotification])
    ) {
      case ((constraintCommands, notifications), constraint) =>
        val (newCmd, newNotifications) = createGraphTypeConstraints(constraint, params)
        (constraintCommands + newCmd, notifications ++ newNotifications)
    }

    (Set.empty[ConstraintCommand.Drop], elementConstraints ++ graphConstraints, notifications)
  }

  /**
   * Removes the requested entries from the rebuilt graph type; any existing constraint that the
   * reduced type no longer covers is dropped. The create parts are ignored, so DROP never adds
   * constraints, and no options are validated, which is why no params are taken.
   */
  def getDropCommands(
    ctx: GraphTypeContext,
    graphType: GraphTypeForDrop
  ): GraphTypeChangeCommands = {
    val existingConstraints = GraphTypeState.getExistingConstraints(ctx)

    val existingGraphType = GraphTypeState.turnExistingConstraintsIntoGraphType(existingConstraints)
    // drop also receives the raw existing constraints, alongside the element types and constraints
    // named in the request.
    val updatedGraphType = existingGraphType.drop(existingConstraints, graphType.elementTypes, graphType.constraints)

    val (constraintsToDrop, _, _) =
      getConstraintChanges(updatedGraphType.entries, updatedGraphType.constraints, ctx, existingConstraints)

    val dropCommands = constraintsToDrop.map(constraint => new ConstraintCommand.Drop(constraint.name, false))
    (dropCommands.toSet, Set.empty[ConstraintCommand.Create], Set.empty[InternalNotification])
  }

  /**
   * Applies the altered element types to the rebuilt graph type and returns both sides of the
   * difference: existing constraints the altered type no longer covers are dropped, and uncovered
   * parts are created. Only graphType.elementTypes is passed to alter.
   */
  def getAlterCommands(
    ctx: GraphTypeContext,
    graphType: GraphTypeForAlter,
    params: MapValue
  ): GraphTypeChangeCommands = {
    val existingConstraints = GraphTypeState.getExistingConstraints(ctx)

    val existingGraphType = GraphTypeState.turnExistingConstraintsIntoGraphType(existingConstraints)
    val updatedGraphType = existingGraphType.alter(graphType.elementTypes)

    val (constraintsToDrop, elementTypesToCreate, constraintsToCreate) =
      getConstraintChanges(updatedGraphType.entries, updatedGraphType.constraints, ctx, existingConstraints)

    val dropCommands = constraintsToDrop.map(constraint => new ConstraintCommand.Drop(constraint.name, false))
    val elementConstraints = elementTypesToCreate.foldLeft(Set.empty[ConstraintCommand.Create]) {
      case (constraints, net: plans.NodeElementType) => constraints ++ createNodeElementTypeConstraints(net)
      case (constraints, ret: plans.RelationshipElementType) =>
        constraints ++ createRelationshipElementTypeConstraints(ret)
    }
    val (graphConstraints, notifications) = constraintsToCreate.foldLeft(
      (Set.empty[ConstraintCommand.Create], Set.empty[InternalNotification])
    ) {
      case ((constraintCommands, notifications), constraint) =>
        val (newCmd, newNotifications) = createGraphTypeConstraints(constraint, params)
        (constraintCommands + newCmd, notifications ++ newNotifications)
    }

    (dropCommands.toSet, elementConstraints ++ graphConstraints, notifications)
  }

  /**
   * Expands a node element type into per-property constraints keyed on its identifying label. For
   * example, `foo STRING NOT NULL` gives an existence and a STRING type constraint, a nullable
   * `bar INTEGER` gives only a type constraint, and a nullable `baz ANY` gives none. Every command
   * here is built with a null name.
   */
  private def createNodeElementTypeConstraints(net: NodeElementType): Set[ConstraintCommand.Create] = {
    val constraints = net.propertyTypes.foldLeft(Set.empty[ConstraintCommand.Create])((constraints, pt) => {
      val existenceConstraint =
        // A non-nullable property needs an existence constraint.
        if (!pt.propertyType.isNullable) {
          Some(new ConstraintCommand.Create.NodeExistence(
            null,
            net.identifyingLabel.name,
            pt.name.name,
            true,
            false
          ))
        } else None

      // ANY places no restriction on values, so no type constraint is emitted for it.
      val typeConstraint = if (!pt.propertyType.isInstanceOf[AnyType]) {
        Some(new ConstraintCommand.Create.NodePropertyType(
          null,
          net.identifyingLabel.name,
          pt.name.name,
          asPropertyTypeSet(pt.propertyType),
          true,
          false
        ))
      } else None

      constraints ++ existenceConstraint ++ typeConstraint
    })

    // Each additional label becomes a label-existence constraint: a node with the identifying
    // label must also carry that label.
    net.additionalLabels.foldLeft(constraints) {
      case (constraints, impliedLabel) =>
        constraints + new ConstraintCommand.Create.NodeLabelExistence(
          null,
          net.identifyingLabel.name,
          impliedLabel.name,
          false
        )
    }
  }

  /**
   * Same property expansion as for nodes, keyed on the relationship's identifying label. It is
   * followed by one endpoint-label constraint for each endpoint reference that names a label.
   */
  private def createRelationshipElementTypeConstraints(ret: RelationshipElementType): Set[ConstraintCommand.Create] = {
    val propertyConstraints = ret.propertyTypes.foldLeft(Set.empty[ConstraintCommand.Create])((constraints, pt) => {
      val existenceConstraint =
        if (!pt.propertyType.isNullable) {
          Some(new ConstraintCommand.Create.RelationshipExistence(
            null,
            ret.identifyingLabel.name,
            pt.name.name,
            true,
            false
          ))
        } else None

      val typeConstraint = if (!pt.propertyType.isInstanceOf[AnyType]) {
        Some(new ConstraintCommand.Create.RelationshipPropertyType(
          null,
          ret.identifyingLabel.name,
          pt.name.name,
          asPropertyTypeSet(pt.propertyType),
          true,
          false
        ))
      } else None

      constraints ++ existenceConstraint ++ typeConstraint
    })

    val sourceLabelName = getNodeReferenceLabelName(ret.sourceNode)
    // Folding over an Option adds zero or one START constraint; an empty source reference adds
    // none.
    val constraintsWithSourceLabels = sourceLabelName.foldLeft(propertyConstraints) {
      case (constraints, enforcedLabelName) =>
        constraints + new ConstraintCommand.Create.RelationshipEndpointLabel(
          null,
          ret.identifyingLabel.name,
          enforcedLabelName,
          EndpointType.START,
          false
        )
    }

    val targetLabelName = getNodeReferenceLabelName(ret.targetNode)
    // Likewise adds zero or one END constraint from the target reference.
    targetLabelName.foldLeft(constraintsWithSourceLabels) {
      case (constraints, enforcedLabelName) =>
        constraints + new ConstraintCommand.Create.RelationshipEndpointLabel(
          null,
          ret.identifyingLabel.name,
          enforcedLabelName,
          EndpointType.END,
          false
        )
    }
  }

  /**
   * Extracts the label named by an endpoint reference; the empty reference yields None, which
   * means no endpoint constraint is built or matched.
   */
  private def getNodeReferenceLabelName(node: NodeElementTypeReferenceForRelationshipElementType): Option[String] = {
    val maybeLabel: Option[LabelName] = node match {
      case EmptyNodeElementTypeReference                     => None
      case label: NodeElementTypeReferenceByLabel            => Some(label.labelName)
      case label: NodeElementTypeReferenceByIdentifyingLabel => Some(label.labelName)
    }

    maybeLabel.map(enforcedLabel => enforcedLabel.name)
  }

  /**
   * The option converters need an index provider context; this one ignores all four arguments and
   * always returns UNDECIDED.
   */
  private def indexContext: IndexProviderContext =
    (_, _, _, _) => AllIndexProviderDescriptors.UNDECIDED

  /**
   * Maps one standalone graph type constraint to exactly one create command. Key and uniqueness
   * constraints have their options validated through the index-backed converter and return its
   * notifications. Existence and property type constraints run the existence-or-type converter,
   * discard its result and return no notifications. An absent name is passed on as null.
   */
  private def createGraphTypeConstraints(
    constraint: GraphTypeCreateConstraint,
    params: MapValue
  ): (ConstraintCommand.Create, Set[InternalNotification]) = {
    val labelOrTypeName = getElementReferenceLabelOrTypeName(constraint.reference)
    // Converted to a Java list for the command constructors; the order of the wanted properties is
    // kept.
    val propertyNames = constraint.properties.map(p => p.name).asJava
    constraint.constraintType match {
      case KeyConstraint =>
        val notifications = validateIndexBackedOptions("key", constraint.options, params)
        val cmd = constraint.reference match {
          case _: NodeElementTypeReferenceForConstraint =>
            new ConstraintCommand.Create.NodeKey(
              constraint.name.orNull,
              labelOrTypeName,
              propertyNames,
              false
            )
          case _: RelationshipElementTypeReferenceForConstraint =>
            new ConstraintCommand.Create.RelationshipKey(
              constraint.name.orNull,
              labelOrTypeName,
              propertyNames,
              false
            )
        }
        (cmd, notifications)
      case UniquenessConstraint =>
        val notifications = validateIndexBackedOptions("property uniqueness", constraint.options, params)
        val cmd = constraint.reference match {
          case _: NodeElementTypeReferenceForConstraint =>
            new ConstraintCommand.Create.NodeUniqueness(
              constraint.name.orNull,
              labelOrTypeName,
              propertyNames,
              false
            )
          case _: RelationshipElementTypeReferenceForConstraint =>
            new ConstraintCommand.Create.RelationshipUniqueness(
              constraint.name.orNull,
              labelOrTypeName,
              propertyNames,
              false
            )
        }
        (cmd, notifications)
      case ExistenceConstraint =>
        // Called for its validation only; the converted value is not kept.
        new PropertyExistenceOrTypeConstraintOptionsConverter("graph type", "existence", indexContext).convert(
          CypherVersion.Cypher25,
          constraint.options,
          params
        )
        val cmd = constraint.reference match {
          case _: NodeElementTypeReferenceForConstraint =>
            // Existence and type commands hold a single property, so only the first wanted
            // property name is used.
            new ConstraintCommand.Create.NodeExistence(
              constraint.name.orNull,
              labelOrTypeName,
              propertyNames.getFirst,
              false,
              false
            )
          case _: RelationshipElementTypeReferenceForConstraint =>
            new ConstraintCommand.Create.RelationshipExistence(
              constraint.name.orNull,
              labelOrTypeName,
              propertyNames.getFirst,
              false,
              false
            )
        }
        (cmd, Set.empty)
      // The matched PropertyTypeConstraint carries the Cypher type, which asPropertyTypeSet
      // translates into the stored type set.
      case t: PropertyTypeConstraint =>
        new PropertyExistenceOrTypeConstraintOptionsConverter("graph type", "type", indexContext).convert(
          CypherVersion.Cypher25,
          constraint.options,
          params
        )
        val cmd = constraint.reference match {
          case _: NodeElementTypeReferenceForConstraint =>
            new ConstraintCommand.Create.NodePropertyType(
              constraint.name.orNull,
              labelOrTypeName,
              propertyNames.getFirst,
              asPropertyTypeSet(t.propertyType),
              false,
              false
            )
          case _: RelationshipElementTypeReferenceForConstraint =>
            new ConstraintCommand.Create.RelationshipPropertyType(
              constraint.name.orNull,
              labelOrTypeName,
              propertyNames.getFirst,
              asPropertyTypeSet(t.propertyType),
              false,
              false
            )
        }
        (cmd, Set.empty)
    }
  }

  /**
   * Node references give their label and relationship references their relationship type name; the
   * result fills the command's label-or-type argument.
   */
  private def getElementReferenceLabelOrTypeName(reference: GraphElementTypeReferenceForConstraint): String = {
    reference match {
      case r: NodeElementTypeReferenceForConstraint =>
        r.labelName.name
      case r: RelationshipElementTypeReferenceForConstraint =>
        r.relTypeName.name
    }
  }

  /**
   * Runs option conversion under Cypher 25 only to collect notifications; the converted options
   * are discarded. With constraintType "key", the description passed to the converter reads "graph
   * type key constraint".
   */
  private def validateIndexBackedOptions(
    constraintType: String,
    options: Options,
    params: MapValue
  ): Set[InternalNotification] = {
    val (_, notifications) = new IndexBackedConstraintsOptionsConverter(
      s"graph type $constraintType constraint",
      indexContext
    ).convert(
      CypherVersion.Cypher25,
      options,
      params
    ).toOptionNotification
    notifications
  }

  /*
   * Compares the wanted graph type with the existing constraints and returns
   * the existing constraints to drop, the element types still to create and the constraints still to create.
   */
  private[schema] def getConstraintChanges(
    wantedElementTypes: Set[plans.GraphTypeEntry],
    wantedConstraints: Set[plans.GraphTypeCreateConstraint],
    ctx: GraphTypeContext
  ): (List[ExistingConstraintInfo], Set[plans.GraphTypeEntry], Set[plans.GraphTypeCreateConstraint]) =
    // Reads the existing constraints from ctx and delegates; getSetCommands uses this form.
    getConstraintChanges(
      wantedElementTypes,
      wantedConstraints,
      ctx,
      GraphTypeState.getExistingConstraints(ctx)
    )

  /**
   * Apart from asking ctx for generated names of unnamed wanted constraints, the comparison works
   * only on the supplied sets and the existingConstraints list.
   */
  private def getConstraintChanges(
    wantedElementTypes: Set[plans.GraphTypeEntry],
    wantedConstraints: Set[plans.GraphTypeCreateConstraint],
    ctx: GraphTypeContext,
    existingConstraints: List[ExistingConstraintInfo]
  ): (List[ExistingConstraintInfo], Set[plans.GraphTypeEntry], Set[plans.GraphTypeCreateConstraint]) = {
    /*
     * There's not a one-to-one mapping from a graph type to db constraints, so we need to check
     * each part of the graph type against the existing constraints.
     *
     * Constraints aren't required to have names at this point, so an unnamed wanted constraint is compared
     * against the name that would be generated for it.
     *
     *
     * Finding the things that don't need updating
     * -------------------------------------------
     *
     * A dependent constraint is considered "satisfied" if it matches a part of a wanted element type.
     *
     * For example, if we have a constraint stating that any node with the label 'A' must also have the label 'B', and
     * a graph type node element with identifying label 'A' implies 'B', we've already satisfied the constraint.
     *
     * The same principle works for all the element type components. A property type `foo STRING` for nodes with the
     * label `A` is considered satisfied if there's a constraint stating `A.foo IS ::STRING`.
     * Similarly, the source and target nodes of a relationship element type are satisfied by constraints stating
     * that the relationship always has a starting node or an end node with the given label.
     *
     * In practice, this is done by traversing each element type component and checking whether a constraint
     * exists that satisfies it.
     *
     *
     * What this method returns
     * ------------------------
     *
     * Any constraint that exists in the db but isn't satisfied as described above is dropped.
     *
     * Any element type component that isn't considered satisfied will need to be created. This is done by trimming
     * off the elements that *are* considered satisfied. Wanted independent constraints are created
     * unless an equal one already exists.
     */

    val constraintsToDrop = existingConstraints.filterNot {
      // Dependent constraints belong to element types, so they survive only if some wanted element
      // type covers them. Every other classification survives only by matching a wanted standalone
      // constraint, including its name.
      case constraintToMaybeDrop if constraintToMaybeDrop.classification == GraphTypeDependence.DEPENDENT =>
        wantedElementTypes.exists(gte => checkDependentConstraintsExists(constraintToMaybeDrop, gte))
      case constraintToMaybeDrop =>
        wantedConstraints.exists(gtc => checkUndesignatedAndIndependentConstraintsExists(constraintToMaybeDrop, gtc, ctx))
    }
    val elementTypesToCreate: Set[GraphTypeEntry] =
      // flatMap over Option removes element types that are fully covered and keeps the rest
      // trimmed to their uncovered parts.
      wantedElementTypes.flatMap {
        case net: NodeElementType =>
          // Only dependent node constraints on the same identifying label can cover parts of this
          // element type.
          val relevantExistingConstraints =
            existingConstraints.filter(constraint =>
              constraint.classification == GraphTypeDependence.DEPENDENT &&
                constraint.entityType == EntityType.NODE && constraint.label == net.identifyingLabel.name
            )

          // An implied label is covered when any relevant constraint enforces that label. For
          // example, wanted A implying B and C, with an existing A-requires-B constraint, leaves
          // only C to create.
          val filteredAdditionalLabels =
            net.additionalLabels.filterNot(ln =>
              relevantExistingConstraints.exists(constraint =>
                constraint.enforcedLabel.exists(el => el == ln.name)
              )
            )
          val filteredPropTypes =
            updatePropertyTypes(net.propertyTypes, relevantExistingConstraints)

          // A node type with neither labels nor properties left needs nothing created and is
          // removed.
          if (filteredAdditionalLabels.isEmpty && filteredPropTypes.isEmpty) None
          else Some(net.copy(additionalLabels = filteredAdditionalLabels, propertyTypes = filteredPropTypes))

        case ret: RelationshipElementType =>
          val relevantExistingConstraints =
            existingConstraints.filter(constraint =>
              constraint.classification == GraphTypeDependence.DEPENDENT &&
                constraint.entityType == EntityType.RELATIONSHIP && constraint.label == ret.identifyingLabel.name
            )

          // A covered endpoint is replaced by the empty reference, which the relationship builder
          // skips; an endpoint that was already empty stays empty.
          val sourceLabelConstraintExist =
            relevantExistingConstraints.exists(constraint =>
              constraint.constraintType.equals(SourceLabelExistingConstraint) &&
                checkEndPointReference(constraint.enforcedLabel, ret.sourceNode)
            )
          val sourceNode = if (sourceLabelConstraintExist) EmptyNodeElementTypeReference else ret.sourceNode
          val targetLabelConstraintExist =
            relevantExistingConstraints.exists(constraint =>
              constraint.constraintType.equals(TargetLabelExistingConstraint) &&
                checkEndPointReference(constraint.enforcedLabel, ret.targetNode)
            )
          val targetNode = if (targetLabelConstraintExist) EmptyNodeElementTypeReference else ret.targetNode
          val filteredPropTypes =
            updatePropertyTypes(ret.propertyTypes, relevantExistingConstraints)

          // The relationship type leaves the create set only when both endpoints and all its
          // properties are covered.
          if (
            sourceNode == EmptyNodeElementTypeReference &&
            targetNode == EmptyNodeElementTypeReference &&
            filteredPropTypes.isEmpty
          ) None
          else Some(ret.copy(sourceNode = sourceNode, targetNode = targetNode, propertyTypes = filteredPropTypes))
      }

    // Standalone constraints are compared only against non-dependent existing ones, so a dependent
    // constraint of the same shape does not count as already present.
    val constraintsToCreate = wantedConstraints.filterNot(gtc =>
      existingConstraints.exists(constraint =>
        constraint.classification != GraphTypeDependence.DEPENDENT &&
          checkUndesignatedAndIndependentConstraintsExists(constraint, gtc, ctx)
      )
    )

    (constraintsToDrop, elementTypesToCreate, constraintsToCreate)
  }

  /**
   * True when the existing dependent constraint is implied by the given element type: same entity
   * kind and identifying label, plus a matching component for its constraint kind. Entries other
   * than node and relationship element types never cover anything.
   */
  private def checkDependentConstraintsExists(
    existingConstraint: ExistingConstraintInfo,
    gte: GraphTypeEntry
  ): Boolean = gte match {
    case nodeElementType: NodeElementType =>
      existingConstraint.entityType == EntityType.NODE &&
      existingConstraint.label == nodeElementType.identifyingLabel.name &&
      (existingConstraint.constraintType match {
        // An existence constraint on A.foo is covered only if the element type declares foo as
        // non-nullable.
        case PropertyExistenceExistingConstraint =>
          checkElemTypeProperty(
            existingConstraint.properties,
            existingPropertyTypeCheck = ct => !ct.isNullable,
            nodeElementType.propertyTypes
          )
        // A type constraint is covered if the element type declares that property with a non-ANY
        // type that checkTypes accepts against the stored type set.
        case PropertyTypeExistingConstraint =>
          checkElemTypeProperty(
            existingConstraint.properties,
            existingPropertyTypeCheck =
              ct => !ct.isInstanceOf[AnyType] && existingConstraint.propertyType.exists(pts => checkTypes(ct, pts)),
            nodeElementType.propertyTypes
          )
        // A label-existence constraint is covered when its enforced label is one of the implied
        // labels.
        case LabelExistenceExistingConstraint =>
          existingConstraint.enforcedLabel.exists(el => nodeElementType.additionalLabels.exists(ln => el == ln.name))
        // Any other constraint kind cannot be covered by a node element type.
        case _ => false
      })
    case ret: RelationshipElementType =>
      existingConstraint.entityType == EntityType.RELATIONSHIP &&
      existingConstraint.label == ret.identifyingLabel.name &&
      (existingConstraint.constraintType match {
        case PropertyExistenceExistingConstraint =>
          checkElemTypeProperty(
            existingConstraint.properties,
            existingPropertyTypeCheck = ct => !ct.isNullable,
            ret.propertyTypes
          )
        case PropertyTypeExistingConstraint =>
          checkElemTypeProperty(
            existingConstraint.properties,
            existingPropertyTypeCheck =
              ct => !ct.isInstanceOf[AnyType] && existingConstraint.propertyType.exists(pts => checkTypes(ct, pts)),
            ret.propertyTypes
          )
        // Endpoint constraints are checked against the matching end only: a START label against
        // the source, an END label against the target.
        case SourceLabelExistingConstraint =>
          checkEndPointReference(existingConstraint.enforcedLabel, ret.sourceNode)
        case TargetLabelExistingConstraint =>
          checkEndPointReference(existingConstraint.enforcedLabel, ret.targetNode)
        case _ => false
      })
    case _ => false
  }

  /**
   * Matches an existing non-dependent constraint to a wanted standalone one. They need the same
   * kind (and an accepted type for type constraints), the same entity kind and label or
   * relationship type, an identical property list in the same order, and the same name. An unnamed
   * wanted constraint matches only an existing one whose name equals the generated name.
   */
  private def checkUndesignatedAndIndependentConstraintsExists(
    existingConstraint: ExistingConstraintInfo,
    gtcc: GraphTypeCreateConstraint,
    ctx: GraphTypeContext
  ): Boolean =
    checkConstraintType(
      existingConstraint.constraintType,
      existingConstraint.propertyType,
      gtcc.constraintType
    ) &&
      checkConstraintReference(
        existingConstraint.label,
        existingConstraint.entityType,
        gtcc.reference
      ) &&
      existingConstraint.properties.exists(props => props == gtcc.properties.map(p => p.name)) &&
      gtcc.name.map(wantedName => existingConstraint.name == wantedName)
        .getOrElse(checkConstraintNameAgainstGenerated(existingConstraint.name, gtcc, ctx))

  /**
   * Looks only at the first property of the existing constraint, which is covered when some wanted
   * property has that name and passes the supplied type check. A constraint with no recorded
   * properties (None) is never covered.
   */
  private def checkElemTypeProperty(
    existingProperties: Option[List[String]],
    existingPropertyTypeCheck: org.neo4j.cypher.internal.util.symbols.CypherType => Boolean,
    wantedPropertyTypes: Set[PropertyType]
  ): Boolean = existingProperties.exists(props =>
    wantedPropertyTypes.exists(wpt => props.head == wpt.name.name && existingPropertyTypeCheck(wpt.propertyType))
  )

  /**
   * An endpoint constraint matches when its enforced label equals the label of either named
   * reference form; None or the empty reference never match.
   */
  private def checkEndPointReference(
    existingEnforcedLabel: Option[String],
    wantedReferenceNode: NodeElementTypeReferenceForRelationshipElementType
  ): Boolean = existingEnforcedLabel.exists(el =>
    wantedReferenceNode match {
      case wantedReferenceNode: NodeElementTypeReferenceByLabel =>
        el == wantedReferenceNode.labelName.name
      case wantedReferenceNode: NodeElementTypeReferenceByIdentifyingLabel =>
        el == wantedReferenceNode.labelName.name
      case EmptyNodeElementTypeReference => false
    }
  )

  /**
   * Pairs each existing kind with the wanted kind it can satisfy. Type constraints also need
   * checkTypes to accept the wanted type against the stored type set, and fail when no type set is
   * recorded.
   */
  private def checkConstraintType(
    existingConstraintType: ExistingConstraintType,
    existingPropertyType: Option[PropertyTypeSet],
    wantedConstraintType: GraphTypeConstraintType
  ): Boolean = {
    (existingConstraintType, wantedConstraintType) match {
      case (PropertyUniquenessExistingConstraint, UniquenessConstraint) => true
      case (KeyExistingConstraint, KeyConstraint)                       => true
      case (PropertyExistenceExistingConstraint, ExistenceConstraint)   => true
      case (PropertyTypeExistingConstraint, c: PropertyTypeConstraint) =>
        existingPropertyType.exists(pts => checkTypes(c.propertyType, pts))
      case _ => false
    }
  }

  /**
   * Node references need a NODE constraint on the same label; relationship references need a
   * RELATIONSHIP constraint on the same type name.
   */
  private def checkConstraintReference(
    existingConstraintLabel: String,
    existingConstraintEntityType: EntityType,
    wantedReference: GraphElementTypeReferenceForConstraint
  ): Boolean = wantedReference match {
    case wantedReference: NodeElementTypeReferenceForConstraint =>
      existingConstraintEntityType == EntityType.NODE && existingConstraintLabel == wantedReference.labelName.name
    case wantedReference: RelationshipElementTypeReferenceForConstraint =>
      existingConstraintEntityType == EntityType.RELATIONSHIP && existingConstraintLabel == wantedReference.relTypeName.name
    case _ => false
  }

  /**
   * Asks ctx for the generated name of the wanted constraint and compares it with the existing
   * name. The descriptor function turns a schema into the kind-specific constraint descriptor.
   * Label, relationship type and property names are first resolved to ids through ctx's
   * getOrCreate lookups.
   */
  private def checkConstraintNameAgainstGenerated(
    existingConstraintName: String,
    gtcc: GraphTypeCreateConstraint,
    ctx: GraphTypeContext
  ): Boolean = {
    val descriptor: SchemaDescriptor => Any = gtcc.constraintType match {
      case UniquenessConstraint      => ConstraintDescriptorFactory.uniqueForSchema
      case KeyConstraint             => ConstraintDescriptorFactory.keyForSchema
      // Existence and type descriptors take extra arguments, so they are partially applied to fit
      // SchemaDescriptor => Any.
      case ExistenceConstraint       => ConstraintDescriptorFactory.existsForSchema(_, false)
      case t: PropertyTypeConstraint => ConstraintDescriptorFactory.typeForSchema(_, asPropertyTypeSet(t.propertyType), false)
    }
    val generatedNameForConstraint = gtcc.reference match {
      case nodeReference: NodeElementTypeReferenceForConstraint =>
        // The leading Boolean marks a node schema; the relationship branch passes false.
        ctx.getGeneratedNameForConstraint(
          true,
          ctx.getOrCreateLabelId(nodeReference.labelName.name),
          gtcc.properties.map(p => ctx.getOrCreatePropertyKeyId(p.name)),
          descriptor
        )
      case relReference: RelationshipElementTypeReferenceForConstraint =>
        ctx.getGeneratedNameForConstraint(
          false,
          ctx.getOrCreateRelTypeId(relReference.relTypeName.name),
          gtcc.properties.map(p => ctx.getOrCreatePropertyKeyId(p.name)),
          descriptor
        )
    }
    existingConstraintName == generatedNameForConstraint
  }

  /**
   * Trims each wanted property type to the part the relevant existing constraints do not already
   * enforce, and drops it when nothing remains. Only constraints whose first property matches the
   * property name are considered.
   */
  private def updatePropertyTypes(
    graphTypePropertyTypes: Set[PropertyType],
    relevantExistingConstraints: List[ExistingConstraintInfo]
  ): Set[PropertyType] = {
    graphTypePropertyTypes.flatMap { gtpt =>
      val relevantExistingPropertyConstraints = relevantExistingConstraints
        .filter(constraint => constraint.properties.exists(props => props.head == gtpt.name.name))

      /* Having a type constraint for the relevant property is enough to satisfy it */
      lazy val typeConstraintExist = relevantExistingPropertyConstraints
        .exists(constraint =>
          constraint.constraintType.equals(PropertyTypeExistingConstraint) &&
            constraint.propertyType.exists(pts => checkTypes(gtpt.propertyType, pts))
        )

      val existenceConstraintExist = relevantExistingPropertyConstraints
        .exists(constraint => constraint.constraintType.equals(PropertyExistenceExistingConstraint))

      // Cases are tried in order, so ANY is handled before the nullability test;
      // typeConstraintExist is lazy because the ANY branch never reads it.
      gtpt.propertyType match {
        // ANY produces at most an existence constraint, so an existing existence constraint covers
        // it fully.
        case _: AnyType =>
          if (existenceConstraintExist) None else Some(gtpt)
        // A nullable property only ever produces a type constraint, so only that is checked.
        case tpe if tpe.isNullable =>
          if (typeConstraintExist) None else Some(gtpt)
        case _ if existenceConstraintExist && typeConstraintExist => None
        /* These need to be split into two parts: the existing constraint-satisfying, and wanted type (which is either T or ANY) */
        case tpe if existenceConstraintExist =>
          // For example, `foo STRING NOT NULL` with only an existence constraint present becomes
          // nullable STRING, so only the type constraint is created later.
          Some(gtpt.copy(propertyType = tpe.withIsNullable(true)))
        case tpe if typeConstraintExist =>
          // With only the type constraint present, the property becomes non-nullable ANY, which
          // later yields just the existence constraint; the source position is carried over.
          Some(gtpt.copy(propertyType = AnyType(false)(tpe.position)))
        // With neither constraint present, the property type is kept unchanged.
        case _ => Some(gtpt)
      }
    }
  }
}
