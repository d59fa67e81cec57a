/*
 * These tests call GraphTypeService.getSetCommands directly, to see which constraints a SET would
 * drop and create without running those commands. The `store` field is fresh for every test, since
 * JUnit 5 makes a new instance per test method by default. Within a test, `run` changes the store
 * step by step, and `changes` plans against whatever the store holds at that point.
 */
package org.neo4j.cypher.internal.schema

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.neo4j.cypher.internal.logical.plans._
import org.neo4j.cypher.internal.runtime.QueryContext
import org.neo4j.cypher.internal.schema.GraphTypes._
import org.neo4j.cypher.internal.util.symbols.AnyType
import org.neo4j.cypher.internal.util.symbols.CypherType
import org.neo4j.cypher.internal.util.symbols.IntegerType
import org.neo4j.cypher.internal.util.symbols.StringType
import org.neo4j.internal.schema.EndpointType
import org.neo4j.internal.schema.SchemaCommand.ConstraintCommand.Create
import org.neo4j.internal.schema.constraints.PropertyTypeSet
import org.neo4j.values.virtual.MapValue

/** What a SET keeps, trims and creates against what the store already holds. */
class GraphTypeServiceRulesTest {
  private val store = new QueryContext

  private def set(elementTypes: Set[GraphTypeEntry], constraints: Set[GraphTypeCreateConstraint] = Set.empty) =
    GraphTypeForSet(elementTypes, constraints)

  /** The names dropped and the commands created if the store, as it is, were set to the graph type. */
  private def changes(graphType: GraphTypeForSet): (Set[String], Set[Create]) = {
    // The third part of the result is ignored, and drops are reduced to their names so they can be
    // compared to the names the store generated.
    val (drops, creates, _) = GraphTypeService.getSetCommands(new QueryGraphTypeContext(store), graphType, MapValue.EMPTY)
    (drops.map(_.name), creates)
  }

  /**
   * The expression `name(t)` is a SET with a single Person type whose `name` has type `t`. Only
   * `t` varies across the steps below.
   */
  private def name(t: CypherType) = set(Set(node("Person", Set.empty, prop("name", t))))
  private val string = PropertyTypeSet(Set("STRING"))

  @Test
  def whatAlreadyExistsIsTrimmedFromAnElementType(): Unit = {
    // The store first holds only an existence constraint, from ANY NOT NULL. Wanting STRING NOT
    // NULL then creates just the property type. Create commands built from element types here
    // carry a null name and a first flag of true.
    run(store, name(AnyType(false)(pos)))
    assertEquals(
      (Set.empty, Set(new Create.NodePropertyType(null, "Person", "name", string, true, false))),
      changes(name(StringType(false)(pos)))
    )

    // Now the store has a STRING type but no existence, so the existence constraint is the only
    // command.
    run(store, name(StringType(true)(pos)))
    assertEquals(
      (Set.empty, Set(new Create.NodeExistence(null, "Person", "name", true, false))),
      changes(name(StringType(false)(pos)))
    )

    // Once the store matches the definition exactly, a SET yields no drops and no creates.
    run(store, name(StringType(false)(pos)))
    assertEquals((Set.empty, Set.empty), changes(name(StringType(false)(pos))))

    val worksAt = rel("WORKS_AT", nodeRef("Person"), plainRef("Company"))
    run(store, set(Set(name(StringType(false)(pos)).elementTypes.head, worksAt)))
    val since = prop("since", IntegerType(true)(pos))
    assertEquals(
      (Set.empty, Set(new Create.RelationshipPropertyType(null, "WORKS_AT", "since", PropertyTypeSet(Set("INTEGER")), true, false))),
      changes(set(Set(name(StringType(false)(pos)).elementTypes.head, worksAt.copy(propertyTypes = Set(since)))))
    )
    // Moving the target from Company to Firm creates the END endpoint label for Firm and drops
    // exactly one constraint. Only the count of drops is checked, because the dropped name is
    // generated.
    val (dropped, created) = changes(set(Set(name(StringType(false)(pos)).elementTypes.head, worksAt.copy(targetNode = plainRef("Firm")))))
    assertEquals(Set(new Create.RelationshipEndpointLabel(null, "WORKS_AT", "Firm", EndpointType.END, false)), created)
    assertEquals(1, dropped.size)
  }

  @Test
  def anIndependentConstraintIsMatchedByKindTypeAndNameOrItsGeneratedName(): Unit = {
    val unnamedKey = constraint(None, plainRef("Person"), "id", KeyConstraint)
    run(store, set(Set.empty, Set(unnamedKey)))
    // Setting the same unnamed key again matches the stored key, so nothing changes.
    assertEquals((Set.empty, Set.empty), changes(set(Set.empty, Set(unnamedKey))))

    val generated = store.getAllConstraints().head._1.getName
    // The name `person_id` differs from the generated one, so the old key is dropped and a named
    // key is created.
    val named = unnamedKey.copy(name = Some("person_id"))
    assertEquals(
      (Set(generated), Set(new Create.NodeKey("person_id", "Person", java.util.List.of("id"), false))),
      changes(set(Set.empty, Set(named)))
    )

    // Here the name and schema stay the same and only the type changes from STRING to INTEGER.
    // That is still enough for `t` to be dropped and created again.
    val stringType = constraint(Some("t"), plainRef("Person"), "id", PropertyTypeConstraint(StringType(true)(pos)))
    run(store, set(Set.empty, Set(stringType)))
    val integerType = stringType.copy(constraintType = PropertyTypeConstraint(IntegerType(true)(pos)))
    assertEquals(
      (Set("t"), Set(new Create.NodePropertyType("t", "Person", "id", PropertyTypeSet(Set("INTEGER")), false, false))),
      changes(set(Set.empty, Set(integerType)))
    )
  }

  @Test
  def aDependentConstraintDoesNotSatisfyAWantedIndependentOne(): Unit = {
    run(store, name(AnyType(false)(pos)))
    // An existence constraint that comes from the element type does not count as the independent
    // one wanted here. So every stored constraint is dropped and a new one is created with a first
    // flag of false.
    val (dropped, created) = changes(set(Set.empty, Set(constraint(None, plainRef("Person"), "name", ExistenceConstraint))))
    assertEquals(store.getAllConstraints().map(_._1.getName).toSet, dropped)
    assertEquals(Set(new Create.NodeExistence(null, "Person", "name", false, false)), created)
  }
}
