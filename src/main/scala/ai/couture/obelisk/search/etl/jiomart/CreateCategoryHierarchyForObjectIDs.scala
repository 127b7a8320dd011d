package ai.couture.obelisk.search.etl.jiomart

import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.spark.sql.functions.{col, collect_set, concat_ws, explode}
import org.apache.spark.sql.DataFrame

/**
  * Get the category hierarchy for each objectId level wise
  */
object CreateCategoryHierarchyForObjectIDs {

  val spark = SparkConfig.getSparkSession()

  import spark.implicits._

  var categoryDumpDF: DataFrame = _
  var categoryHierarchyDF: DataFrame = _
  var objectIdCategoryMainDF: DataFrame = _
  var level4CatgDf: DataFrame = _
  var level5CatgDf: DataFrame = _

  var processedOutputPath = "/data/jiomart/processedNew"
  var categoryDumpPath = "/data/jiomart/categoryDump"
  var categoryHierarchyPath = "/data/jiomart/category_hierarchy_file_after_transformation.csv"
  var processedOutputPathV1: String = _
  var categoryMainIdsOutputPath: String = _
  var finalCategoryHierarchyForObjectIdsPath: String = _
  var objectIdCategoryHierarchyListPath: String = _
  var processOnHDFS = false
  var folderNames: Array[String] = Array()

  // These are derived once when the object initialises, so later changes to processedOutputPath do
  // not move these outputs.
  processedOutputPathV1 = processedOutputPath + "/v1"
  categoryMainIdsOutputPath = processedOutputPath + "/objectIdMainCategoryIDs"
  finalCategoryHierarchyForObjectIdsPath = processedOutputPath + "/processedCategoryHierarchyData"
  objectIdCategoryHierarchyListPath = processedOutputPath + "/objectIdCategoryHierarchyList"

  def load(): Unit = {
    folderNames = Array(
      "vertical=beauty"
      , "vertical=books",
      "vertical=craftsofindia"
      , "vertical=furniture"
      , "vertical=jewellery"
      , "vertical=premiumfruits"
      , "vertical=sportstoysluggage"
      , "vertical=wellness"
      , "vertical=groceries"
      , "vertical=electronics"
      , "vertical=fashion"
      , "vertical=homeandkitchen"
      , "vertical=homeimprovement")

    // The dump is tab-delimited and only handed to JioMartUtils, so its columns are not referenced
    // here.
    categoryDumpDF = spark.read.option("header", true).option("delimiter", "\t").csv(getPath(categoryDumpPath))
    categoryHierarchyDF = spark.read.option("header", true).option("delimiter", "~").csv(getPath(categoryHierarchyPath))
      .select(
        col("source_name").as("source_from_category_hierarchy"),
        col("vertical_code").as("vertical_code_from_category_hierarchy"),
        col("l1_id"), col("l1_name"), col("l1_type"),
        col("l2_id"), col("l2_name"), col("l2_type"),
        col("l3_id"), col("l3_name"), col("l3_type"),
        col("l4_id"), col("l4_name"), col("l4_type"),
        col("l5_id"), col("l5_name"), col("l5_type")
      )
  }

  def doTransformations(): Unit = {

    folderNames.foreach(eachFolderName => {

      val readPath = getPath(processedOutputPathV1 + "/" + eachFolderName)
      val adf = spark.read.parquet(readPath)

      // Each vertical overwrites only its own subfolder under categoryMainIdsOutputPath.
      JioMartUtils.getMainCategoryIdCorrespondingToEachObjectID(adf, categoryDumpDF).write.mode("overwrite")
        .parquet(getPath(categoryMainIdsOutputPath + "/" + eachFolderName))
    })

    // Reading the parent folder combines every vertical subfolder present there; main_cid_info is
    // exploded so each array element becomes one row, and dropDuplicates removes repeated
    // objectID/id/type/level rows.
    objectIdCategoryMainDF = spark.read.parquet(categoryMainIdsOutputPath)
      .withColumn("main_cid_info", explode(col("main_cid_info")))
      .withColumn("id", col("main_cid_info.id"))
      .withColumn("type", col("main_cid_info.type"))
      .withColumn("level", col("main_cid_info.level"))
      .select("objectID", "id", "type", "level")
      .dropDuplicates()

    // Ids pass through Double before String, so "123" becomes "123.0"; the join matches only
    // hierarchy l4_id text in that same form. Dropping the l5 columns and applying distinct keeps
    // one row per level-4 node however many level-5 children it has.
    level4CatgDf = objectIdCategoryMainDF
      .filter(col("level") === 4)
      .select(
        col("objectID")
        , col("id").cast("Double").cast("String").as("l4_id")
        , col("type").as("l4_type")
      )
      .join(categoryHierarchyDF.drop("l5_id", "l5_name", "l5_type").distinct(), Seq("l4_id", "l4_type"), "inner")

    level5CatgDf = objectIdCategoryMainDF
      .filter(col("level") === 5)
      .select(
        col("objectID")
        , col("id").cast("Double").cast("String").as("l5_id")
        , col("type").as("l5_type")
      )
      .join(categoryHierarchyDF, Seq("l5_id", "l5_type"), "inner")

    // union matches columns by position, so the level-5 rows lose their l5 fields and are
    // reordered to level4CatgDf's columns first.
    val finalCatgDF = level4CatgDf.union(level5CatgDf
      .drop("l5_id", "l5_type", "l5_name").distinct()
      .select(level4CatgDf.columns.map(colName => col(colName)): _*))

    // Only levels 1 to 4 are kept; concat_ws skips nulls, so l1 "Beauty", l2 "Hair", l3 "Shampoo"
    // gives "Beauty: Hair - Shampoo".
    finalCatgDF.select(List("objectID", "source_from_category_hierarchy", "vertical_code_from_category_hierarchy") ++
      (1 to 4).flatMap(x => Seq(s"l${x}_id", s"l${x}_name", s"l${x}_type")) map col: _*)
      .withColumn("l1l2l3_category", concat_ws(" - ", concat_ws(": ", col("l1_name"), col("l2_name")), col("l3_name")))
      .withColumn("l1l2l4_category", concat_ws(" - ", concat_ws(": ", col("l1_name"), col("l2_name")), col("l4_name")))
      .write.mode("overwrite")
      .parquet(getPath(finalCategoryHierarchyForObjectIdsPath))

    // collect_set drops repeated labels per objectID, and its element order is not fixed.
    val objectIdCategoryHierarchyListDF = spark.read.parquet(getPath(finalCategoryHierarchyForObjectIdsPath))
      .groupBy("objectID")
      .agg(collect_set(col("l1l2l3_category")).as("l1l2l3_category"), collect_set("l1l2l4_category").as("l1l2l4_category"))

    objectIdCategoryHierarchyListDF.write.mode("overwrite").parquet(getPath(objectIdCategoryHierarchyListPath))
  }

  def getPath(path: String): String = {
    if (processOnHDFS) {
      return path
    }

    "file://" + path
  }

}
