// Stand-in for the host database's GQL status objects: a status code with its parameters and the status that
// caused it, built as the schema layer builds them.
package org.neo4j.gqlstatus

final case class GqlStatusInfoCodes(status: String)

object GqlStatusInfoCodes {
  val STATUS_42001: GqlStatusInfoCodes = GqlStatusInfoCodes("42001")
  val STATUS_22N64: GqlStatusInfoCodes = GqlStatusInfoCodes("22N64")
  val STATUS_22N65: GqlStatusInfoCodes = GqlStatusInfoCodes("22N65")
  val STATUS_22N66: GqlStatusInfoCodes = GqlStatusInfoCodes("22N66")
  val STATUS_22N67: GqlStatusInfoCodes = GqlStatusInfoCodes("22N67")
  val STATUS_22N68: GqlStatusInfoCodes = GqlStatusInfoCodes("22N68")
  val STATUS_22N69: GqlStatusInfoCodes = GqlStatusInfoCodes("22N69")
  val STATUS_22NC4: GqlStatusInfoCodes = GqlStatusInfoCodes("22NC4")
  val STATUS_22NC5: GqlStatusInfoCodes = GqlStatusInfoCodes("22NC5")
  val STATUS_22NC6: GqlStatusInfoCodes = GqlStatusInfoCodes("22NC6")
  val STATUS_22NC7: GqlStatusInfoCodes = GqlStatusInfoCodes("22NC7")
  val STATUS_22NCA: GqlStatusInfoCodes = GqlStatusInfoCodes("22NCA")
  val STATUS_22NCB: GqlStatusInfoCodes = GqlStatusInfoCodes("22NCB")
  val STATUS_22NCC: GqlStatusInfoCodes = GqlStatusInfoCodes("22NCC")
  val STATUS_22NCD: GqlStatusInfoCodes = GqlStatusInfoCodes("22NCD")
  val STATUS_22NCE: GqlStatusInfoCodes = GqlStatusInfoCodes("22NCE")
}

object GqlParams {
  final case class StringParam(name: String)

  object StringParam {
    val label: StringParam = StringParam("label")
    val labelList: StringParam = StringParam("labelList")
    val relType: StringParam = StringParam("relType")
    val entityType: StringParam = StringParam("entityType")
    val graphTypeElement1: StringParam = StringParam("graphTypeElement1")
    val graphTypeElement2: StringParam = StringParam("graphTypeElement2")
    val graphTypeReference: StringParam = StringParam("graphTypeReference")
    val constrDescrOrName: StringParam = StringParam("constrDescrOrName")
  }
}

final case class ErrorGqlStatusObject(
  code: GqlStatusInfoCodes,
  params: Map[String, String],
  cause: Option[ErrorGqlStatusObject]
) {
  def gqlStatus: String = code.status

  /** This status and the statuses that caused it, outermost first. */
  def statusChain: List[String] = gqlStatus :: cause.toList.flatMap(_.statusChain)
}

final class ErrorGqlStatusObjectImplementation private (
  code: GqlStatusInfoCodes,
  params: Map[String, String],
  cause: Option[ErrorGqlStatusObject]
) {

  def withParam(param: GqlParams.StringParam, value: String): ErrorGqlStatusObjectImplementation =
    new ErrorGqlStatusObjectImplementation(code, params + (param.name -> value), cause)

  def withCause(cause: ErrorGqlStatusObject): ErrorGqlStatusObjectImplementation =
    new ErrorGqlStatusObjectImplementation(code, params, Some(cause))

  /**
   * The built status keeps only the code, the raw parameter map and the cause, whereas the host's
   * status object also carries a description filled in from the parameters and a diagnostic
   * record.
   */
  def build(): ErrorGqlStatusObject = ErrorGqlStatusObject(code, params, cause)
}

object ErrorGqlStatusObjectImplementation {

  def from(code: GqlStatusInfoCodes): ErrorGqlStatusObjectImplementation =
    new ErrorGqlStatusObjectImplementation(code, Map.empty, None)
}

/** Each helper gives a 42001 status caused by the named code with the given parameters. */
object GqlHelper {

  /**
   * The line, column and offset that each helper takes are dropped here, whereas the host records
   * them as the position of the outer 42001 status.
   */
  private def gql42001(cause: GqlStatusInfoCodes, params: (GqlParams.StringParam, String)*): ErrorGqlStatusObject =
    ErrorGqlStatusObjectImplementation.from(GqlStatusInfoCodes.STATUS_42001).withCause(
      params.foldLeft(ErrorGqlStatusObjectImplementation.from(cause)) { case (status, (param, value)) =>
        status.withParam(param, value)
      }.build()
    ).build()

  def getGql42001_22NC4(labels: java.util.List[String], line: Int, column: Int, offset: Int): ErrorGqlStatusObject =
    gql42001(GqlStatusInfoCodes.STATUS_22NC4, GqlParams.StringParam.labelList -> String.join(", ", labels))

  def getGql42001_22NC5(reference: String, kind: String, line: Int, column: Int, offset: Int): ErrorGqlStatusObject =
    gql42001(
      GqlStatusInfoCodes.STATUS_22NC5,
      GqlParams.StringParam.graphTypeReference -> reference,
      GqlParams.StringParam.entityType -> kind
    )

  def getGql42001_22NC6(constraint: String, label: String, line: Int, column: Int, offset: Int): ErrorGqlStatusObject =
    gql42001(
      GqlStatusInfoCodes.STATUS_22NC6,
      GqlParams.StringParam.constrDescrOrName -> constraint,
      GqlParams.StringParam.label -> label
    )

  def getGql42001_22NC7(constraint: String, relType: String, line: Int, column: Int, offset: Int): ErrorGqlStatusObject =
    gql42001(
      GqlStatusInfoCodes.STATUS_22NC7,
      GqlParams.StringParam.constrDescrOrName -> constraint,
      GqlParams.StringParam.relType -> relType
    )

  def getGql42001_22N65(constraint: String, line: Int, column: Int, offset: Int): ErrorGqlStatusObject =
    gql42001(GqlStatusInfoCodes.STATUS_22N65, GqlParams.StringParam.constrDescrOrName -> constraint)
}
