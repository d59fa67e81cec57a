/*
 * These helpers build graph types the way the parser would, with names given as strings and every
 * value at the empty position. `run` sends a graph type through the same plan-then-action path as
 * the host. `rows`, `refusal` and `assertRefused` turn the store's constraints and a refused
 * command into plain strings and lists for the assertions.
 */
package org.neo4j.cypher.internal.schema

import org.neo4j.cypher.internal.RuntimeContext
import org.neo4j.cypher.internal.ast.NoOptions
import org.neo4j.cypher.internal.expressions.LabelName
import org.neo4j.cypher.internal.expressions.PropertyKeyName
import org.neo4j.cypher.internal.expressions.RelTypeName
import org.neo4j.cypher.internal.logical.plans._
import org.neo4j.cypher.internal.procs.SuccessResult
import org.neo4j.cypher.internal.runtime.QueryContext
import org.neo4j.cypher.internal.util.InputPosition
import org.neo4j.cypher.internal.util.symbols.CypherType
import org.neo4j.exceptions.SyntaxException
import org.neo4j.values.virtual.MapValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows

/** Builds parsed graph types as the host's parser would, and runs them as the host does. */
object GraphTypes {
  val pos: InputPosition = InputPosition.NONE
  def label(name: String): LabelName = LabelName(name)(pos)
  def relType(name: String): RelTypeName = RelTypeName(name)(pos)
  def prop(name: String, cypherType: CypherType): PropertyType = PropertyType(PropertyKeyName(name)(pos), cypherType)

  /**
   * Implied names become labels and the properties are collected into a set, so repeating the same
   * property gives it only once.
   */
  def node(name: String, implied: Set[String], props: PropertyType*): NodeElementType =
    NodeElementType(label(name), implied.map(label), props.toSet)

  def rel(
    name: String,
    source: NodeElementTypeReferenceForRelationshipElementType,
    target: NodeElementTypeReferenceForRelationshipElementType,
    props: PropertyType*
  ): RelationshipElementType = RelationshipElementType(relType(name), source, target, props.toSet)

  def nodeRef(name: String): NodeElementTypeReferenceByIdentifyingLabel = NodeElementTypeReferenceByIdentifyingLabel(label(name))
  def plainRef(name: String): NodeElementTypeReferenceByLabel = NodeElementTypeReferenceByLabel(label(name))

  /**
   * A helper constraint always covers one property and never has options.
   */
  def constraint(
    name: Option[String],
    reference: GraphElementTypeReferenceForConstraint,
    property: String,
    constraintType: GraphTypeConstraintType
  ): GraphTypeCreateConstraint =
    GraphTypeCreateConstraint(name, reference, Seq(PropertyKeyName(property)(pos)), constraintType, NoOptions)

  def run(store: QueryContext, graphType: GraphType): SuccessResult =
    // Each run gets a new empty RuntimeContext and no parameters. A refusal propagates as the
    // exception the action throws.
    AlterCurrentGraphTypePlanner.planAlterCurrentGraphType(graphType)(new RuntimeContext {}).action(store, MapValue.EMPTY)

  /** The store's constraints as (kind, label or type, properties, dependence) rows. */
  def rows(store: QueryContext): Set[String] = store.getAllConstraints().map { case (descriptor, info) =>
    // The extra part is the endpoint, then the enforced label, then the type set. For example,
    // "RELATIONSHIP_ENDPOINT_LABEL KNOWS() START :Person DEPENDENT".
    val extra = info.endPointType.map(" " + _).getOrElse("") + info.enforcedLabel.map(" :" + _).getOrElse("") +
      (if (descriptor.isPropertyTypeConstraint) s" :: ${descriptor.propertyType()}" else "")
    // Only the first label or type is shown, and the properties are joined without spaces. A
    // constraint without properties shows "()".
    s"${descriptor.`type`} ${info.labelsOrTypes.head}(${info.properties.mkString(",")})$extra ${descriptor.graphTypeDependence()}"
  }.toSet

  /** The chain of GQL statuses of the refusal, outermost first. */
  def refusal(action: => Any): List[String] =
    // The action's result is discarded. If the action throws no SyntaxException, assertThrows
    // fails the test.
    assertThrows(classOf[SyntaxException], () => { action; () }).gqlStatusObject().statusChain

  /**
   * The whole chain is compared in order, so a missing or extra cause fails the test.
   */
  def assertRefused(statuses: String*)(action: => Any): Unit = assertEquals(statuses.toList, refusal(action))
}
