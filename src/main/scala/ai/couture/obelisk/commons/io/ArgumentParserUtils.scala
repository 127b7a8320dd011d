package ai.couture.obelisk.commons.io

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}

import scala.collection.JavaConverters._

/**
 * Parses the single program argument, a JSON object such as
 * {"methodID": "TransformStores1", "inputBaseDirPath": "/in", "outputBaseDirPath": "/out",
 * "inputFileNamesDict": {"store_master": "stores.csv"}, "outputFileNamesDict": {},
 * "methodArgsDict": {"test": "true"}}.
 * A dictionary value that is not a JSON string (a number, list or object) is kept as its JSON text.
 */
class ArgumentParserUtils {

  def getArgs(argument: String): ApplicationArgs = {
    val root = new ObjectMapper().readTree(argument)
    if (root == null || !root.isObject) {
      throw new IllegalArgumentException(s"The task argument must be a JSON object, got: $argument")
    }
    new ApplicationArgs(
      text(root, "methodID"),
      text(root, "inputBaseDirPath"),
      text(root, "outputBaseDirPath"),
      dict(root, "inputFileNamesDict"),
      dict(root, "outputFileNamesDict"),
      dict(root, "methodArgsDict")
    )
  }

  private def text(root: JsonNode, field: String): String = {
    val node = root.get(field)
    if (node == null || node.isNull) null else node.asText()
  }

  private def dict(root: JsonNode, field: String): Map[String, String] = {
    val node = root.get(field)
    if (node == null || node.isNull) null
    else node.fields().asScala.map { entry =>
      val value = entry.getValue
      entry.getKey -> (if (value.isValueNode) value.asText() else value.toString)
    }.toMap
  }
}
