/*
 * Scores each product's daily popularity against the other products in its hierarchy bucket, for
 * dates not yet processed, and appends the results. Object initialisation resolves a date window
 * once, as (start, end, updated run history). load reads and filters by that window,
 * doTransformations adds the score columns, and save writes them and stores the history. The vars
 * are filled in that order, so the three methods must be called in sequence. When start equals
 * end, no new dates exist, and neither transformation nor saving writes anything.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SaveMode, SparkSession}

import scala.collection.mutable

/**
 * metadata_path : LoadHistory ->  last_successful load date from "/data/ecomm/ajio/processed/productInteractionsMetricsPerDay"
 */
object ComputeProductDailyPopularity extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * Tuple of the exclusive lower date, the inclusive upper date, and the history map whose
   * LoadHistory already holds the upper date.
   */
  val ProdDailyInteractionMetricsDeltaDates = getLastLoadHistory("/data/ecomm/ajio/processed/productInteractionsMetricsPerDay", "/data/ecomm/ajio/metadata/ProdDailyInteractionMetrics_RunHistory")

  var prodDailyInteractions: DataFrame = _
  var prodDailyInteractionsWithNetScore: DataFrame = _

  def load(): Unit = {

    // Keeps rows whose date is greater than the last run and not past the latest data date, so a
    // re-run never picks up an already scored date twice.
    prodDailyInteractions = ParquetToDF.getDF("/data/ecomm/ajio/processed/productInteractionsMetricsPerDay")
      .filter(col(STANDARD_COL_NAMES.DATE) > ProdDailyInteractionMetricsDeltaDates._1 && col(STANDARD_COL_NAMES.DATE) <= ProdDailyInteractionMetricsDeltaDates._2)
  }

  def doTransformations(): Unit = {
    if (ProdDailyInteractionMetricsDeltaDates._1 == ProdDailyInteractionMetricsDeltaDates._2) {
      implicit val sparkSession: SparkSession = SparkConfig.getSparkSession
    } else {

      // Each total is summed over all products sharing a date and hierarchy value, and is repeated
      // on every row of that group.
      val brickWindow = Window.partitionBy(STANDARD_COL_NAMES.DATE, STANDARD_COL_NAMES.ITEM_HIERARCHY)
      prodDailyInteractions = prodDailyInteractions.withColumn("TotalImpressionsPerBrickPerDay", sum("PLPViewsPerDay").over(brickWindow))
        .withColumn("TotalPDPCountPerBrickPerDay", sum("PDPCountPerDay").over(brickWindow))
        .withColumn("TotalPurchasedPerBrickPerDay", sum("TotalPurchasesPerDay").over(brickWindow))
        .withColumn("TotalAddToCartPerBrickPerDay", sum("TotalAddToCartPerDay").over(brickWindow))
        .cache()

      // Each contribution rescales a product's count by bucket impressions per bucket event, and a
      // zero total gives 0 instead of dividing by zero. With 1000 impressions, 200 PDP events in
      // the bucket and 10 for this product, the PDP contribution is 50. With only that
      // contribution and 40 PLP views, popularity is 10.
      prodDailyInteractionsWithNetScore = prodDailyInteractions.withColumn("PDPCountContribution", when(col("TotalPDPCountPerBrickPerDay") === 0, 0)
        .otherwise((col("TotalImpressionsPerBrickPerDay") / col("TotalPDPCountPerBrickPerDay")) * col("PDPCountPerDay")))
        .withColumn("AddToCartContribution", when(col("TotalAddToCartPerBrickPerDay") === 0, 0)
          .otherwise((col("TotalImpressionsPerBrickPerDay") / col("TotalAddToCartPerBrickPerDay")) * col("TotalAddToCartPerDay")))
        .withColumn("PurchaseContribution", when(col("TotalPurchasedPerBrickPerDay") === 0, 0)
          .otherwise((col("TotalImpressionsPerBrickPerDay") / col("TotalPurchasedPerBrickPerDay")) * col("TotalPurchasesPerDay")))
        .withColumn("productDailyPopularity", col("PDPCountContribution") + col("AddToCartContribution") + col("PurchaseContribution") - col("PLPViewsPerDay"))
    }
  }

  def save(): Unit = {
    if (ProdDailyInteractionMetricsDeltaDates._1 == ProdDailyInteractionMetricsDeltaDates._2) {
      implicit val sparkSession: SparkSession = SparkConfig.getSparkSession
    } else {

      DFToParquet.putDF("/data/ecomm/ajio/processed/prodMetricsPerDayWithNetScore", prodDailyInteractionsWithNetScore, SaveMode.Append, STANDARD_COL_NAMES.DATE)
      // The history is written only after the data append, so a failed write leaves the window to
      // be processed again.
      HdfsUtils.writeObject(ProdDailyInteractionMetricsDeltaDates._3, "/data/ecomm/ajio/metadata/ProdDailyInteractionMetrics_RunHistory")
    }
  }

  private def getLastLoadHistory(path: String, runPath: String): (String, String, mutable.Map[String, String]) = {
    // Without a stored history, the first run starts from DateTimeUtil.getOldDate(60) and builds a
    // fresh map.
    if (HdfsUtils.existPath(runPath)) {
      val runHistoryMap = HdfsUtils.getObject(runPath).asInstanceOf[mutable.Map[String, String]]
      val lastrun = runHistoryMap("LoadHistory")
      val latestDataDate = getTheDateOfTheLatestData(path, lastrun)
      runHistoryMap.update("LoadHistory", latestDataDate)
      (lastrun, latestDataDate, runHistoryMap)
    }
    else {
      val lastRun = DateTimeUtil.getOldDate(60)
      val latestDataDate = getTheDateOfTheLatestData(path, lastRun)
      val first_run_Map = mutable.Map("LoadHistory" -> latestDataDate)
      (lastRun, latestDataDate, first_run_Map)
    }
  }

  private def getTheDateOfTheLatestData(path: String, lastrun: String): String = {
    val fs = FileSystem.get(new Configuration())
    val status = fs.listStatus(new Path(path))
    val allPaths = status.map(x => x.getPath.toString).filterNot(path => path.contains("_SUCCESS"))
    // Takes the text after the last '=' of each partition directory. It keeps values after lastrun
    // and before currDate, comparing them as strings.
    val runs = allPaths.map(path => path.split("=").last).filter(x => x > lastrun && x < currDate)
    // If no newer partition exists, lastrun comes back as the end, which makes the window empty.
    if (runs != null && runs.length > 0) {
      val latestDataDate = runs.max
      latestDataDate
    }
    else lastrun
  }

}
