package ai.couture.obelisk.search.etl.jiomart

import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.spark.sql.types.{DataType, StructType}
import java.util.regex.Pattern
import scala.io.Source

object StoreSchemasInTreeFormatInTextFiles {
  val spark = SparkConfig.getSparkSession()
  // Flag to determine whether to use HDFS or local file system
  var processOnHDFS = false

  // Lists files in a directory, on either local or HDFS based on the flag
  def listFiles(path: String): Array[String] = {
    if (processOnHDFS) {
      // HDFS specific code
      val fs = org.apache.hadoop.fs.FileSystem.get(spark.sparkContext.hadoopConfiguration)
      fs.listStatus(new org.apache.hadoop.fs.Path(path)).filter(_.isFile).map(_.getPath.toString)
    } else {
      // Local specific code
      val dir = new java.io.File(path)
      if (dir.exists && dir.isDirectory) {
        dir.listFiles.filter(_.isFile).map(_.getAbsolutePath)
      } else {
        Array.empty[String]
      }
    }
  }

  // Lists subdirectories of a directory, on either local or HDFS based on the flag
  def listDirectories(path: String): Array[String] = {
    if (processOnHDFS) {
      // HDFS specific code
      val fs = org.apache.hadoop.fs.FileSystem.get(spark.sparkContext.hadoopConfiguration)
      fs.listStatus(new org.apache.hadoop.fs.Path(path)).filter(_.isDirectory).map(_.getPath.toString)
    } else {
      // Local specific code
      val dir = new java.io.File(path)
      if (dir.exists && dir.isDirectory) {
        dir.listFiles.filter(_.isDirectory).map(_.getAbsolutePath)
      } else {
        Array.empty[String]
      }
    }
  }

  // Works on either file system because it relies on listFiles and listDirectories
  def recursiveListFiles(path: String): Array[String] = {
    val subDirs = listDirectories(path)
    val files = listFiles(path)
    // Lists this directory's files before descending into subdirectories.
    files ++ subDirs.flatMap(recursiveListFiles)
  }

  // Creates the directory if missing, on either local or HDFS based on the flag
  def ensureDirectoryExists(path: String): Unit = {
    if (processOnHDFS) {
      // HDFS specific code
      val fs = org.apache.hadoop.fs.FileSystem.get(spark.sparkContext.hadoopConfiguration)
      val hdfsPath = new org.apache.hadoop.fs.Path(path)
      if (!fs.exists(hdfsPath)) {
        fs.mkdirs(hdfsPath)
      }
    } else {
      // Local specific code
      val dir = new java.io.File(path)
      if (!dir.exists) {
        dir.mkdirs()
      }
    }
  }

  // Reads a whole file as a string from HDFS or local file system based on the flag
  def readFileAsString(path: String): String = {
    if (processOnHDFS) {
      // Use Hadoop FileSystem API for HDFS paths
      val fs = org.apache.hadoop.fs.FileSystem.get(spark.sparkContext.hadoopConfiguration)
      val hdfsPath = new org.apache.hadoop.fs.Path(path)
      val inputStream = fs.open(hdfsPath)
      val content = Source.fromInputStream(inputStream).mkString
      inputStream.close()
      content
    } else {
      // Local file system
      val source = Source.fromFile(path)
      try source.mkString finally source.close()
    }
  }

  // Function to write string content to a file in either HDFS or local file system based on processOnHDFS
  def writeFile(content: String, path: String): Unit = {
    if (processOnHDFS) {
      // Writing to HDFS
      val fs = org.apache.hadoop.fs.FileSystem.get(spark.sparkContext.hadoopConfiguration)
      val hdfsPath = new org.apache.hadoop.fs.Path(path)
      // The true flag overwrites an existing file.
      val outputStream = fs.create(hdfsPath, true)
      outputStream.write(content.getBytes("UTF-8"))
      outputStream.close()
    } else {
      // Writing to local file system
      val file = new java.io.File(path)
      // FileWriter truncates an existing file and uses the platform default charset, not the UTF-8
      // used on HDFS.
      val writer = new java.io.BufferedWriter(new java.io.FileWriter(file))
      writer.write(content)
      writer.close()
    }
  }

  // Parses a JSON schema file into a StructType
  def loadSchema(path: String): StructType = {
    val schemaJson = readFileAsString(path)
    // Throws ClassCastException if the JSON holds a non-struct type.
    DataType.fromJson(schemaJson).asInstanceOf[StructType]
  }

  // Builds the output file name from the path relative to baseDir; uses forward slash as path separator for HDFS
  def formatFileName(fullPath: String, baseDir: String): String = {
    // Quoted so regex characters in baseDir match literally; only the first match is removed, and
    // nothing is stripped if fullPath does not contain baseDir.
    val relativePath = fullPath.replaceFirst(Pattern.quote(baseDir), "")
    val pathSeparator = if (processOnHDFS) "/" else java.io.File.separator
    val pathParts = relativePath.split(Pattern.quote(pathSeparator)).filter(_.nonEmpty)

    // Needs at least three parts after baseDir; the first is skipped, the second names the
    // vertical, the rest join with underscores. "/x/grocery/src/a_attributes_schema" gives
    // "grocery_src_a_schema.txt".
    if (pathParts.length >= 3) {
      val verticalCode = pathParts(1)
      val catalogSource = pathParts.drop(2).mkString("_").replace("_attributes_schema", "")
      s"${verticalCode}_${catalogSource}_schema.txt"
    } else {
      // Falls back to the bare file name, keeping any extension, so "a.json" becomes
      // "a.json_schema.txt".
      s"${new java.io.File(fullPath).getName}_schema.txt"
    }
  }

  // Writes the tree string of every schema under baseDir into outputDir, on either local or HDFS based on the flag
  def traverseAndLoadSchemas(baseDir: String, outputDir: String): Unit = {
    ensureDirectoryExists(outputDir)
    val allFiles = recursiveListFiles(baseDir)
    // Every file under baseDir is parsed as a schema; one bad file throws and stops the loop,
    // leaving earlier outputs in place. Inputs that format to the same name overwrite each other.
    allFiles.foreach { filePath =>
      val formattedFileName = formatFileName(filePath, baseDir)
      val outputFilePath = s"$outputDir${if (processOnHDFS) "/" else java.io.File.separator}$formattedFileName"
      println(s"Processing: $formattedFileName")
      val schema = loadSchema(filePath)
      println(s"Saving schema treeString to: $outputFilePath")
      writeFile(schema.treeString, outputFilePath)
    }
  }
}
