/*
 * Every test builds its own QueryContext through storeWithSet, so no test sees another's
 * constraints. Commands go through GraphTypes.run, the same plan-then-action path the host takes.
 * Results are compared as GraphTypes.rows strings, so the expectations follow its "KIND
 * Label(props) extra DEPENDENCE" format.
 */
package org.neo4j.cypher.internal.schema

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.neo4j.cypher.internal.logical.plans._
import org.neo4j.cypher.internal.runtime.QueryContext
import org.neo4j.cypher.internal.schema.GraphTypes._
import org.neo4j.cypher.internal.util.symbols.AnyType
import org.neo4j.cypher.internal.util.symbols.IntegerType
import org.neo4j.cypher.internal.util.symbols.StringType
import org.neo4j.exceptions.SyntaxException
import org.neo4j.internal.schema.ConstraintType

import scala.jdk.CollectionConverters.SeqHasAsJava

/** Each command through the planner's plan, run on the store as the host runs it. */
class AlterCurrentGraphTypePlannerTest {
  /**
   * One implied label and a non-null STRING should give three DEPENDENT rows: a property
   * existence, a property type and a node label existence.
   */
  private val person = node("Person", Set("Entity"), prop("name", StringType(false)(pos)))
  /**
   * A nullable INTEGER `since` gives a property type row but no existence row. Both endpoints give
   * endpoint label rows, even though the target is a plain label reference.
   */
  private val knows = rel("KNOWS", nodeRef("Person"), plainRef("Person"), prop("since", IntegerType(true)(pos)))
  /**
   * Because it refers to Person by its identifying label, this key appears as UNDESIGNATED. Being
   * unnamed, it gets the store's generated name.
   */
  private val unnamedKey = constraint(None, nodeRef("Person"), "id", KeyConstraint)
  /**
   * This constraint refers to City by plain label, and City has no element type, so its row is
   * INDEPENDENT.
   */
  private val namedExistence = constraint(Some("city_name"), plainRef("City"), "name", ExistenceConstraint)

  private def storeWithSet(): QueryContext = {
    val store = new QueryContext
    run(store, GraphTypeForSet(Set(person, knows), Set(unnamedKey, namedExistence)))
    store
  }

  @Test
  def setCreatesDependentAndIndependentConstraintsAndAnEmptySetDropsThemAll(): Unit = {
    // The set expected below has eight rows: six come from the two element types and two from the
    // constraint list.
    val store = storeWithSet()
    assertEquals(
      Set(
        "EXISTS Person(name) DEPENDENT",
        "PROPERTY_TYPE Person(name) :: STRING DEPENDENT",
        "NODE_LABEL_EXISTENCE Person() :Entity DEPENDENT",
        "PROPERTY_TYPE KNOWS(since) :: INTEGER DEPENDENT",
        "RELATIONSHIP_ENDPOINT_LABEL KNOWS() START :Person DEPENDENT",
        "RELATIONSHIP_ENDPOINT_LABEL KNOWS() END :Person DEPENDENT",
        "UNIQUE_EXISTS Person(id) UNDESIGNATED",
        "EXISTS City(name) INDEPENDENT"
      ),
      rows(store)
    )
    assertTrue(store.getAllConstraints().exists(_._1.getName == "city_name"))

    // An empty SET removes every row, including the UNDESIGNATED and INDEPENDENT ones.
    run(store, GraphTypeForSet(Set.empty, Set.empty))
    assertEquals(Set.empty, rows(store))
  }

