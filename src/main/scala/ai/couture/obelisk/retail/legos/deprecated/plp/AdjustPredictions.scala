/*
 * Builds one global product ranking for currently live products from per-product model output
 * (intercept, x_coeff and daily dminusN features), optionally replacing implausible predictions
 * with the previous day's value, and writes it as Parquet. setArguments fills the configuration
 * vars. load picks the working date and reads inventory, model output and product attributes.
 * doTransformations reshapes those shared mutable DataFrames in place, and save writes the result.
 * Each step reads vars set by the one before, so they must run in that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SparkSession}

object AdjustPredictions extends ArgumentsSetterUtils with BaseBlocksRevised {
  /**
   * Evaluated once when the object initialises; load only uses it to check whether today's output
   * folder exists.
   */
  val filepath = s"/data/ecomm/storefront/processed/PLPOutputDate/${currDate}"
  val spark: SparkSession = SparkSession.builder().getOrCreate()
  var inventoryHistory: DataFrame = _
  var liveProductIds: DataFrame = _
  var trainingDataDF: DataFrame = _
  var predictorRanking: DataFrame = _
  var productAttributes: DataFrame = _
  var cluster0AlgoName: String = _
  var trainingFeatureName: String = _
  var outputDir: String = _
  var predictorRankingPath: String = _
  var adjustPredictions: String = _
  var noOfTrainingDays: Int = _
  var actualCurrentDate: String = ""
  var testDate: String = ""
  var maxTolerance: Double = _
  var Y: DataFrame = _
  var idb: DataFrame = _

  override def setArguments(): Unit = {
    cluster0AlgoName = setArgument("cluster0AlgoName", "GLRGlobalPLP")
    noOfTrainingDays = setArgument("noOfTrainingDays",3)
    trainingFeatureName = setArgument("trainingFeatureName", "BookedRevenue")
    testDate = setArgument("testDate", "None")
    outputDir = setArgument("outputDir","/data/ecomm/storefront/processed")
    predictorRankingPath = setArgument("predictorRankingPath",  s"/data/ecomm/storefront/processed/PLPOutputDate/${currDate}")
    adjustPredictions = setArgument("adjustPredictions", "true")
    maxTolerance = setArgument("maxTolerance", 1.0)
  }

  override def load(): Unit = {
    if(HdfsUtils.existPath(filepath)){
      actualCurrentDate = currDate
    }
    else{
      // Today's folder is missing, so fall back one day, e.g. "2024-05-10" becomes "2024-05-09".
      actualCurrentDate = DateTimeUtil.getOldDateFromHere(1,currDate,"yyyy-MM-dd","yyyy-MM-dd")
    }
    // A testDate other than "None" overrides both choices above.
    if (!testDate.equals("None")) {
      actualCurrentDate = testDate
    }
    inventoryHistory = ParquetToDF.getDF(Constants.INVENTORY_HISTORY_LEGOS_PATH).withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID).where(col(Constants.STANDARD_COL_NAMES.DATE)===lit(actualCurrentDate))
    val reqFlags = Array("Y")
    // A product counts as live if any of its inventory rows for that date has flag "Y": each row
    // maps to 1 or 0 and the per-product max is taken.
    val liveStatusDF = inventoryHistory.withColumn("live_flag_value", when(col("article_live_flag").isin(reqFlags :_*), 1).otherwise(0)).groupBy("productid").agg(max(col("live_flag_value")).as("livestatus"))
    liveProductIds = liveStatusDF.where(col("livestatus") === 1).select("productid")
    // Swaps currDate in the path for the resolved date; if the path does not contain currDate it
    // is used unchanged.
    predictorRanking = ParquetToDF.getDF(s"${predictorRankingPath.replace(currDate, actualCurrentDate)}/part-0001.parquet")
    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH).withColumnRenamed("itemid", "productid").withColumnRenamed("similargrouplevel","brickid").select("productid", "brickid").dropDuplicates()
  }

  override def doTransformations(): Unit = {
      var columnNames = scala.collection.mutable.ArrayBuffer[String]()
      columnNames += "productid"
      //Adding live products in training data only
      trainingDataDF = liveProductIds.select("productid").dropDuplicates()
      // Left join keeps live products that have no attribute row, leaving their brickid null.
      productAttributes = trainingDataDF.join(productAttributes, Seq("productid"), "left")
      //Casting the daily training feature columns to float
      for(i <- 1 to noOfTrainingDays) {
        // Casts dminus1…dminusN of the feature, e.g. dminus1BookedRevenue, and records the names.
        predictorRanking = predictorRanking.withColumn("dminus" + i.toString + trainingFeatureName, predictorRanking("dminus" + i.toString + trainingFeatureName).cast("float"))
        columnNames += "dminus" + i.toString + trainingFeatureName
      }
      predictorRanking = predictorRanking.join(productAttributes, Seq("productid"), "left")
      // Per-brick maximum of the previous day's feature; rows with null brickid form one group of
      // their own.
      val maxDF = predictorRanking.groupBy("brickid").agg(max(col("dminus1" + trainingFeatureName)).alias("dminus1MaxBrickwise" + trainingFeatureName))
      predictorRanking = predictorRanking.join(maxDF, Seq("brickid"), "left")
      predictorRanking = predictorRanking.withColumn("x_coeff", predictorRanking("x_coeff").cast("float"))
      predictorRanking = predictorRanking.withColumn("intercept", predictorRanking("intercept").cast("float"))
      //Adding live products in last
      predictorRanking = predictorRanking.join(liveProductIds, Seq("productid"), "right")
      // A product listed under several bricks yields several rows after the joins; only one
      // arbitrary row survives.
      predictorRanking = predictorRanking.dropDuplicates("productid")

      predictorRanking = predictorRanking.withColumn("prediction", col("intercept"))

      if(adjustPredictions.equals("true")) {
        // With maxTolerance 1.0 and a brick max of 100, an intercept of 120 or -5 becomes the
        // dminus1 value, while 80 stays 80. Any comparison with a null is not true, so the
        // intercept is kept.
        predictorRanking = predictorRanking.withColumn("prediction", when(col("intercept") > (col("dminus1MaxBrickwise" + trainingFeatureName) * maxTolerance), col("dminus1" + trainingFeatureName)).when(col("intercept") < 0, col("dminus1" + trainingFeatureName)).otherwise(col("intercept")))
        // The window has no partitioning, so all rows are ranked together into unique ranks 1..n.
        // Ties are broken arbitrarily and null predictions sort last under desc.
        predictorRanking = predictorRanking.repartition(1).withColumn("productrank", row_number() over Window.orderBy(col("prediction").desc))
        predictorRanking = predictorRanking.withColumn("clusterid", lit("cluster0"))
        predictorRanking = predictorRanking.withColumn("Algorithm", lit(cluster0AlgoName))
      }
      else{
        // Same ranking, but on the raw intercept.
        predictorRanking = predictorRanking.repartition(1).withColumn("productrank", row_number() over Window.orderBy(col("prediction").desc))
        predictorRanking = predictorRanking.withColumn("clusterid", lit("cluster0"))
        predictorRanking = predictorRanking.withColumn("Algorithm", lit(cluster0AlgoName))
      }
      predictorRanking = predictorRanking.withColumnRenamed("productrank", "globalpredictedrank")
      predictorRanking = predictorRanking.select("productid", "brickid", "prediction", "globalpredictedrank", "clusterid", "Algorithm")
  }

  override def save(): Unit = {
    // The output folder is keyed by algorithm name under outputDir.
    DFToParquet.putDF(s"${outputDir}/${cluster0AlgoName}/GlobalRanking", predictorRanking)
  }
}
