/*
 * These tests run GraphTypeState in memory only, without a store. `add` and `alter` take new
 * definitions, `drop` also takes the existing constraints so it can see which are dependent, and
 * the rebuild turns ExistingConstraintInfo lists into a graph type. Rule violations come back as
 * SyntaxException status chains. Constraints the rebuild cannot represent throw
 * InvalidArgumentsException instead.
 */
package org.neo4j.cypher.internal.schema

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.neo4j.common.EntityType
import org.neo4j.cypher.internal.logical.plans._
import org.neo4j.cypher.internal.schema.GraphTypes._
import org.neo4j.cypher.internal.util.symbols.AnyType
import org.neo4j.cypher.internal.util.symbols.IntegerType
import org.neo4j.cypher.internal.util.symbols.StringType
import org.neo4j.internal.schema.GraphTypeDependence.DEPENDENT
import org.neo4j.internal.schema.GraphTypeDependence.INDEPENDENT
import org.neo4j.internal.schema.constraints.PropertyTypeSet
import org.neo4j.kernel.api.exceptions.InvalidArgumentsException

/** The validations of add, drop and alter, and the rebuild from existing constraints. */
class GraphTypeStateTest {
  private val person = node("Person", Set("Entity"), prop("name", StringType(false)(pos)))
  private val company = node("Company", Set.empty)
  private val worksAt = rel("WORKS_AT", nodeRef("Person"), nodeRef("Company"))
  /**
   * The three constraints are on Member and LIKES, which have no element type, so they are reached
   * through plain label and relationship references.
   */
  private val email = constraint(Some("email"), plainRef("Member"), "email", UniquenessConstraint)
  private val memberName = constraint(Some("member_name"), plainRef("Member"), "name", ExistenceConstraint)
  private val sinceExistence = constraint(Some("since"), RelationshipElementTypeReferenceByLabel(relType("LIKES")), "since", ExistenceConstraint)
  private val state = GraphTypeState(Set(person, company, worksAt), Set(email, memberName, sinceExistence))

  @Test
  def addRefusesWhatClashesWithTheGraphType(): Unit = {
    // Adding a node type that already exists (Person) is refused with 22NCA. The next line does
    // the same for an existing relationship type (WORKS_AT), which gives 22NCB.
    assertRefused("42001", "22NCA")(state.add(Set(node("Person", Set.empty)), Set.empty))
    assertRefused("42001", "22NCB")(state.add(Set(rel("WORKS_AT", EmptyNodeElementTypeReference, EmptyNodeElementTypeReference)), Set.empty))
    // The code 22NC6 covers both directions of a clash. A node type is refused for Member, a label
    // that plain-label constraints already use. A plain-label constraint is refused on Company,
    // which is a declared identifying label.
    assertRefused("42001", "22NC6")(state.add(Set(node("Member", Set.empty)), Set.empty))
    assertRefused("42001", "22NC6")(state.add(Set.empty, Set(constraint(None, plainRef("Company"), "id", ExistenceConstraint))))
    // A relationship type is refused for LIKES, which is already used by a relationship
    // constraint, with 22NC7.
    assertRefused("42001", "22NC7")(state.add(Set(rel("LIKES", EmptyNodeElementTypeReference, EmptyNodeElementTypeReference)), Set.empty))
    // An identifying label may not clash with an implied one, in either direction. `Entity` is
    // implied by Person, and `Robot` would imply Company.
    assertRefused("42001", "22NC4")(state.add(Set(node("Entity", Set.empty)), Set.empty))
    assertRefused("42001", "22NC4")(state.add(Set(node("Robot", Set("Company"))), Set.empty))
    // Referring to Robot by its identifying label fails with 22NC5, because no Robot node type
    // exists or is being added. This holds both for an endpoint and for a constraint.
    assertRefused("42001", "22NC5")(state.add(Set(rel("OWNS", nodeRef("Robot"), EmptyNodeElementTypeReference)), Set.empty))
    assertRefused("42001", "22NC5")(state.add(Set.empty, Set(constraint(None, nodeRef("Robot"), "id", KeyConstraint))))
    // An unnamed copy of the email uniqueness constraint is refused with 22N65.
    assertRefused("42001", "22N65")(state.add(Set.empty, Set(email.copy(name = None))))
  }

  @Test
  def addTakesANodeTypeAndWhatRefersToItInOneCall(): Unit = {
    val robot = node("Robot", Set.empty)
    val owns = rel("OWNS", nodeRef("Robot"), nodeRef("Company"))
    val key = constraint(None, nodeRef("Robot"), "id", KeyConstraint)
    // Robot, the relationship type that refers to it and the key on it are all accepted in a
    // single call, whatever their order in the sets.
    assertEquals(GraphTypeState(state.entries + robot + owns, state.constraints + key), state.add(Set(owns, robot), Set(key)))
  }

  /**
   * The first existing constraint is dependent, so it cannot be dropped by name. The second is
   * independent and carries the name "email".
   */
  private val existing = List(
    ExistingConstraintInfo(PropertyExistenceExistingConstraint, DEPENDENT, EntityType.NODE, "dep", "Person", Some(List("name")), None, None),
    ExistingConstraintInfo(KeyExistingConstraint, INDEPENDENT, EntityType.NODE, "email", "Member", Some(List("email")), None, None)
  )

