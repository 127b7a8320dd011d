/*
 * Turns yesterday's ResultPLP ranking output into a product grid, five products per row, so
 * rankings can be inspected visually per brick and globally. load fills the shared DataFrame vars
 * from HDFS, doTransformations reads them and fills the formatted vars, and save writes those, so
 * the three must run in that order. If no ResultPLP file is found, resPLP keeps its default null
 * and the later two steps do nothing.
 */
package ai.couture.obelisk.retail.usecases.deprecated.plp

import ai.couture.obelisk.commons.Constants.PRODUCT_WEIGHTED_DISCOUNT_PATH
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil.getOldDate
import ai.couture.obelisk.retail.usecases.BaseUseCases
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{IntegerType, StringType}

/**
 * This class process result PLP to give GlobalRank and row and position in string
 */
object ReformatResultPLPForVisualAnalysis extends BaseUseCases {
  /**
   * Grid width: each rank becomes a 0-based row number and a position from 1 to 5 within that row.
   */
  val PRODUCTS_IN_A_ROW = 5
  /**
   * Only rows 0 to 39 are kept per brick, which is up to 200 products.
   */
  val NO_OF_ROWS_FOR_BRICK = 40
  /**
   * Only rows 0 to 99 are kept globally, which is up to 500 products.
   */
  val NO_OF_ROWS_FOR_GLOBAL = 100

  var resPLP: DataFrame = _
  var resPplFormatted: DataFrame = _
  var resPplFormattedBrick: DataFrame = _
  var resPplFormattedGlobal: DataFrame = _
  var yestProdAttr: DataFrame = _
  var productPriceMRP: DataFrame = _
  var yestProductPriceMRP: DataFrame = _


  /**
   * Loading the required files
   */
  def load() {

    // The compact date is matched against history folder names. The second format is matched
    // against attribute file names and the discount DATE column.
    val prevDateFormatted1 = getOldDate(1, "yyyyMMdd")
    val prevDateFormatted2 = getOldDate(1)

    //Getting Yesterday's Result PLP File:
    val historyPath = "/data/ecomm/ajio/processed/history/"
    val FourAMThreshold = "04"
    // Names are compared as strings, so a folder named for yesterday's date followed by 03 sorts
    // below date+"04" and is dropped, while 04 and later are kept.
    val paths = HdfsUtils.getListOfFiles(historyPath)
      .map(_.toString)
      .filter(path => (path contains prevDateFormatted1) && ((path stripPrefix historyPath) >= (prevDateFormatted1 + FourAMThreshold)))
    val pathsWithResPLP = paths.flatMap(path => HdfsUtils.getListOfFiles(path))
      .map(_.toString)
      .filter(_ contains ("ResultPLP"))

    if (pathsWithResPLP.isEmpty) logManager.error("Yesterday's Result PLP File not found")
    else {

    // min takes the lexicographically smallest matching path, the earliest qualifying run.
    val yesterdaysResPLPPath = pathsWithResPLP.min
    resPLP = CSVToDF.getDF(yesterdaysResPLPPath, sep = ';')
    }

    //Getting Yesterday's productAttributes:
    val productHistoryPath = s"/data/ecomm/ajio/processed/productAttributesHistory"
    val yesterdaysprodAttrsPath = HdfsUtils.getListOfFiles(productHistoryPath)
      .map(_.toString)
      .filter(_ contains prevDateFormatted2)
    if (yesterdaysprodAttrsPath.isEmpty) logManager.error("Yesterday's productAttributes file not found")

    // Keeps one attribute row per product, so the left join below cannot multiply PLP rows.
    yestProdAttr = ParquetToDF.getDF(yesterdaysprodAttrsPath.min)
      .select(PRODUCTID, BRICKID, NAME, BRANDNAME)
      .dropDuplicates(PRODUCTID)

    //Loading product-Discount-MRP file:
    yestProductPriceMRP = ParquetToDF.getDF(PRODUCT_WEIGHTED_DISCOUNT_PATH)
      .withColumn(DATE, col(DATE).cast(StringType))
      .filter(col(DATE) === prevDateFormatted2)
      .select(PRODUCTID, BRICKID, "weightedDiscountPercent", MRP)
      .withColumnRenamed("weightedDiscountPercent", "discountpercent")
      .withColumn("discountpercent", round(col("discountpercent")))

  }