  @Test
  def addCreatesOnlyWhatIsMissingAndReturnsAKernelRefusalAsA42001(): Unit = {
    val store = storeWithSet()
    val before = rows(store)
    val email = constraint(None, nodeRef("Person"), "email", UniquenessConstraint)
    run(store, GraphTypeForAdd(Set(node("Country", Set.empty, prop("code", AnyType(false)(pos)))), Set(email)))
    // The difference of the two sets shows only what was added. The size check that follows also
    // proves that none of the eight earlier rows was dropped.
    assertEquals(Set("EXISTS Country(code) DEPENDENT", "UNIQUE Person(email) UNDESIGNATED"), rows(store) -- before)
    assertEquals(before.size + 2, rows(store).size)

    // The name `city_name` is already taken, even though this constraint is on a different label
    // and property. The store's refusal comes back wrapped as 42001 over 22N66.
    val takenName = constraint(Some("city_name"), nodeRef("Person"), "phone", UniquenessConstraint)
    val refused = assertThrows(classOf[SyntaxException], () => run(store, GraphTypeForAdd(Set.empty, Set(takenName))))
    assertEquals(List("42001", "22N66"), refused.gqlStatusObject().statusChain)
    assertEquals("There already exists a constraint called 'city_name'.", refused.getMessage)
    // A uniqueness constraint on Person(id), where the unnamed key already is, is refused with
    // 22N67.
    assertRefused("42001", "22N67")(run(store, GraphTypeForAdd(Set.empty, Set(unnamedKey.copy(constraintType = UniquenessConstraint)))))
  }

  @Test
  def dropRemovesAnElementTypeAndANamedConstraint(): Unit = {
    val store = storeWithSet()
    // KNOWS is named by its type alone, with empty endpoints and no properties, and that removes
    // its three rows. Dropping `city_name` removes the INDEPENDENT City row.
    run(store, GraphTypeForDrop(Set(rel("KNOWS", EmptyNodeElementTypeReference, EmptyNodeElementTypeReference)), Set(GraphTypeDropConstraint("city_name"))))
    assertEquals(
      Set(
        "EXISTS Person(name) DEPENDENT",
        "PROPERTY_TYPE Person(name) :: STRING DEPENDENT",
        "NODE_LABEL_EXISTENCE Person() :Entity DEPENDENT",
        "UNIQUE_EXISTS Person(id) UNDESIGNATED"
      ),
      rows(store)
    )
  }

  @Test
  def alterReplacesAnElementTypeDroppingAndCreatingTheDifference(): Unit = {
    val store = storeWithSet()
    // Making `name` nullable drops the EXISTS Person(name) row and keeps its type row. Adding the
    // implied label `Named` adds one label existence row, and the UNDESIGNATED key is untouched.
    run(store, GraphTypeForAlter(Set(node("Person", Set("Entity", "Named"), prop("name", StringType(true)(pos))))))
    val personRows = rows(store).filter(_.contains("Person("))
    assertEquals(
      Set(
        "PROPERTY_TYPE Person(name) :: STRING DEPENDENT",
        "NODE_LABEL_EXISTENCE Person() :Entity DEPENDENT",
        "NODE_LABEL_EXISTENCE Person() :Named DEPENDENT",
        "UNIQUE_EXISTS Person(id) UNDESIGNATED"
      ),
      personRows
    )
  }

  @Test
  def theGraphTypeIsRebuiltFromDescriptorsAndTokenNames(): Unit = {
    val store = storeWithSet()
    val rebuilt = GraphTypeState.turnExistingConstraintsIntoGraphType(store.getAllConstraints().map(_._1).asJava, store)
    // KNOWS comes back with identifying label references at both ends, although its target was
    // given as a plain label, so the rebuild does not keep that distinction.
    assertEquals(Set(person, rel("KNOWS", nodeRef("Person"), nodeRef("Person"), prop("since", IntegerType(true)(pos)))), rebuilt.entries)
    val keyName = store.getAllConstraints().collectFirst { case (d, _) if d.`type` == ConstraintType.UNIQUE_EXISTS => d.getName }
    // The unnamed key comes back carrying the name the store generated for it.
    assertEquals(Set(namedExistence, unnamedKey.copy(name = keyName)), rebuilt.constraints)
    // Rebuilding through QueryGraphTypeContext must give the same result as rebuilding from the
    // descriptors.
    assertEquals(rebuilt, GraphTypeState.turnExistingConstraintsIntoGraphType(new QueryGraphTypeContext(store)))
  }
}