  @Test
  def dropRefusesWhatIsUnknownDifferentReferencedOrDependent(): Unit = {
    assertRefused("42001", "22NC5")(state.drop(existing, Set(node("Robot", Set.empty)), Set.empty))
    assertRefused("42001", "22NC5")(state.drop(existing, Set(rel("OWNS", EmptyNodeElementTypeReference, EmptyNodeElementTypeReference)), Set.empty))
    // A Person definition whose `name` is nullable does not match the stored Person, and is
    // refused with 22NCC.
    val differentNode = refusal(state.drop(existing, Set(node("Person", Set("Entity"), prop("name", StringType(true)(pos)))), Set.empty))
    assertEquals(List("42001", "22NCC"), differentNode)
    // An empty target does not match WORKS_AT's Company endpoint (22NCD). The next test shows that
    // a plain label reference to the same node does match.
    assertRefused("42001", "22NCD")(state.drop(existing, Set(rel("WORKS_AT", nodeRef("Person"), EmptyNodeElementTypeReference)), Set.empty))
    // Company cannot be dropped on its own while WORKS_AT still refers to it.
    assertRefused("42001", "22NCE")(state.drop(existing, Set(company), Set.empty))
    assertRefused("42001", "22N64")(state.drop(existing, Set.empty, Set(GraphTypeDropConstraint("missing"))))
    // The constraint `dep` exists but is dependent, so dropping it by name gives 22N68 rather than
    // 22N64.
    assertRefused("42001", "22N68")(state.drop(existing, Set.empty, Set(GraphTypeDropConstraint("dep"))))
  }

  @Test
  def dropTakesABareIdentifierAnEquivalentDefinitionAndAReferencingTypeTogether(): Unit = {
    val plainEndpoints = rel("WORKS_AT", plainRef("Person"), plainRef("Company"))
    // A bare Person and plain endpoint references are accepted as matches. Company may go because
    // WORKS_AT is dropped in the same call, and email is dropped by name.
    val dropped = state.drop(existing, Set(company, plainEndpoints, node("Person", Set.empty)), Set(GraphTypeDropConstraint("email")))
    assertEquals(GraphTypeState(Set.empty, Set(memberName, sinceExistence)), dropped)
  }

  @Test
  def alterRefusesUnknownTypesAndClashingLabels(): Unit = {
    assertRefused("42001", "22NC5")(state.alter(Set(node("Robot", Set.empty))))
    assertRefused("42001", "22NC5")(state.alter(Set(rel("OWNS", EmptyNodeElementTypeReference, EmptyNodeElementTypeReference))))
    // Altering a relationship to point at an undeclared node type is refused like altering an
    // unknown type.
    assertRefused("42001", "22NC5")(state.alter(Set(rel("WORKS_AT", nodeRef("Robot"), EmptyNodeElementTypeReference))))
    assertRefused("42001", "22NC4")(state.alter(Set(node("Person", Set("Company")))))
    val altered = node("Company", Set("Org"), prop("id", IntegerType(false)(pos)))
    // Company is replaced in place. WORKS_AT still refers to it by label, so it stays unchanged.
    assertEquals(GraphTypeState(Set(person, altered, worksAt), state.constraints), state.alter(Set(altered)))
  }

  /**
   * Each info is on relationship type `R`, named after its kind, and carries an INTEGER type set
   * even when it is an existence constraint.
   */
  private def dependent(kind: ExistingConstraintType, props: Option[List[String]], enforced: Option[String] = None) =
    ExistingConstraintInfo(kind, DEPENDENT, EntityType.RELATIONSHIP, kind.toString, "R", props, Some(PropertyTypeSet(Set("INTEGER"))), enforced)

  @Test
  def theRebuildMergesExistenceAndTypeInEitherOrder(): Unit = {
    // Existence plus the INTEGER type set merge into INTEGER NOT NULL in either order. With
    // existence alone, the type set is ignored and the property becomes ANY NOT NULL.
    val existence = dependent(PropertyExistenceExistingConstraint, Some(List("p")))
    val propertyType = dependent(PropertyTypeExistingConstraint, Some(List("p")))
    val expected = Set(rel("R", EmptyNodeElementTypeReference, EmptyNodeElementTypeReference, prop("p", IntegerType(false)(pos))))
    assertEquals(expected, GraphTypeState.turnExistingConstraintsIntoGraphType(List(existence, propertyType)).entries)
    assertEquals(expected, GraphTypeState.turnExistingConstraintsIntoGraphType(List(propertyType, existence)).entries)
    val onlyExistence = GraphTypeState.turnExistingConstraintsIntoGraphType(List(existence)).entries
    assertEquals(Set(rel("R", EmptyNodeElementTypeReference, EmptyNodeElementTypeReference, prop("p", AnyType(false)(pos)))), onlyExistence)
  }

  @Test
  def theRebuildRefusesConstraintsItCannotRepresent(): Unit = {
    def internalError(constraints: ExistingConstraintInfo*) = assertThrows(
      classOf[InvalidArgumentsException],
      () => { GraphTypeState.turnExistingConstraintsIntoGraphType(constraints.toList); () }
    )
    val source = dependent(SourceLabelExistingConstraint, None, Some("A"))
    // Two source label constraints that enforce different labels (A and B) on the same type cannot
    // become one endpoint.
    internalError(source, source.copy(enforcedLabel = Some("B")))
    // Each remaining case below must throw. They are a target label constraint without an enforced
    // label, a dependent key, a node label existence without an enforced label, and independent
    // uniqueness or label existence constraints.
    internalError(dependent(TargetLabelExistingConstraint, None))
    internalError(dependent(KeyExistingConstraint, Some(List("p"))))
    internalError(dependent(LabelExistenceExistingConstraint, None).copy(entityType = EntityType.NODE))
    internalError(dependent(PropertyUniquenessExistingConstraint, None).copy(classification = INDEPENDENT))
    internalError(dependent(LabelExistenceExistingConstraint, None, Some("A")).copy(classification = INDEPENDENT))
  }
}
