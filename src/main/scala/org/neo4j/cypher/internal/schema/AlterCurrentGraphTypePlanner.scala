/*
 * Turns the four kinds of ALTER CURRENT GRAPH TYPE statement (set, add, drop, alter) into schema
 * execution plans that change constraints. The entry point picks a planner by the graph type's
 * runtime class. Each planner returns a function that ignores its RuntimeContext and builds a
 * named SchemaExecutionPlan. When that plan runs, it asks GraphTypeService for drop commands,
 * constraints to create and notifications. It then drops named constraints before creating new
 * ones, and returns the notifications in a SuccessResult. Known kernel failures during creation
 * are rethrown as syntax errors.
 */
package org.neo4j.cypher.internal.schema

import org.neo4j.cypher.internal.RuntimeContext
import org.neo4j.cypher.internal.logical.plans.GraphType
import org.neo4j.cypher.internal.logical.plans.GraphTypeForAdd
import org.neo4j.cypher.internal.logical.plans.GraphTypeForAlter
import org.neo4j.cypher.internal.logical.plans.GraphTypeForDrop
import org.neo4j.cypher.internal.logical.plans.GraphTypeForSet
import org.neo4j.cypher.internal.procs.SchemaExecutionPlan
import org.neo4j.cypher.internal.procs.SuccessResult
import org.neo4j.cypher.internal.runtime.QueryContext
import org.neo4j.exceptions.CypherExecutionException
import org.neo4j.exceptions.SyntaxException
import org.neo4j.gqlstatus.ErrorGqlStatusObjectImplementation
import org.neo4j.gqlstatus.GqlStatusInfoCodes
import org.neo4j.kernel.api.exceptions.schema.ConflictingConstraintException
import org.neo4j.kernel.api.exceptions.schema.ConstraintWithNameAlreadyExistsException
import org.neo4j.kernel.api.exceptions.schema.IncompatibleGraphTypeDependenceException
import org.neo4j.values.virtual.MapValue

object AlterCurrentGraphTypePlanner {

  /**
   * Each case hands the narrowed subtype to its own planner. The match itself does no work against
   * the database; that happens only when the returned plan executes.
   */
  def planAlterCurrentGraphType(graphType: GraphType): RuntimeContext => SchemaExecutionPlan = graphType match {
    case setGraphType: GraphTypeForSet       => planSetGraphType(setGraphType)
    case addGraphType: GraphTypeForAdd       => planAddGraphType(addGraphType)
    case dropGraphType: GraphTypeForDrop     => planDropGraphType(dropGraphType)
    case alterGraphType: GraphTypeForAlter   => planAlterGraphType(alterGraphType)
  }

  private def planSetGraphType(graphType: GraphTypeForSet): RuntimeContext => SchemaExecutionPlan =
    (_: RuntimeContext) =>
      SchemaExecutionPlan(
        "AlterCurrentGraphTypeSet",
        (ctx: QueryContext, params: MapValue) => {
          // The commands are computed against a QueryGraphTypeContext wrapping the same
          // QueryContext that later applies them. They therefore reflect the schema seen by this
          // query.
          val (dropCommands, createCommands, notifications) =
            GraphTypeService.getSetCommands(new QueryGraphTypeContext(ctx), graphType, params)
          // Drops run before creates, so names and rules they release are gone before new
          // constraints are added. Drops sit outside the try, so a failure here propagates
          // untranslated.
          dropCommands.foreach(dropCmd => ctx.dropNamedConstraint(dropCmd.name, true))
          // Only CypherExecutionException is caught. Any other exception thrown by
          // createConstraint passes through unchanged.
          try createCommands.foreach(constraint => ctx.createConstraint(constraint))
          catch {
            case cee: CypherExecutionException => handleKernelExceptionAddingConstraints(cee)
          }
          SuccessResult(notifications)
        }
      )

