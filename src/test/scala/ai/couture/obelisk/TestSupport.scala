package ai.couture.obelisk

import java.nio.file.{Files, Path}

import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.spark.sql.{DataFrame, SparkSession}

/**
 * Shared by the tests: a temporary folder for made data and the JSON argument that the main
 * classes parse.
 */
object TestSupport {

  lazy val spark: SparkSession = {
    System.setProperty("spark.sql.shuffle.partitions", "2")
    SparkConfig.getSparkSession()
  }

  def tempDir(prefix: String): Path = Files.createTempDirectory(prefix)

  def write(path: Path, text: String): Path = {
    Files.createDirectories(path.getParent)
    Files.write(path, text.getBytes("UTF-8"))
  }

  private def dict(entries: Map[String, String]): String =
    entries.map { case (k, v) => "\"" + k + "\": \"" + v + "\"" }.mkString("{", ", ", "}")

  def argument(methodID: String, in: Path, out: Path,
               inputs: Map[String, String] = Map.empty,
               outputs: Map[String, String] = Map.empty,
               methodArgs: Map[String, String] = Map.empty): String =
    s"""{"methodID": "$methodID", "inputBaseDirPath": "$in", "outputBaseDirPath": "$out", """ +
      s""""inputFileNamesDict": ${dict(inputs)}, "outputFileNamesDict": ${dict(outputs)}, "methodArgsDict": ${dict(methodArgs)}}"""

  def parquet(path: Path): DataFrame = spark.read.parquet(path.toString)
}
