/*
 * Each command in `steps` is planned by AlterCurrentGraphTypePlanner and its action is run on one
 * QueryContext, so every step sees what the earlier ones left in the store. The helpers build the
 * parser's values directly, each at an empty position. After a step succeeds, printStore lists the
 * store's constraints and then rebuilds a graph type from their descriptors with GraphTypeState. A
 * refusal arrives as a SyntaxException; it is printed and the loop moves on, so a refused step
 * does not stop the later ones.
 */
package example

import org.neo4j.cypher.internal.RuntimeContext
import org.neo4j.cypher.internal.ast.NoOptions
import org.neo4j.cypher.internal.ast.Options
import org.neo4j.cypher.internal.ast.OptionsMap
import org.neo4j.cypher.internal.ast.prettifier.GraphTypeStringifier
import org.neo4j.cypher.internal.expressions.LabelName
import org.neo4j.cypher.internal.expressions.PropertyKeyName
import org.neo4j.cypher.internal.expressions.RelTypeName
import org.neo4j.cypher.internal.logical.plans._
import org.neo4j.cypher.internal.runtime.QueryContext
import org.neo4j.cypher.internal.schema.AlterCurrentGraphTypePlanner
import org.neo4j.cypher.internal.schema.GraphTypeState
import org.neo4j.cypher.internal.util.InputPosition
import org.neo4j.cypher.internal.util.symbols._
import org.neo4j.exceptions.SyntaxException
import org.neo4j.values.virtual.MapValue

import scala.jdk.CollectionConverters.SeqHasAsJava

/**
 * Plays the host database's part on one in-memory store: builds each ALTER CURRENT GRAPH TYPE command as the
 * parser would, plans it, runs the plan's action, then prints the store's constraints and the graph type that
 * they make.
 */
object AlterCurrentGraphTypeExample {
  /**
   * No query text exists to point into, so every value built here shares this one empty position.
   */
  private val pos = InputPosition.NONE
  private def label(name: String) = LabelName(name)(pos)
  private def prop(name: String, cypherType: CypherType) = PropertyType(PropertyKeyName(name)(pos), cypherType)
  /**
   * This is the `(:Person =>)` form, which names a declared node type. The `product_price`
   * constraint below instead uses NodeElementTypeReferenceByLabel, the plain `(:Product)` form,
   * for a label that has no element type.
   */
  private def byIdentifyingLabel(name: String) = NodeElementTypeReferenceByIdentifyingLabel(label(name))

  /**
   * Each constraint covers exactly one property. A `None` name leaves the store to give the
   * constraint the name it generates. The options are NoOptions unless a map is passed, as the
   * email constraint does.
   */
  private def constraint(
    name: Option[String],
    reference: GraphElementTypeReferenceForConstraint,
    property: String,
    constraintType: GraphTypeConstraintType,
    options: Options = NoOptions
  ) = GraphTypeCreateConstraint(name, reference, Seq(PropertyKeyName(property)(pos)), constraintType, options)

  /**
   * The `false`/`true` argument of a type is its nullability. So `name` must exist and be a
   * STRING, while `age` only has to be an INTEGER when it is present.
   */
  private val person = NodeElementType(
    label("Person"),
    Set(label("Entity")),
    Set(prop("name", StringType(false)(pos)), prop("age", IntegerType(true)(pos)))
  )
  /**
   * ANY NOT NULL demands only that the property exists, so it yields an existence constraint
   * without a type.
   */
  private val company = NodeElementType(label("Company"), Set.empty, Set(prop("id", AnyType(false)(pos))))

  private val worksAt = RelationshipElementType(
    RelTypeName("WORKS_AT")(pos),
    byIdentifyingLabel("Person"),
    byIdentifyingLabel("Company"),
    Set(prop("since", IntegerType(false)(pos)))
  )

  private val city = NodeElementType(label("City"), Set.empty, Set(prop("name", StringType(false)(pos))))

  /**
   * The SET carries three element types and two constraints. The email uniqueness refers to Person
   * by its identifying label and carries an index provider option. `product_price` is on a label
   * with no element type, and its type set is INTEGER or FLOAT.
   */
  private val set = GraphTypeForSet(
    Set(person, company, worksAt),
    Set(
      constraint(None, byIdentifyingLabel("Person"), "email", UniquenessConstraint, OptionsMap(Map("indexProvider" -> "range-1.0"))),
      constraint(
        Some("product_price"),
        NodeElementTypeReferenceByLabel(label("Product")),
        "price",
        PropertyTypeConstraint(ClosedDynamicUnionType(Set(IntegerType(true)(pos), FloatType(true)(pos)))(pos))
      )
    )
  )

