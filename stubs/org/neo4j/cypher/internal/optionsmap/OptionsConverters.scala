// Stand-in for the host database's checks of a constraint's OPTIONS: index-backed constraints take only an index
// provider and an index config, existence and type constraints take none.
package org.neo4j.cypher.internal.optionsmap

import org.neo4j.cypher.internal.CypherVersion
import org.neo4j.cypher.internal.ast.NoOptions
import org.neo4j.cypher.internal.ast.Options
import org.neo4j.cypher.internal.ast.OptionsMap
import org.neo4j.cypher.internal.notification.InternalNotification
import org.neo4j.cypher.internal.runtime.IndexProviderContext
import org.neo4j.internal.schema.AllIndexProviderDescriptors
import org.neo4j.internal.schema.IndexProviderDescriptor
import org.neo4j.kernel.api.exceptions.InvalidArgumentsException
import org.neo4j.values.virtual.MapValue

final case class IndexBackedOptions(indexProvider: Option[IndexProviderDescriptor], indexConfig: Map[String, Any])

final case class ConvertedOptions(
  converted: Option[IndexBackedOptions],
  notifications: Set[InternalNotification]
) {
  def toOptionNotification: (Option[IndexBackedOptions], Set[InternalNotification]) = (converted, notifications)
}

class IndexBackedConstraintsOptionsConverter(context: String, indexContext: IndexProviderContext) {

  /**
   * The params argument is ignored, so option values are used exactly as the map holds them,
   * whereas the host evaluates them against the query parameters.
   */
  def convert(version: CypherVersion, options: Options, params: MapValue): ConvertedOptions = options match {
    case NoOptions => ConvertedOptions(None, Set.empty)
    case OptionsMap(map) =>
      val invalid = map.keySet -- Set("indexProvider", "indexConfig")
      if (invalid.nonEmpty) throw new InvalidArgumentsException(
        s"Could not create $context with specified index options: invalid option(s) ${invalid.toSeq.sorted.mkString(", ")}. " +
          "Expected 'indexProvider' and/or 'indexConfig'."
      )
      val provider = map.get("indexProvider").map {
        case name: String => name -> indexContext.getIndexProvider(name, "range", context, version)
        case other => throw new InvalidArgumentsException(s"Could not create $context with index provider '$other': not a string.")
      }
      val config = map.get("indexConfig").map {
        case settings: Map[_, _] => settings.map { case (key, value) => key.toString -> value }
        case other => throw new InvalidArgumentsException(s"Could not create $context with index config '$other': not a map.")
      }
      // A provider that the context leaves undecided is not used: the store chooses one itself.
      val notifications = provider.collect { case (name, AllIndexProviderDescriptors.UNDECIDED) =>
        InternalNotification("INDEX_PROVIDER_UNDECIDED", s"The index provider '$name' of the $context is not used.")
      }
      ConvertedOptions(Some(IndexBackedOptions(provider.map(_._2), config.getOrElse(Map.empty))), notifications.toSet)
  }
}

class PropertyExistenceOrTypeConstraintOptionsConverter(graphType: String, kind: String, indexContext: IndexProviderContext) {

  def convert(version: CypherVersion, options: Options, params: MapValue): Unit = options match {
    case OptionsMap(map) if map.nonEmpty =>
      throw new InvalidArgumentsException(
        s"Could not create $graphType property $kind constraint: property $kind constraints have no valid options."
      )
    case _ =>
  }
}
