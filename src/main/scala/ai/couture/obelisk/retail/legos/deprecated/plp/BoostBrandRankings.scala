/*
 * Rewrites a stored product-listing ranking so that products of chosen brands move up inside
 * chosen algorithm and cluster pairs. setArguments builds dated input and output paths and a
 * random temp directory. load normalizes brand names in the brands CSV and the product catalogue
 * the same way so the two can be joined. doTransformations scales each matching product's rank by
 * one minus its boost factor and renumbers every partition. save writes the result, copies the
 * user-cluster mapping when its locations differ, and removes the temp directory.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

import scala.util.Random

/**
 * The steps share state only through these vars, so they must run in order: load fills
 * brandsToBoost and productBrandMapping, and doTransformations fills adjustedPLPRanking for save.
 */
object BoostBrandRankings extends ArgumentsSetterUtils with BaseBlocksRevised {

  /**
   * Optional column in the brands file; when it is absent, doTransformations gives every brand
   * defaultBoostingFactor.
   */
  val boostFactorColumn = "boostingFactor"
  var brandsFilePath: String = _
  var dateWhenPLPRankingIsShown: String = _
  var inputUserClusterMappingPath: String = _
  var inputPLPRankingPath: String = _
  var outputUserClusterMappingPath: String = _
  var outputPLPRankingPath: String = _
  var tempDir: String = _
  /**
   * These lists are matched independently, so a row is boosted when its algorithm is in the first
   * list and its cluster id is in the second; with both left empty no row is boosted and only the
   * renumbering applies.
   */
  var clusteringAlgoNamesToBoost = Array[String]()
  var clusteridsToBoost = Array[String]()
  /**
   * Product and brand pairs, with null rows and duplicates dropped; brand names are lowercased,
   * their &, _, . and @ become spaces, space runs collapse, and spaces become hyphens, so "H&M"
   * ends as "h-m", the same form the brands file gets.
   */
  var productBrandMapping: DataFrame = _
  var brandsToBoost: DataFrame = _
  /**
   * Ranks are renumbered 1..n per algorithm and cluster, ordered by boostedRank and then by the
   * old rank; for old ranks 1, 2, 3 where rank 3 has factor 0.5, the boosted values are 1, 2 and
   * 1.5, so the old third product becomes second.
   */
  var adjustedPLPRanking: DataFrame = _

  /**
   * The fallback of 0.0 leaves ranks unchanged, because rank times (1 - 0) is the rank itself.
   */
  var defaultBoostingFactor: Double = _

  /**
    * This method sets argument variables used in the code.
    */
  override def setArguments(): Unit = {
    brandsFilePath = setArgument("brandsFilePath", "None")
    dateWhenPLPRankingIsShown = setArgument("testDate", "None")
    // Input and output paths share the same date segment and differ only in their base directory,
    // so when both bases are equal they name the same files.
    inputPLPRankingPath = s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/PLPHistory/$dateWhenPLPRankingIsShown/PLPRanking"
    inputUserClusterMappingPath = s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/PLPHistory/$dateWhenPLPRankingIsShown/${Constants.UserClusterMapping}"
    outputPLPRankingPath = s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/PLPHistory/$dateWhenPLPRankingIsShown/PLPRanking"
    outputUserClusterMappingPath = s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/PLPHistory/$dateWhenPLPRankingIsShown/${Constants.UserClusterMapping}"
    clusteringAlgoNamesToBoost = setArgument("clusteringAlgoNamesToBoost", Array[String]())
    clusteridsToBoost = setArgument("clusteridsToBoost", Array[String]())
    defaultBoostingFactor = setArgument("defaultBoostingFactor", 0.0)
    // A random ten-character suffix gives each run its own temp directory; save deletes it at the
    // end.
    tempDir = s"/data/ecomm/examplestore/processed/temp/" + Random.alphanumeric.take(10).mkString


  }