  /**
   * The order of the steps matters because they share one store. "SET again" re-applies a
   * definition that the store already matches. ALTER gives the complete new Person definition, not
   * just the change. Dropping the never-declared Ghost is expected to be refused, so its output is
   * a "refused" line.
   */
  private val steps: Seq[(String, GraphType)] = Seq(
    "SET" -> set,
    "SET again" -> set,
    "ADD (:City =>) and a key on it" -> GraphTypeForAdd(
      Set(city),
      Set(constraint(None, byIdentifyingLabel("City"), "name", KeyConstraint))
    ),
    "ALTER (:Person =>): age becomes FLOAT, :Named implied" -> GraphTypeForAlter(
      Set(person.copy(
        additionalLabels = Set(label("Entity"), label("Named")),
        propertyTypes = Set(prop("name", StringType(false)(pos)), prop("age", FloatType(true)(pos)))
      ))
    ),
    "DROP (:City =>) and product_price" -> GraphTypeForDrop(
      Set(NodeElementType(label("City"), Set.empty, Set.empty)),
      Set(GraphTypeDropConstraint("product_price"))
    ),
    "DROP (:Ghost =>)" -> GraphTypeForDrop(Set(NodeElementType(label("Ghost"), Set.empty, Set.empty)), Set.empty)
  )

  def main(args: Array[String]): Unit = {
    val store = new QueryContext
    // The planner takes a RuntimeContext but reads nothing from it, so an empty instance is
    // enough.
    val runtimeContext = new RuntimeContext {}
    steps.foreach { case (title, command) =>
      println(s"== $title")
      // Planning happens outside the `try`, so an exception raised while planning is not caught
      // and ends the run.
      val plan = AlterCurrentGraphTypePlanner.planAlterCurrentGraphType(command)(runtimeContext)
      try {
        // MapValue.EMPTY means the action runs without query parameters.
        val result = plan.action(store, MapValue.EMPTY)
        result.notifications.foreach(n => println(s"notification ${n.code}: ${n.message}"))
        printStore(store)
      } catch {
        // Only SyntaxException is caught, because that is how a refused command arrives. Any other
        // exception stops the remaining steps.
        case e: SyntaxException =>
          // The status chain is listed outermost first, so the output reads, for example, "42001
          // caused by 22NC5".
          println(s"refused: ${e.gqlStatusObject().statusChain.mkString(" caused by ")}: ${e.getMessage}")
      }
    }
  }

  private def printStore(store: QueryContext): Unit = {
    val constraints = store.getAllConstraints()
    println("constraints:")
    constraints.map { case (descriptor, info) =>
      val typeSet = if (descriptor.isPropertyTypeConstraint) s" :: ${descriptor.propertyType()}" else ""
      // For an endpoint label constraint this yields text such as "END -> :Company ". Constraints
      // with neither an endpoint nor an enforced label add nothing here.
      val enforced = info.endPointType.map(_.toString + " ").getOrElse("") + info.enforcedLabel.map(l => s"-> :$l").getOrElse("")
      s"  ${descriptor.getName}: ${descriptor.`type`} on ${descriptor.schema().entityType()} " +
        s"${info.labelsOrTypes.mkString(",")}(${info.properties.mkString(", ")})$typeSet $enforced" +
        s"[${descriptor.graphTypeDependence()}]"
    }.sorted.foreach(println)

    // The graph type is rebuilt from the constraint descriptors alone, with the store used only to
    // turn token ids back into names.
    val graphType = GraphTypeState.turnExistingConstraintsIntoGraphType(constraints.map(_._1).asJava, store)
    println("graph type:")
    graphType.entries.toSeq.map {
      case node: NodeElementType        => GraphTypeStringifier.stringifyNodeType(node)
      case rel: RelationshipElementType => GraphTypeStringifier.stringifyEdgeType(rel)
    }.sorted.foreach(line => println(s"  $line"))
    // A constraint without a name prints an empty name.
    graphType.constraints.toSeq.map(c => s"  CONSTRAINT ${c.name.getOrElse("")} ${c.kernelesqueConstraintDescriptor}")
      .sorted.foreach(println)
  }
}
