/*
 * Computes a per-item popularity score from daily popularity rows and writes it to Parquet. load
 * keeps the rows dated from nDaysOldDate up to but not including currDate. doTransformations
 * averages productDailyPopularity over the last 14, 7, 3 and 1 rows of each item and blends those
 * averages into one score. It then min-max scales that score within each ITEM_HIERARCHY. State
 * passes through the two vars, so load, doTransformations and save must run in that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.{Dataset, Row}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, lit}

/**
 * Object to predict the product popularity score
 */
object PredictProductPopularityScore extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Window lengths in rows. With the windows below they become averages over the latest 14, 7, 3
   * and 1 rows.
   */
  val (n, midDays, shortDays, prevDay) = (14, 7, 3, 1)

  //Dates related calculations
  val nDaysOldDate = DateTimeUtil.getOldDate(n)
  val midDaysOldDate = DateTimeUtil.getOldDate(midDays)
  val shortDaysOldDate = DateTimeUtil.getOldDate(shortDays)
  val prevDaysOldDate = DateTimeUtil.getOldDate(prevDay)

  //DataFrames, set in load and doTransformations
  var prodMetricsPerDayWithNetScore: Dataset[Row] = _
  var prodPopularityScore: Dataset[Row] = _

  override def load(): Unit = {
    prodMetricsPerDayWithNetScore = ParquetToDF.getDF("/data/ecomm/retailer/processed/prodMetricsPerDayWithNetScore")
      .filter(col(STANDARD_COL_NAMES.DATE) >= nDaysOldDate && col(STANDARD_COL_NAMES.DATE) < currDate)
  }

  override def doTransformations(): Unit = {

    // Dates descend and each frame runs from the current row forward, so each frame covers that
    // day and older rows. It counts rows, not calendar days: a missing day makes the frame reach
    // further back.
    val w1 = Window.partitionBy(STANDARD_COL_NAMES.ITEM_ID).orderBy(col(STANDARD_COL_NAMES.DATE).desc).rowsBetween(0, n - 1)
    val w2 = Window.partitionBy(STANDARD_COL_NAMES.ITEM_ID).orderBy(col(STANDARD_COL_NAMES.DATE).desc).rowsBetween(0, midDays - 1)
    val w3 = Window.partitionBy(STANDARD_COL_NAMES.ITEM_ID).orderBy(col(STANDARD_COL_NAMES.DATE).desc).rowsBetween(0, shortDays - 1)
    val w4 = Window.partitionBy(STANDARD_COL_NAMES.ITEM_ID).orderBy(col(STANDARD_COL_NAMES.DATE).desc).rowsBetween(0, prevDay - 1)

    // Only rows dated prevDaysOldDate are kept. Example: v1=10, v3=7, v7=5, v14=3.5 gives
    // accelerations of 3, 1 and about 0.43, for a score of 10+(3+1+1.29)/5 ≈ 11.06.
    prodPopularityScore = prodMetricsPerDayWithNetScore
      .withColumn("v14", org.apache.spark.sql.functions.avg("productDailyPopularity").over(w1))
      .withColumn("v7", org.apache.spark.sql.functions.avg("productDailyPopularity").over(w2))
      .withColumn("v3", org.apache.spark.sql.functions.avg("productDailyPopularity").over(w3))
      .withColumn("v1", org.apache.spark.sql.functions.avg("productDailyPopularity").over(w4))
      .filter(col(STANDARD_COL_NAMES.DATE) === prevDaysOldDate)
      .withColumn("shortAcceleration", col("v1") - col("v3"))
      .withColumn("midAcceleration", (col("v3") - col("v7")) / 2.0D)
      .withColumn("longAcceleration", (col("v7") - col("v14")) / 3.50D)
      .withColumn("productPopularityScoreNotNormalized", col("v1") +
        (col("shortAcceleration") + col("midAcceleration") + lit(3) * col("longAcceleration")) / lit(5.0))
      .na.fill(0, Seq("productPopularityScoreNotNormalized"))
      // the scaled score is the unnormalized score as is
      .withColumn("productPopularityScoreScaled", col("productPopularityScoreNotNormalized"))

    val brickWin = Window.partitionBy(STANDARD_COL_NAMES.ITEM_HIERARCHY)

    prodPopularityScore = prodPopularityScore
      .withColumn("predictedPopularityScoreMax", org.apache.spark.sql.functions.max("productPopularityScoreScaled") over brickWin)
      .withColumn("predictedPopularityScoreMin", org.apache.spark.sql.functions.min("productPopularityScoreScaled") over brickWin)

    // A hierarchy whose scores are all equal, including one with a single item, has a range of
    // zero and gets 0 rather than a division by zero.
    prodPopularityScore = prodPopularityScore
      .withColumn("productPopularityScore", org.apache.spark.sql.functions.when(
        col("predictedPopularityScoreMax") - col("predictedPopularityScoreMin") > 0.0D,
        (col("productPopularityScoreScaled") - col("predictedPopularityScoreMin")) / (col("predictedPopularityScoreMax") - col("predictedPopularityScoreMin"))
      ).otherwise(0.0D)).drop("predictedPopularityScoreMax", "predictedPopularityScoreMin")

  }

  /**
   * Requires doTransformations to have set prodPopularityScore first.
   */
  override def save(): Unit = {
    DFToParquet.putDF("/data/ecomm/retailer/processed/predictedProductPopularityScore", prodPopularityScore)
  }

}
