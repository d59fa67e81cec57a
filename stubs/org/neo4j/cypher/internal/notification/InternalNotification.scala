// Stand-in for the host database's notifications that a command hands back with its result.
package org.neo4j.cypher.internal.notification

final case class InternalNotification(code: String, message: String)
