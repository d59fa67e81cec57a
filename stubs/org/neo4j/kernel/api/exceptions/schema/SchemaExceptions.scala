// Stand-in for the host database kernel's refusals of a new constraint, each with its GQL status.
package org.neo4j.kernel.api.exceptions.schema

import org.neo4j.gqlstatus.ErrorGqlStatusObject
import org.neo4j.gqlstatus.ErrorGqlStatusObjectImplementation
import org.neo4j.gqlstatus.GqlParams
import org.neo4j.gqlstatus.GqlStatusInfoCodes

/**
 * Unchecked in this stub, as it extends RuntimeException, unlike the kernel's
 * SchemaKernelException, which is a checked exception.
 */
abstract class SchemaKernelException(code: GqlStatusInfoCodes, constraint: String, message: String)
    extends RuntimeException(message) {

  def gqlStatusObject(): ErrorGqlStatusObject =
    ErrorGqlStatusObjectImplementation.from(code).withParam(GqlParams.StringParam.constrDescrOrName, constraint).build()
}

class ConstraintWithNameAlreadyExistsException(name: String)
    extends SchemaKernelException(
      GqlStatusInfoCodes.STATUS_22N66,
      name,
      s"There already exists a constraint called '$name'."
    )

class ConflictingConstraintException(constraint: String, existing: String)
    extends SchemaKernelException(
      GqlStatusInfoCodes.STATUS_22N67,
      constraint,
      s"Constraint '$constraint' conflicts with the existing constraint '$existing'."
    )

class IncompatibleGraphTypeDependenceException(constraint: String, existing: String)
    extends SchemaKernelException(
      GqlStatusInfoCodes.STATUS_22N69,
      constraint,
      s"Constraint '$constraint' and the existing constraint '$existing' differ in graph type dependence."
    )
