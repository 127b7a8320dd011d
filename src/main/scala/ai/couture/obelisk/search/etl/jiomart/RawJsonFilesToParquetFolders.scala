/*
 * Turns the raw JSON files of each vertical folder into partitioned Parquet in two passes driven
 * by doTransformations. The first pass writes every JSON file as its own parquet folder. The
 * second reads each vertical back, splits the per-store MRP struct into one row per store, and
 * saves schemas. It then parses the json_ext, algolia_facet and attributes JSON strings and writes
 * one parquet folder per vertical_code and catalog_source. All methods share the mutable path
 * settings and processOnHDFS, and load must run first to fill folderNames.
 */
package ai.couture.obelisk.search.etl.jiomart

import ai.couture.obelisk.commons.io.{HdfsUtils, SparkConfig}
import org.apache.hadoop.fs.FileSystem
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, from_json}
import org.apache.spark.sql.types.StructType
import java.io.File

object RawJsonFilesToParquetFolders {

  /**
   * One session, shared by every read and write below and by getFileSizesHDFS.
   */
  val spark = SparkConfig.getSparkSession()

  /**
   * Stays empty until load runs, and doTransformations loops over it, so calling that first does
   * nothing.
   */
  var folderNames: Array[String] = Array()
  var basePath = "/data/jiomart/rawJsonFiles"
  var processedOutputPath = "/data/jiomart/processedNew"
  /**
   * This and the paths below are computed once from processedOutputPath when the object starts, so
   * reassigning processedOutputPath later leaves them unchanged.
   */
  var processedOutputPathV1 = s"$processedOutputPath/v1"
  var schemasStorePath = s"$processedOutputPath/schemas"
  var storeWiseMrpSavePath = s"$processedOutputPath/storeWiseMrpDataFrames"
  var finalFolderPath = s"$processedOutputPath/rawJsonsInParquetAcrossCatalogsV2"
  /**
   * Switches between HDFS and the local disk in getPath, the file size listing, schema saving and
   * the deletion of old store MRP output.
   */
  var processOnHDFS = false

  //we just have to transform the raw json files into parquet folders
  def load(): Unit =
  {
    folderNames = Array("vertical=beauty", "vertical=books",
      "vertical=craftsofindia", "vertical=furniture",
      "vertical=jewellery", "vertical=premiumfruits",
      "vertical=sportstoysluggage", "vertical=wellness",
      "vertical=groceries", "vertical=electronics",
      "vertical=fashion", "vertical=homeandkitchen",
      "vertical=homeimprovement")
  }