  /**
    * This method loads data.
    */
  override def load(): Unit = {

    // loading the brands-to-boost input file
    brandsToBoost = CSVToDF.getDF(brandsFilePath)
      .withColumn(Constants.STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(Constants.STANDARD_COL_NAMES.BRANDNAME)), "&", " "))
      .withColumn(Constants.STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(Constants.STANDARD_COL_NAMES.BRANDNAME)), "_", " "))
      .withColumn(Constants.STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(Constants.STANDARD_COL_NAMES.BRANDNAME)), "\\.", " "))
      .withColumn(Constants.STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(Constants.STANDARD_COL_NAMES.BRANDNAME)), "@", " "))
      .withColumn(Constants.STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(Constants.STANDARD_COL_NAMES.BRANDNAME)), " +", " "))
      .withColumn(Constants.STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(Constants.STANDARD_COL_NAMES.BRANDNAME)), " ", "-"))

    // generating the (productid,brandname) combinations from the products legos
    productBrandMapping = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .selectExpr(s"${Constants.STANDARD_COL_NAMES.ITEM_ID} as ${Constants.STANDARD_COL_NAMES.PRODUCTID}", s"${Constants.STANDARD_COL_NAMES.BRANDNAME}")
      .withColumn(Constants.STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(Constants.STANDARD_COL_NAMES.BRANDNAME)), "&", " "))
      .withColumn(Constants.STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(Constants.STANDARD_COL_NAMES.BRANDNAME)), "_", " "))
      .withColumn(Constants.STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(Constants.STANDARD_COL_NAMES.BRANDNAME)), "\\.", " "))
      .withColumn(Constants.STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(Constants.STANDARD_COL_NAMES.BRANDNAME)), "@", " "))
      .withColumn(Constants.STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(Constants.STANDARD_COL_NAMES.BRANDNAME)), " +", " "))
      .withColumn(Constants.STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(Constants.STANDARD_COL_NAMES.BRANDNAME)), " ", "-"))
      .distinct()
      .na.drop()
  }

  /**
    * This method computes the adjusted new plp ranking
    */
  override def doTransformations(): Unit = {

    // if the 'boostFactorColumn' column does not exist in the input brands file,
    // then the default boostFactor value is used for every brand
    if (!brandsToBoost.columns.contains(boostFactorColumn)) {
      // A constant factor applies to every brand; with 0.2, rank 10 becomes boostedRank 8.0 in the
      // expression below.
      brandsToBoost = brandsToBoost
        .withColumn(boostFactorColumn, lit(defaultBoostingFactor))
    }

    // Getting the rows from the plp ranking table that need to be boosted based on the user input
    var plpRankingToBoost = ParquetToDF.getDF(inputPLPRankingPath)
      .filter(col(ALGORITHM).isin(clusteringAlgoNamesToBoost: _*))
      .filter(col(Constants.STANDARD_COL_NAMES.CLUSTERID).isin(clusteridsToBoost: _*))
      .join(productBrandMapping, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "inner")
      .filter(col(Constants.STANDARD_COL_NAMES.BRANDNAME).isNotNull)
      .join(brandsToBoost.dropDuplicates(Seq(Constants.STANDARD_COL_NAMES.BRANDNAME)), Seq(Constants.STANDARD_COL_NAMES.BRANDNAME), "inner")
      .withColumn("boostedRank", col("productrank") * (lit(1.0) - col(boostFactorColumn)))

    // Writing the boosted subset and reading it back stores those rows, so the later join with the
    // same input ranking reads them instead of re-evaluating this plan.
    DFToParquet.putDF(s"$tempDir/plpRankingToBoost", plpRankingToBoost)
    plpRankingToBoost = ParquetToDF.getDF(s"$tempDir/plpRankingToBoost")

    // generating the adjusted new plp ranking
    adjustedPLPRanking = ParquetToDF.getDF(inputPLPRankingPath)
      .join(plpRankingToBoost.select(ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID, "boostedRank"),
        Seq(ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID), "left")
      .withColumn("boostedRank", when(col("boostedRank").isNull, col("productrank")).otherwise(col("boostedRank")))
      .withColumn("adjustedProductRank",
        row_number()
          .over(
            Window
              .partitionBy(ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(asc_nulls_last("boostedRank"), asc_nulls_last("productrank"))
          )
      )
      .drop("productrank")
      .withColumnRenamed("adjustedProductRank", "productrank")
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID, "prediction", "productrank", Constants.STANDARD_COL_NAMES.CLUSTERID, ALGORITHM)

  }

  /**
    * This method persists/writes the transformed data.
    */
  override def save(): Unit = {

    // writing through a temp location first when the output overwrites the input ranking
    if(outputPLPRankingPath.matches(inputPLPRankingPath))
    {
      // Staging a copy first lets the final write replace the input ranking without reading from
      // the files it overwrites.
      DFToParquet.putDF(s"$tempDir/adjustedPLPRanking", adjustedPLPRanking)
      adjustedPLPRanking = ParquetToDF.getDF(s"$tempDir/adjustedPLPRanking")
    }

    // saving the adjusted plp ranking
    DFToParquet.putDF(outputPLPRankingPath, adjustedPLPRanking)

    // copying over the userclustermapping file from the input to the output location, if they are different
    if (!inputUserClusterMappingPath.matches(outputUserClusterMappingPath)) {
      // The mapping is copied unchanged, so the output date directory holds both the ranking and
      // its user-cluster mapping.
      HdfsUtils.copy(inputUserClusterMappingPath, outputUserClusterMappingPath)
    }

    // This must run after the final write, because adjustedPLPRanking may still be read from the
    // staged copy in this directory.
    HdfsUtils.delete(tempDir)
  }

}
