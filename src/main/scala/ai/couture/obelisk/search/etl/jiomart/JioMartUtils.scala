package ai.couture.obelisk.search.etl.jiomart

import ai.couture.obelisk.commons.io.SparkConfig.getSparkSession
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DataType, StructType}
import java.io.{File, FileInputStream, FileOutputStream, IOException}
import org.apache.hadoop.fs.{FileSystem, Path}

object JioMartUtils {

  val spark: SparkSession = getSparkSession()
  import spark.implicits._

  def getListOfFiles(path: String): Array[org.apache.hadoop.fs.Path] = {
    // Create a FileSystem object from the configuration
    val hdfs = FileSystem.get(getSparkSession().sparkContext.hadoopConfiguration)

    val hdfsPath = new org.apache.hadoop.fs.Path(path)
    // List all files in the HDFS path
    val files = hdfs.listStatus(hdfsPath)

    // Return the paths of the listed entries
    files.map(_.getPath)
  }

  def getListOfDirectoriesLocal(path: String): Array[File] = {
    val directory = new File(path)
    // A missing path or a plain file yields an empty array, not an exception.
    if (directory.exists && directory.isDirectory) {
      directory.listFiles.filter(_.isDirectory)
    } else {
      Array[File]()
    }
  }

  def saveSchemaToLocal(schema: StructType, fullPath: String): Unit = {
    // Convert the schema to a JSON string
    val schemaJson = schema.json

    // Create a file object
    val file = new File(fullPath)

    // Ensure the parent directory exists
    val parentDir = file.getParentFile
    print(s"parentDir is ${parentDir}")
    // parentDir is null when fullPath has no directory component; the file is then written
    // relative to the working directory.
    if (parentDir != null && !parentDir.exists) {
      val dirCreated = parentDir.mkdirs()
      if (!dirCreated) {
        throw new IOException(s"Failed to create directory: ${parentDir.getAbsolutePath}")
      }
    }

    // Write the JSON string to the file
    val outputStream = new FileOutputStream(file)
    outputStream.write(schemaJson.getBytes("UTF-8"))
    outputStream.close()
  }

  def loadSchemaFromLocal(localPath: String): StructType = {
    // Create a file object
    val file = new File(localPath)

    // Read the schema as a JSON string from the file
    val inputStream = new FileInputStream(file)
    val schemaJson = scala.io.Source.fromInputStream(inputStream).mkString
    inputStream.close()

    // Convert the JSON string back to a DataType and cast to StructType
    DataType.fromJson(schemaJson).asInstanceOf[StructType]
  }

  def loadSchemaFromHDFS(hdfsPath: String): StructType = {
    val path = new Path(hdfsPath)

    // Get the file system
    val fs = FileSystem.get(getSparkSession().sparkContext.hadoopConfiguration)

    // Read the schema as a JSON string from the file
    val inputStream = fs.open(path)
    val schemaJson = scala.io.Source.fromInputStream(inputStream).mkString
    inputStream.close()

    // Convert the JSON string back to a DataType and cast to StructType
    DataType.fromJson(schemaJson).asInstanceOf[StructType]
  }

  def inferJsonSchema(df: DataFrame, colName: String) : org.apache.spark.sql.types.StructType = {
    // as[String] needs the column to be string-typed, and it relies on the spark.implicits import
    // above.
    val jsonStrings = df.select(col(colName)).as[String]

    // Read the JSON strings into a DataFrame
    val jsonSampleDF = spark.read.json(jsonStrings)

    // Automatically infer the schema
    jsonSampleDF.schema
  }

  def saveSchemaToHDFS(schema: StructType, hdfsPath: String): Unit = {
    // Convert the schema to a JSON string
    val schemaJson = schema.json

    // Create a path object
    val path = new Path(hdfsPath)

    // Get the file system
    val fs = FileSystem.get(getSparkSession().sparkContext.hadoopConfiguration)

    // Write the JSON string to the file
    val outputStream = fs.create(path, true)
    outputStream.write(schemaJson.getBytes("UTF-8"))
    outputStream.close()
  }




  def getListOfFilesLocal(path: String): Array[File] = {
    // Create a File object with the specified directory path
    val directory = new File(path)
    // Check if the directory exists and is indeed a directory
    if (directory.exists && directory.isDirectory) {
      // List the entries of the directory and keep only the files
      directory.listFiles.filter(_.isFile)
    } else {
      // Return an empty array if the path does not exist or is not a directory
      Array[File]()
    }
  }


  /**
   * Objects whose c_ids contain no "main" category are dropped by the inner join. Example: c_ids
   * "5,7,5" with only 5 of type main gives main_cids [5], since dropDuplicates removes the
   * repeated row before grouping.
   */
  def getMainCategoryIdCorrespondingToEachObjectID(df:DataFrame, catgDf:DataFrame):DataFrame={
    df
      .select("objectID", "c_ids")
      .withColumn("c_ids", split(col("c_ids"), ","))
      .withColumn("id", explode(col("c_ids")))
      .join(catgDf.filter(col("type") === "main").select("id", "type", "name", "level", "parent_id"), Seq("id"), "inner")
      .select("objectID", "id", "type", "name", "level", "parent_id")
      .dropDuplicates()
      .withColumn("id_info", struct(col("id"), col("type"), col("name"), col("level"), col("parent_id")))
      .groupBy(col("objectID")) // Group by the original DataFrame's columns except for the ones used in the explode function
      .agg(
        collect_list(col("id")).as("main_cids"),
        collect_list(col("id_info")).as("main_cid_info")
      )
  }

}