  //holds the last json file read in the first pass
  var df: DataFrame = _
  /**
   * The second loop reads what the first wrote, so the first must finish for every folder before
   * the second starts.
   */
  def doTransformations() : Unit = {
    //first write each json file of a folder as its own parquet folder
    folderNames.foreach(eachFolderName => {
      val startTime = System.nanoTime()
      println(s"Processing the folder: $eachFolderName")
      val json_folder_path = basePath + "/" + eachFolderName
      //sort the files by size before processing them.
      val fileSizes = if(processOnHDFS)
        getFileSizesHDFS(json_folder_path)
      else
        getFileSizesLocal(json_folder_path)

      // Sorted by byte length in ascending order, so sizes (a, 300), (b, 10) process b first.
      val sortedFiles = fileSizes.sortBy(_._2).map(_._1)
      sortedFiles.foreach(each_file_path => {
        val read_path = getPath(each_file_path)
        // With multiLine, each file is parsed as one whole JSON document rather than one record
        // per line.
        df = spark.read.option("multiLine", true).json(read_path)
        // For example, "/x/foo.json" becomes "foo", which names the file=foo subfolder.
        val filename = new File(each_file_path).getName.stripSuffix(".json")

        val parquet_store_path = getPath(s"$processedOutputPathV1/$eachFolderName/file=$filename")
        println(s"$parquet_store_path")
        df.repartition(10).write.mode("overwrite").parquet(parquet_store_path)
      })
      val endTime = System.nanoTime()
      val duration = (endTime - startTime) / 1000000000.0
      println(s"Processing time for $eachFolderName: $duration seconds")
    }
    )

    folderNames.foreach(eachFolderName =>{
      import spark.implicits._
      val startTime = System.nanoTime()

      // Reading the vertical folder picks up the file=... subfolders, so rows from every file of
      // the vertical come back together.
      val readPath = getPath(s"$processedOutputPathV1/$eachFolderName")
      var adf = spark.read.parquet(readPath)

      //save the store_wise_mrp df
      val stack_df = flattenStoreWiseMrpDF(adf)

      // The distinct codes are collected to the driver, and each one gets its own output folder.
      stack_df.select("vertical_code").distinct().map(_.getString(0)).collect().foreach(each_vertical_code => {
        val storeMrpVerticalPath = s"$storeWiseMrpSavePath/vertical_code=$each_vertical_code"
        println(s"$storeMrpVerticalPath")
        // Any earlier output for this code is removed first, on whichever file system
        // processOnHDFS selects.
        if(!processOnHDFS) {
          deleteLocalDirectory(storeMrpVerticalPath)
        }
        else {
          HdfsUtils.delete(s"$storeMrpVerticalPath")
        }
        // vertical_code is dropped because the folder name already records it.
        stack_df.filter(col("vertical_code") === each_vertical_code).drop("vertical_code").write.mode("overwrite").parquet(getPath(s"$storeMrpVerticalPath"))
      })

      //Save the original json file schema
      val originalJsonFileSavePath = s"$schemasStorePath/original_json_file_schemas"
      // For example, "vertical=beauty" gives "vertical_beauty_schema".
      val originalJsonFileSchemaFileName = s"${eachFolderName.replace("=","_")}_schema"

      println(s"originalJsonFileSavePath is $originalJsonFileSavePath and originalJsonFileSchemaFileName is $originalJsonFileSchemaFileName")

      // Saved before store_wise_mrp is dropped, so this schema still contains it.
      saveSchema(adf.schema,originalJsonFileSavePath,originalJsonFileSchemaFileName)

      //Now perform all the second level transformations
      adf = adf.drop("store_wise_mrp")

      println(s"Num records for the vertical = $eachFolderName: ${adf.count()}")

      // Only rows with a non-null json_ext feed the inferred schema.
      val jsonExtSchema = JioMartUtils.inferJsonSchema(adf.filter(col("json_ext").isNotNull), "json_ext")
      val jsonExtSchemaSavePath = s"$schemasStorePath/json_ext"
      val jsonExtSchemaFileName = s"${eachFolderName.replace("=","_")}_json_ext_schema"

      println(s"jsonExtSchemaSavePath is $jsonExtSchemaSavePath and jsonExtSchemaFileName is $jsonExtSchemaFileName")

      saveSchema(jsonExtSchema,jsonExtSchemaSavePath,jsonExtSchemaFileName)
      // catalog_source comes out of the parsed struct and is used below to split the output.
      adf = adf.withColumn("json_ext_struct", from_json(col("json_ext"), jsonExtSchema))
        .withColumn("catalog_source", col("json_ext_struct.catalog_source"))

      val uqVerticalCodes = adf.select("vertical_code").distinct().collect().map(_.getString(0))
      uqVerticalCodes.foreach(eachVertical => {
        val uqCatalogSources = adf.filter($"vertical_code" === eachVertical).select($"catalog_source").distinct().collect().map(_.getString(0))

        uqCatalogSources.foreach(eachSource => {
          var radf = adf.filter($"vertical_code" === eachVertical && $"catalog_source" === eachSource).
            withColumn("attributes", col("json_ext_struct.attributes"))

          //do the schema inference for algolia facets
          val algoliaFacetSchema = JioMartUtils.inferJsonSchema(radf.filter(col("algolia_facet").isNotNull),"algolia_facet")
          // The replace runs on the whole suffix, so
          // "/algolia_facet/vertical=beauty/vertical_code=X/" becomes
          // "/algolia_facet/vertical_beauty/vertical_code_X/". saveSchema accepts the trailing
          // slash.
          val algoliaFacetSchemaSavePath = schemasStorePath + s"/algolia_facet/$eachFolderName/vertical_code=$eachVertical/".replace("=","_")
          val algoliaFacetSchemaFileName = s"catalog_source_${eachSource}_algolia_facet_schema"
          println(s"algoliaFacetSchemaSavePath is $algoliaFacetSchemaSavePath and algoliaFacetSchemaFileName is $algoliaFacetSchemaFileName")

          saveSchema(algoliaFacetSchema, algoliaFacetSchemaSavePath, algoliaFacetSchemaFileName)

          // The schema is inferred separately for each vertical_code and catalog_source pair, so
          // each group is parsed with its own fields.
          radf = radf.withColumn("algolia_facet_struct", from_json(col("algolia_facet"), algoliaFacetSchema))

          //do the schema inference for attributes
          val attributesSchema = JioMartUtils.inferJsonSchema(radf.filter(col("attributes").isNotNull), "attributes")
          val attributesSchemaSavePath = schemasStorePath + s"/attributes/$eachFolderName/vertical_code=$eachVertical/".replace("=","_")
          val attributesSchemaFileName = s"catalog_source_${eachSource}_attributes_schema"
          println(s"attributesSchemaSavePath is $attributesSchemaSavePath and attributesSchemaFileName is $attributesSchemaFileName")

          saveSchema(attributesSchema, attributesSchemaSavePath, attributesSchemaFileName)

          radf = radf.withColumn("attributes_struct", from_json(col("attributes"), attributesSchema))

          //before writing, drop empty parsed structs and the helper and raw json columns
          if(algoliaFacetSchema.isEmpty)
            radf = radf.drop("algolia_facet_struct")

          if(attributesSchema.isEmpty)
            radf = radf.drop("attributes_struct")

          // vertical_code and catalog_source are recorded in the write path, and json_ext and
          // attributes are already parsed into structs.
          radf = radf.drop("vertical_code", "catalog_source", "attributes", "json_ext")
          val writePath = getPath(s"$finalFolderPath/$eachFolderName/vertical_code=$eachVertical/catalog_source=$eachSource")
          radf.repartition(100).write.mode("overwrite").parquet(writePath)
        })
      })
      val endTime = System.nanoTime()
      val duration = (endTime - startTime) / 1000000000.0
      println(s"Total processing time for folder $eachFolderName during second set of transformations: $duration seconds")
    })
  }

