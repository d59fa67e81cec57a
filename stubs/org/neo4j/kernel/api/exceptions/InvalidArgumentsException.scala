// Stand-in for the host database kernel's invalid-arguments error.
package org.neo4j.kernel.api.exceptions

class InvalidArgumentsException(message: String) extends RuntimeException(message)

object InvalidArgumentsException {

  def internalError(message: String, detail: String): InvalidArgumentsException =
    new InvalidArgumentsException(s"Internal error: $message ($detail)")
}
