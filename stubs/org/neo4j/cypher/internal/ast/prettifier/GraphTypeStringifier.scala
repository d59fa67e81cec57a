// Stand-in for the host database's printer of graph element types as a query writes them, e.g.
// (:`Person` => :`Entity` {`name` :: STRING NOT NULL}).
package org.neo4j.cypher.internal.ast.prettifier

import org.neo4j.cypher.internal.logical.plans.EmptyNodeElementTypeReference
import org.neo4j.cypher.internal.logical.plans.NodeElementType
import org.neo4j.cypher.internal.logical.plans.NodeElementTypeReferenceByIdentifyingLabel
import org.neo4j.cypher.internal.logical.plans.NodeElementTypeReferenceByLabel
import org.neo4j.cypher.internal.logical.plans.NodeElementTypeReferenceForRelationshipElementType
import org.neo4j.cypher.internal.logical.plans.PropertyType
import org.neo4j.cypher.internal.logical.plans.RelationshipElementType

object GraphTypeStringifier {

  def stringifyNodeType(nodeType: NodeElementType): String = {
    val implied = nodeType.additionalLabels.map(label => s"`${label.name}`").toSeq.sorted
    val impliedPart = if (implied.isEmpty) "" else implied.mkString(" :", "&", "")
    s"(:`${nodeType.identifyingLabel.name}` =>$impliedPart${properties(nodeType.propertyTypes)})"
  }

  def stringifyEdgeType(edgeType: RelationshipElementType): String =
    s"${endpoint(edgeType.sourceNode)}-[:`${edgeType.identifyingLabel.name}` =>${properties(edgeType.propertyTypes)}]->" +
      endpoint(edgeType.targetNode)

  private def endpoint(node: NodeElementTypeReferenceForRelationshipElementType): String = node match {
    case EmptyNodeElementTypeReference                   => "()"
    case NodeElementTypeReferenceByLabel(label)           => s"(:`${label.name}`)"
    case NodeElementTypeReferenceByIdentifyingLabel(label) => s"(:`${label.name}` =>)"
  }

  private def properties(propertyTypes: Set[PropertyType]): String =
    if (propertyTypes.isEmpty) ""
    else propertyTypes.toSeq.sortBy(_.name.name)
      .map(p => s"`${p.name.name}` :: ${p.propertyType.description}")
      .mkString(" {", ", ", "}")
}