  /**
   * Returns each file's path with its length in bytes, taken from the Hadoop FileSystem.
   */
  def getFileSizesHDFS(folderPath: String): Array[(String, Long)] = {
    val hdfs = FileSystem.get(spark.sparkContext.hadoopConfiguration)
    val folderFilePaths = HdfsUtils.getListOfFiles(folderPath)
    folderFilePaths.map(path => (path.toString, hdfs.getFileStatus(path).getLen))
  }

  def getFileSizesLocal(folderPath: String): Array[(String, Long)] = {
    val folderFilePaths = JioMartUtils.getListOfFilesLocal(folderPath)
    // file.getPath gives the path string, and length gives the size in bytes.
    folderFilePaths.map(file => (file.getPath, file.length()))
  }

  def getPath(path: String): String = {
    if(processOnHDFS) path else s"file://$path"
  }

  def saveSchema(schema: StructType, directoryPath: String, fileName: String): Unit = {

    // Both "dir/" with "s" and "dir" with "s" give "dir/s".
    val fullPath = if (directoryPath.endsWith("/")) s"$directoryPath$fileName" else s"$directoryPath/$fileName"

    if(processOnHDFS)
      JioMartUtils.saveSchemaToHDFS(schema, fullPath)
    else {
      println(s"It has reached saveSchema function and saveSchemaToLocal is called")
      JioMartUtils.saveSchemaToLocal(schema, fullPath)
    }
  }

  def deleteLocalDirectory(path: String): Unit = {
    // Children are deleted before their parent because java.io.File.delete cannot remove a
    // non-empty directory. Only the result for the top-level file is returned.
    def recursiveDelete(file: File): Boolean = {
      if (file.isDirectory) {
        file.listFiles().foreach(recursiveDelete)
      }
      file.delete()
    }

    val directory = new File(path)
    if (directory.exists()) {
      recursiveDelete(directory)
      println(s"Deleted directory: $path")
    } else {
      println(s"Directory not found: $path")
    }
  }

  /**
   * Each field of the store_wise_mrp struct is a store ID holding a struct. For two stores S1 and
   * S2, it builds "stack(2, 'S1', named_struct(...), 'S2', named_struct(...))", which turns every
   * input row into two rows.
   */
  def flattenStoreWiseMrpDF(df: DataFrame): DataFrame = {
    val storeFields = df.schema(s"store_wise_mrp").dataType.asInstanceOf[StructType].fieldNames
    val numStores = storeFields.length
    val expr = storeFields.map(store_id => {
      // The sub-field names are read separately for each store, and backticks quote IDs that
      // contain special characters.
      val fieldNames = df.selectExpr(s"store_wise_mrp.`$store_id`.*").columns
      val structExpr = fieldNames.flatMap(fieldName => {
        // These two fields are cast to string in every store's struct, which gives them one type
        // across all the stacked rows.
        val fieldExpr = if(fieldName.equals("deal_price") || fieldName.equals("max_exchange_amount"))
          s"CAST(store_wise_mrp.`$store_id`.`$fieldName` AS STRING)"
        else
          s"store_wise_mrp.`$store_id`.`$fieldName`"

        Seq(s"'$fieldName'", fieldExpr)
      }).mkString(", ")
      s"'$store_id', named_struct($structExpr)"
    }).mkString(", ")

    // The output has vertical_code, objectID and store_id, followed by each field of the store
    // struct as its own column.
    val stackedDF = df.selectExpr("objectID", "vertical_code", s"stack($numStores, $expr) as (store_id, data)").select(col("vertical_code"), col("objectID"), col("store_id"), col("data.*"))
    stackedDF
  }
}
