// Stand-in for the host database's query exceptions: a syntax error with its GQL status, and an execution error
// wrapping the kernel's cause.
package org.neo4j.exceptions

import org.neo4j.gqlstatus.ErrorGqlStatusObject

class SyntaxException(gqlStatusObject: ErrorGqlStatusObject, message: String) extends RuntimeException(message) {
  def gqlStatusObject(): ErrorGqlStatusObject = gqlStatusObject
}

class CypherExecutionException(message: String, cause: Throwable) extends RuntimeException(message, cause)
