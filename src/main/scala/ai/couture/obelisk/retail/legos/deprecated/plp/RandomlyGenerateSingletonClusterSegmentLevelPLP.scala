/*
 * Builds a single-cluster product ranking for the listing page. It keeps only products flagged
 * live on the configured date and orders them by a random heuristic rank, optionally blended with
 * the global ranking's predicted rank. setArguments must run before load, because load's input
 * path and date filter read the algorithm name and date it sets. doTransformations then fills
 * perclusterProductRank from the loaded frames, and save writes it, copies it into a dated history
 * folder and prunes one older history entry.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{coalesce, col, lit, rand, row_number}
/**
 * This class will generate the perclusterProductRank by using the Global Level PLP,
 * with a randomly ordered heuristic rank for the live products
 *
 * Input-
 * 1. inventoryHistory
 * 2. global level plp
 *
 * Output-
 * 1. perclusterProductRank by segment where product ids are filtered out according to their live flag
 */

object RandomlyGenerateSingletonClusterSegmentLevelPLP extends ArgumentsSetterUtils with BaseBlocksRevised {
  /**
   * Both weights must be non-negative. With the defaults of 0 and 1, the blended score equals the
   * random rank alone.
   */
  def setArguments() = {
    MLPredictedRankWeight = setArgument("MLPredictedRankWeight", default = 0D, gtEq(0D), taskConfigs)
    HeuristicsRankWeight = setArgument("HeuristicsRankWeight", default = 1D, gtEq(0D), taskConfigs)
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", default = HdfsUtils.getObject(HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString, taskConfigs)
    singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName", default = "GLRGlobalPLP", taskConfigs)
    singletonClusteringRandomizedAlgoName =setArgument("singletonClusteringRandomizedAlgoName", default = "GLRGlobalPLPRandomRanking", taskConfigs)
  }

  val filepath =s"/data/ecomm/retailco/processed/PLPOutputDate/${currDate}"

  var globalPLP: DataFrame = _
  var perclusterProductRank: DataFrame = _
  var itemEntryExit: DataFrame = _

  var clusterRankingDF: DataFrame = _
  var interactionsDB: DataFrame = _
  var productAttributes: DataFrame = _
  var users: DataFrame = _
  var userClusters: DataFrame = _
  var inventoryHistory: DataFrame = _

  var oneDayBeforePLPRankingIsShownDate = ""
  var historicalDataFirstDate = ""
  var testDate = ""
  var MLPredictedRankWeight:Double = _
  var HeuristicsRankWeight:Double = _
  var weightageSchemeBase:Double = _
  var singletonClusteringAlgoName=""
  var singletonClusteringRandomizedAlgoName = ""
  var weightageSchemeType = ""
  var numDaysOfHistoricalData:Int =_

  def load() = {
    // The global ranking is read from the folder named after singletonClusteringAlgoName, so that
    // argument must be set first.
    globalPLP = ParquetToDF.getDF(s"/data/ecomm/retailco/processed/${singletonClusteringAlgoName}/GlobalRanking")
    itemEntryExit = ParquetToDF.getDF("/data/ecomm/retailco/processed/itemEntryExit")
    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .withColumnRenamed("itemid", "productid")
      .withColumnRenamed("similargrouplevel", "brickid")
      .dropDuplicates(PRODUCTID)

    // Only snapshot rows for the date before the ranking is shown are kept. The live-flag filter
    // in doTransformations applies to that single day.
    inventoryHistory = ParquetToDF.getDF(Constants.INVENTORY_HISTORY_LEGOS_PATH)
      .withColumnRenamed(ITEM_ID, PRODUCTID)
      .where(col(DATE)===lit(oneDayBeforePLPRankingIsShownDate))
  }

  def doTransformations() = {
    // The left join keeps live products with no itemEntryExit match, leaving their BRICKID null.
    val liveProductIds = inventoryHistory
      .where(col("article_live_flag")===lit("Y"))
      .select(PRODUCTID)
      .distinct()
      .join(itemEntryExit,Seq(PRODUCTID),"left")
      .select(PRODUCTID,BRICKID)

    // Ordering a window by rand() assigns each live product a distinct random rank from 1 to n.
    // Because the window has no partition, Spark moves all rows into one partition to compute it.
    val rankingDF = liveProductIds
      .withColumn("heuristicRank",row_number().over(Window.orderBy(rand())))
      .select(col(PRODUCTID),col(BRICKID).as("liveBrickId"),col("heuristicRank"))

    // The inner join drops globally ranked products that are not live today, and
    // globalpredictedrank is renamed to MLPredictedRank.
    globalPLP = globalPLP
      .join(liveProductIds.select(PRODUCTID),Seq(PRODUCTID))
      .na.fill("0",Seq("discbucket","prediction"))
      .select(PRODUCTID,BRICKID,"prediction","globalpredictedrank")
      .toDF(PRODUCTID,BRICKID,"prediction","MLPredictedRank")

    // After the outer join, a live product missing from the global ranking gets an MLPredictedRank
    // of 700000. For example, with weights 0 and 1, a product with heuristicRank 3 scores 0·700000
    // + 1·3 = 3. row_number breaks ties in the score arbitrarily, and coalesce falls back to the
    // live side's brick when the global side has none.
    perclusterProductRank = globalPLP
      .join(rankingDF,Seq(PRODUCTID),"outer")
      .na.fill(700000L,Seq("MLPredictedRank","heuristicRank"))
      .withColumn("combinedRankScore",col("MLPredictedRank")*MLPredictedRankWeight+col("heuristicRank")*HeuristicsRankWeight)
      .withColumn("productrank",row_number().over(Window.orderBy(col("combinedRankScore"))))
      .withColumn(BRICKID,coalesce(col(BRICKID),col("liveBrickId")))
      .withColumn(CLUSTERID,lit("cluster0"))
      .select(PRODUCTID,BRICKID,"prediction","productrank",CLUSTERID)
  }

  def save() = {
    // The output is written as one file first, because both copies below read from this path.
    DFToParquet.putDF(s"/data/ecomm/retailco/processed/${singletonClusteringRandomizedAlgoName}/perclusterProductRank",perclusterProductRank.coalesce(1))

    HdfsUtils.copy(
      s"/data/ecomm/retailco/processed/${singletonClusteringRandomizedAlgoName}/perclusterProductRank",
      s"/data/ecomm/retailco/processed/${singletonClusteringRandomizedAlgoName}/perclusterProductRankAnalysis"
    )
    // The history folder is named after the display date, which is the configured date plus one
    // day.
    val dateWhenPLPRankingIsShown=DateTimeUtil
      .getFutureDateFromHere(
        1,
        oneDayBeforePLPRankingIsShownDate,
        "yyyy-MM-dd",
        "yyyy-MM-dd"
      )
    HdfsUtils.copy(
      s"/data/ecomm/retailco/processed/${singletonClusteringRandomizedAlgoName}/perclusterProductRank",
      s"/data/ecomm/retailco/processed/${singletonClusteringRandomizedAlgoName}/PLPHistory/${dateWhenPLPRankingIsShown}"
    )
    // Only the entry exactly ten days before the display date is deleted, so older entries missed
    // on earlier runs remain.
    val deleteDate=DateTimeUtil
      .getOldDateFromHere(
        10,
        dateWhenPLPRankingIsShown,
        "yyyy-MM-dd",
        "yyyy-MM-dd"
      )
    HdfsUtils.delete(s"/data/ecomm/retailco/processed/${singletonClusteringRandomizedAlgoName}/PLPHistory/${deleteDate}")
  }
}