  private def planAddGraphType(graphType: GraphTypeForAdd): RuntimeContext => SchemaExecutionPlan =
    (_: RuntimeContext) =>
      SchemaExecutionPlan(
        "AlterCurrentGraphTypeAdd",
        (ctx: QueryContext, params: MapValue) => {
          // ADD only creates constraints, so whatever drop commands the service returns are
          // discarded.
          val (_, createCommands, notifications) =
            GraphTypeService.getAddCommands(new QueryGraphTypeContext(ctx), graphType, params)
          try createCommands.foreach(constraint => ctx.createConstraint(constraint))
          catch {
            case cee: CypherExecutionException => handleKernelExceptionAddingConstraints(cee)
          }
          SuccessResult(notifications)
        }
      )

  private def planDropGraphType(graphType: GraphTypeForDrop): RuntimeContext => SchemaExecutionPlan =
    (_: RuntimeContext) =>
      SchemaExecutionPlan(
        "AlterCurrentGraphTypeDrop",
        (ctx: QueryContext, _: MapValue) => {
          // DROP uses neither create commands nor notifications, so its result is empty.
          val (dropCommands, _, _) =
            // Unlike the other three service calls, this one takes no parameters. That is why the
            // plan's MapValue is ignored.
            GraphTypeService.getDropCommands(new QueryGraphTypeContext(ctx), graphType)
          dropCommands.foreach(dropCmd => ctx.dropNamedConstraint(dropCmd.name, true))
          SuccessResult()
        }
      )

  private def planAlterGraphType(graphType: GraphTypeForAlter): RuntimeContext => SchemaExecutionPlan =
    (_: RuntimeContext) =>
      SchemaExecutionPlan(
        "AlterCurrentGraphTypeAlter",
        (ctx: QueryContext, params: MapValue) => {
          val (dropCommands, createCommands, notifications) =
            GraphTypeService.getAlterCommands(new QueryGraphTypeContext(ctx), graphType, params)
          // Unlike SET, both the drops and the creates are inside the try. A
          // CypherExecutionException from dropping a constraint therefore also goes through the
          // kernel-cause translation.
          try {
            dropCommands.foreach(dropCmd => ctx.dropNamedConstraint(dropCmd.name, true))
            createCommands.foreach(constraint => ctx.createConstraint(constraint))
          }
          catch {
            case cee: CypherExecutionException => handleKernelExceptionAddingConstraints(cee)
          }
          SuccessResult(notifications)
        }
      )

  // Turns known kernel causes into syntax errors; anything else is rethrown unchanged
  private def handleKernelExceptionAddingConstraints(exception: CypherExecutionException): Nothing = {
    // Only the wrapped cause is inspected, not the CypherExecutionException itself. A null cause
    // matches none of the typed cases and falls through to the final rethrow.
    val cause = exception.getCause
    cause match {
      case kernelException: ConstraintWithNameAlreadyExistsException =>
        // Each translated error uses status 42001 and chains the kernel exception's own GQL status
        // object as its cause. The kernel message is kept as the error text.
        throw new SyntaxException(
          ErrorGqlStatusObjectImplementation.from(GqlStatusInfoCodes.STATUS_42001).withCause(kernelException.gqlStatusObject()).build(),
          kernelException.getMessage)
      case kernelException: ConflictingConstraintException => throw new SyntaxException(
          ErrorGqlStatusObjectImplementation.from(GqlStatusInfoCodes.STATUS_42001).withCause(kernelException.gqlStatusObject()).build(),
          kernelException.getMessage)
      case kernelException: IncompatibleGraphTypeDependenceException => throw new SyntaxException(
          ErrorGqlStatusObjectImplementation.from(GqlStatusInfoCodes.STATUS_42001).withCause(kernelException.gqlStatusObject()).build(),
          kernelException.getMessage)
      // Rethrows the original wrapper, not its cause, so callers see the same exception the
      // context raised.
      case _ => throw exception
    }
  }
}
