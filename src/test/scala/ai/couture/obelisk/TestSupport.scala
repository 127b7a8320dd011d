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

  /** An empty dictionary is left out of the argument, as a run that names none would. */
  def argument(methodID: String, in: Path, out: Path,
               inputs: Map[String, String] = Map.empty,
               outputs: Map[String, String] = Map.empty,
               methodArgs: Map[String, String] = Map.empty): String = {
    val dicts = Seq("inputFileNamesDict" -> inputs, "outputFileNamesDict" -> outputs, "methodArgsDict" -> methodArgs)
      .collect { case (name, entries) if entries.nonEmpty => s""", "$name": ${dict(entries)}""" }
    s"""{"methodID": "$methodID", "inputBaseDirPath": "$in", "outputBaseDirPath": "$out"${dicts.mkString}}"""
  }

  def parquet(path: Path): DataFrame = spark.read.parquet(path.toString)
}
