// Stand-in for the host database's parsed OPTIONS of a constraint: none, or a literal map.
package org.neo4j.cypher.internal.ast

sealed trait Options

case object NoOptions extends Options

/** `OPTIONS {indexProvider: 'range-1.0', indexConfig: {...}}` as the parser hands it on. */
final case class OptionsMap(map: Map[String, Any]) extends Options
