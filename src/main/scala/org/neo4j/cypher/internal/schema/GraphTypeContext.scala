package org.neo4j.cypher.internal.schema

import org.neo4j.common.EntityType
import org.neo4j.cypher.internal.runtime.ConstraintInfo
import org.neo4j.cypher.internal.runtime.QueryContext
import org.neo4j.internal.schema.ConstraintDescriptor
import org.neo4j.internal.schema.SchemaDescriptor

/**
 * What the graph type needs of the database: its constraints, token ids, and the name that a constraint created
 * without one would get.
 */
trait GraphTypeContext {
  def getAllConstraints(): Seq[(ConstraintDescriptor, ConstraintInfo)]
  def getOrCreateLabelId(name: String): Int
  def getOrCreateRelTypeId(name: String): Int
  def getOrCreatePropertyKeyId(name: String): Int

  def getGeneratedNameForConstraint(
    isNode: Boolean,
    entityTokenId: Int,
    propertyKeyIds: Seq[Int],
    descriptor: SchemaDescriptor => Any
  ): String
}

/**
 * Answers from the query's context, one per run of a plan.
 */
class QueryGraphTypeContext(ctx: QueryContext) extends GraphTypeContext {
  override def getAllConstraints(): Seq[(ConstraintDescriptor, ConstraintInfo)] = ctx.getAllConstraints()
  override def getOrCreateLabelId(name: String): Int = ctx.getOrCreateLabelId(name)
  override def getOrCreateRelTypeId(name: String): Int = ctx.getOrCreateRelTypeId(name)
  override def getOrCreatePropertyKeyId(name: String): Int = ctx.getOrCreatePropertyKeyId(name)

  /** The label or relationship type schema, made into a constraint by `descriptor`, named as the store names it. */
  override def getGeneratedNameForConstraint(
    isNode: Boolean,
    entityTokenId: Int,
    propertyKeyIds: Seq[Int],
    descriptor: SchemaDescriptor => Any
  ): String = {
    val entityType = if (isNode) EntityType.NODE else EntityType.RELATIONSHIP
    descriptor(SchemaDescriptor(entityType, Seq(entityTokenId), propertyKeyIds)) match {
      case constraint: ConstraintDescriptor => constraint.generatedName
    }
  }
}
