/*
 * Builds a random global product ranking: it loads product-to-brick attributes and one day's
 * inventory snapshot, keeps products flagged live that day, and orders them by a random score.
 * Every row is tagged with one cluster and the algorithm name, and the result is written as a
 * single Parquet file. State passes through the object's vars, so setArguments, load,
 * doTransformations and save must run in that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.expressions.Window

object RandomlyGenerateGlobalPLP extends ArgumentsSetterUtils with BaseBlocksRevised {
  var globalPLP: DataFrame = _

  /**
    * Declare your dataframes here
    */
  var perclusterProductRank: DataFrame = _
  var clusterRankingDF: DataFrame = _
  var interactionsDB: DataFrame = _
  var productAttributes: DataFrame = _
  var users: DataFrame = _
  var userClusters: DataFrame = _
  var inventoryHistory: DataFrame = _
  /**
    * These are the params required to run your App
    */
  var oneDayBeforePLPRankingIsShownDate: String = ""
  var historicalDataFirstDate: String = ""
  var testDate: String = ""
  var MLPredictedRankWeight: Double = _
  var HeuristicsRankWeight: Double = _
  var weightageSchemeBase : Double = _
  var singletonClusteringAlgoName : String = ""
  var singletonClusteringRandomizedAlgoName : String = ""
  var weightageSchemeType : String = ""
  var numDaysOfHistoricalData : Int = _

  /**
    * Set your application arguments here
    */
  override def setArguments(): Unit = {
    // The "testDate" argument fills oneDayBeforePLPRankingIsShownDate, defaulting to an object
    // read from HDFS; the testDate field stays empty.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject(PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName", "GLRGlobalPLP")
  }

  /**
    * Loads the product attributes and the inventory snapshot of the given date
    */
  override def load(): Unit = {
    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .withColumnRenamed("itemid", PRODUCTID)
      .withColumnRenamed("similargrouplevel", BRICKID)
      .select(PRODUCTID, BRICKID)
      .distinct()

    // Inventory is matched to the date as a string, so both must use the same format.
    inventoryHistory = ParquetToDF.getDF(Constants.INVENTORY_HISTORY_LEGOS_PATH)
      .withColumnRenamed(ITEM_ID, PRODUCTID)
      .where(col(DATE) === lit(oneDayBeforePLPRankingIsShownDate))
  }

  /**
    * Ranks the live products randomly into a single global cluster
    */
  override def doTransformations(): Unit = {
    // The left join keeps products with no attributes, and distinct removes the duplicate ids it
    // can create.
    val liveProductIds = inventoryHistory.where(col("article_live_flag") === lit("Y")).select(PRODUCTID).distinct()
      .join(productAttributes, Seq(PRODUCTID), "left")
      .select(PRODUCTID)
      .distinct()

    // rand() is unseeded, so each run differs; the unpartitioned window sorts all rows in one
    // partition. Scores 0.9, 0.2 and 0.5 get ranks 1, 3 and 2. A product with several bricks gets
    // one row per brick, all with the same rank.
    globalPLP = liveProductIds.withColumn("prediction", rand()).withColumn("globalpredictedrank", row_number().over(Window.orderBy(desc("prediction")))).withColumn(CLUSTERID, lit("cluster0")).withColumn("Algorithm",lit(singletonClusteringAlgoName))
      .join(productAttributes, Seq(PRODUCTID), "left")
      .select(PRODUCTID, BRICKID, "prediction", "globalpredictedrank", CLUSTERID, "Algorithm")
  }

  /**
    * Write the relevant Dataframes to persistant storage in this method
    */
  override def save(): Unit = {
    // coalesce(1) writes one file under a path built from the algorithm name.
    DFToParquet.putDF(s"/data/ecomm/examplestore/processed/${singletonClusteringAlgoName}/GlobalRanking", globalPLP.coalesce(1))
  }

}