  /**
   * Applying all the transformations which also includes logic
   */
  def doTransformations() {

    if (resPLP != null) {
      resPLP = resPLP.select("Algo", L1NAME, BRICKID, BRICKNAME, PRODUCTID, "GlobalRankOfProduct", "productimgloc", "AdjustedRankWithinBrick")
        .join(yestProdAttr, Seq(PRODUCTID, BRICKID), "left")
        .join(yestProductPriceMRP, Seq(PRODUCTID, BRICKID), "left")

      // Ranks are cast to integers so that the row and position arithmetic below is integer-based.
      resPLP = resPLP.withColumn("AdjustedRankWithinBrick", col("AdjustedRankWithinBrick").cast(IntegerType))
        .withColumn("GlobalRankOfProduct", col("GlobalRankOfProduct").cast(IntegerType)).persist

      // For example, rank 7 gives (7-1)/5 = 1.2, cast to row 1, and 7 % 5 = 2 for position 2. Rank
      // 10 gives row 1, and because 10 % 5 is 0 it falls to position 5.
      val resPLPGlobal = resPLP.withColumn("rowNumber", ((col("GlobalRankOfProduct") - lit(1)) / lit(PRODUCTS_IN_A_ROW)).cast(IntegerType))
        .withColumn("position", when(col("GlobalRankOfProduct") % lit(PRODUCTS_IN_A_ROW) =!= 0, col("GlobalRankOfProduct") % lit(PRODUCTS_IN_A_ROW)).otherwise(PRODUCTS_IN_A_ROW))
        .withColumn("position", col("position").cast(IntegerType)).persist

      val resPLPBrick = resPLP.withColumn("rowNumber", ((col("AdjustedRankWithinBrick") - lit(1)) / lit(PRODUCTS_IN_A_ROW)).cast(IntegerType))
        .withColumn("position", when(col("AdjustedRankWithinBrick") % lit(PRODUCTS_IN_A_ROW) =!= 0, col("AdjustedRankWithinBrick") % lit(PRODUCTS_IN_A_ROW)).otherwise(PRODUCTS_IN_A_ROW))
        .withColumn("position", col("position").cast(IntegerType)).persist

      // Pivoting on position produces one column group for each slot from 1 to 5. first keeps a
      // single product if several share a slot.
      resPplFormattedBrick = resPLPBrick.groupBy("Algo", L1NAME, BRICKID, BRICKNAME, "rowNumber")
        .pivot("position")
        .agg(first(col("productimgloc")).as("imgurl"), first(col(PRODUCTID)).as(PRODUCTID), first(col(BRANDNAME)).as(BRANDNAME),
          first(col(NAME)).as(NAME), first(col("discountpercent")).as("discountpercent"), first(col(MRP)).as(MRP)).filter(col("rowNumber") < NO_OF_ROWS_FOR_BRICK)

      // The global grid groups only by Algo, so it adds the brick name to show where each product
      // comes from.
      resPplFormattedGlobal = resPLPGlobal.groupBy("Algo", "rowNumber")
        .pivot("position")
        .agg(first(col("productimgloc")).as("imgurl"), first(col(PRODUCTID)).as(PRODUCTID), first(col(BRANDNAME)).as(BRANDNAME),
          first(col(NAME)).as(NAME), first(col("discountpercent")).as("discountpercent"), first(col(MRP)).as(MRP), first(col(BRICKNAME)).as(BRICKNAME)).filter(col("rowNumber") < NO_OF_ROWS_FOR_GLOBAL)

    }
  }

  /**
   * Saving the final file
   */
  def save() {
    //Writing the result
    if (resPLP != null) {
      // coalesce(1) writes each dashboard as a single CSV part file.
      DFToCSV.putDF(s"$outputPath/BrickwiseVisualPLPDashboard", resPplFormattedBrick.coalesce(1), sep = ";")
      DFToCSV.putDF(s"$outputPath/GlobalVisualPLPDashboard", resPplFormattedGlobal.coalesce(1), sep = ";")
    }
  }

}
