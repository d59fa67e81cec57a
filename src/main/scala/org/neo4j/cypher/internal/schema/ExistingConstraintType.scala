package org.neo4j.cypher.internal.schema

/**
 * The kind of a constraint that exists in the database, as the graph type sees it.
 */
sealed trait ExistingConstraintType

/**
 * Package-private singletons: each case object is the only instance of its type, so pattern
 * matches on them carry no fields.
 */
private[schema] case object PropertyUniquenessExistingConstraint extends ExistingConstraintType
private[schema] case object KeyExistingConstraint extends ExistingConstraintType

private[schema] case object PropertyExistenceExistingConstraint extends ExistingConstraintType
private[schema] case object PropertyTypeExistingConstraint extends ExistingConstraintType

private[schema] case object LabelExistenceExistingConstraint extends ExistingConstraintType

/**
 * Source and target are distinct objects that never compare equal.
 */
private[schema] case object SourceLabelExistingConstraint extends ExistingConstraintType
private[schema] case object TargetLabelExistingConstraint extends ExistingConstraintType
