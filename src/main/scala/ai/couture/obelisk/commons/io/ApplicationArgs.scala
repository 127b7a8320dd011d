package ai.couture.obelisk.commons.io

/**
 * The arguments of one task run, as parsed by ArgumentParserUtils.getArgs. A part that the
 * argument leaves out is null. methodID is a method so that callers may write it with or
 * without "()".
 */
class ApplicationArgs(methodId: String,
                      val inputBaseDirPath: String,
                      val outputBaseDirPath: String,
                      val inputFileNamesDict: Map[String, String],
                      val outputFileNamesDict: Map[String, String],
                      val methodArgsDict: Map[String, String]) extends Serializable {

  def methodID(): String = methodId

  override def toString: String =
    s"ApplicationArgs($methodId, $inputBaseDirPath, $outputBaseDirPath, $inputFileNamesDict, $outputFileNamesDict, $methodArgsDict)"
}
