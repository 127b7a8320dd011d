/*
 * Builds a single-cluster product ranking for a listing page, shown the day after a chosen test
 * date. setArguments reads weights, the recency scheme and the test date, and derives the start of
 * the history window. load reads the source tables filtered to that window. doTransformations
 * ranks products that are live on the test date by recency-weighted checkout revenue, then blends
 * that rank with a precomputed model rank. save writes the result, copies it to analysis and dated
 * history folders, and removes one older history folder.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, _}

object GenerateSingletonClusterSegmentPLPV3 extends ArgumentsSetterUtils with BaseBlocksRevised {

  val filepath:String = s"/data/ecomm/storefront/processed/PLPOutputDate/$currDate"

  /**
   * Filled by load and rebuilt by doTransformations, so load must run first.
   */
  var globalPLP: DataFrame = _
  var perclusterProductRank: DataFrame = _
  var clusterRankingDF: DataFrame = _
  var interactionsDB: DataFrame = _
  var productAttributes: DataFrame = _
  var inventoryHistory: DataFrame = _
  var perDayInventoryHistory: DataFrame = _

  /**
   * Last day of history used; save labels the output with the following day.
   */
  var oneDayBeforePLPRankingIsShownDate = ""

  var historicalDataFirstDate = ""
  var testDate = ""
  /**
   * Weights in combinedRankScore; with the defaults 0.0 and 1.0 the final order is the heuristic
   * rank alone.
   */
  var MLPredictedRankWeight:Double = _
  var HeuristicsRankWeight:Double = _

  var weightageSchemeBase:Double = _
  var singletonClusteringAlgoName:String = ""
  var weightageSchemeType = ""

  var numDaysOfHistoricalData:Int = _

  /**
    * Set all member variables required for execution of this class here
    */
  override def setArguments(): Unit = {

    MLPredictedRankWeight = setArgument("MLPredictedRankWeight", 0.0, gtEq(0.0))
    HeuristicsRankWeight = setArgument("HeuristicsRankWeight", 1.0, gtEq(0.0))

    weightageSchemeType = setArgument("weightageSchemeType", "exponential", taskConfigs)
    weightageSchemeBase = setArgument("weightageSchemeBase", 1.5, gtEq(1.0))

    val defaultTestDate = HdfsUtils.getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString

    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", defaultTestDate, taskConfigs)
    numDaysOfHistoricalData = setArgument("numDaysOfHistoricalData", 14, gtEq(0))

    // Start of the purchase window, numDaysOfHistoricalData days before the test date; both ends
    // are inclusive in load.
    historicalDataFirstDate = DateTimeUtil.getOldDateFromHere(numDaysOfHistoricalData, oneDayBeforePLPRankingIsShownDate,"yyyy-MM-dd","yyyy-MM-dd")

    singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName", "GLRGlobalPLP", taskConfigs)

  }

  /**
    * load source datasets
    */
  override def load(): Unit = {

    globalPLP = ParquetToDF.getDF(s"/data/ecomm/storefront/processed/$singletonClusteringAlgoName/GlobalRanking")
    // Keeps only new-purchase checkout events with a user, product and date inside the history
    // window.
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH).filter(col(Constants.STANDARD_COL_NAMES.USERID).isNotNull and col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull and col("date").isNotNull and lower(col("event")).===("checkout")  and col("purchase").===("New") and col("date").<=(oneDayBeforePLPRankingIsShownDate) and col("date").>=(historicalDataFirstDate))
    // One row per product, so each product carries one brick when joined later.
    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH).withColumnRenamed("itemid",Constants.STANDARD_COL_NAMES.PRODUCTID).withColumnRenamed("similargrouplevel",Constants.STANDARD_COL_NAMES.BRICKID).dropDuplicates(Constants.STANDARD_COL_NAMES.PRODUCTID)
    inventoryHistory = ParquetToDF.getDF(Constants.INVENTORY_HISTORY_LEGOS_PATH).withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID,Constants.STANDARD_COL_NAMES.PRODUCTID).where(col(Constants.STANDARD_COL_NAMES.DATE).===(lit(oneDayBeforePLPRankingIsShownDate)))
    // Every inventory day up to the test date, used to number each product's most recent live
    // days.
    perDayInventoryHistory = ParquetToDF.getDF(Constants.INVENTORY_HISTORY_LEGOS_PATH).withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID,Constants.STANDARD_COL_NAMES.PRODUCTID).where(col(Constants.STANDARD_COL_NAMES.DATE).<=(lit(oneDayBeforePLPRankingIsShownDate)))

  }

  override def doTransformations(): Unit = {

    // Products live on the test date; the left join keeps products with no attribute row, leaving
    // their brick null.
    val liveProductIds = inventoryHistory.where(col("article_live_flag").===(lit("Y"))).select(Constants.STANDARD_COL_NAMES.PRODUCTID).distinct.join(productAttributes,Seq(Constants.STANDARD_COL_NAMES.PRODUCTID),"left").select(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.BRICKID)
    // Numbers each product's live days from newest (1) and keeps the latest
    // numDaysOfHistoricalData of them, so days when the product was not live neither count nor use
    // up a recency slot.
    val liveProductIdsPerDay = perDayInventoryHistory.where(col("article_live_flag").===(lit("Y"))).select(Constants.STANDARD_COL_NAMES.PRODUCTID,"date").distinct.join(liveProductIds,Seq(Constants.STANDARD_COL_NAMES.PRODUCTID),"inner").select(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.BRICKID,"date").distinct.withColumn("historicalLiveDayNum",row_number.over(Window.partitionBy(Constants.STANDARD_COL_NAMES.PRODUCTID).orderBy(org.apache.spark.sql.functions.desc("date")))).where(col("historicalLiveDayNum").<=(lit(numDaysOfHistoricalData)))

    // Inner join on product and date drops purchases made on days the product was not live.
    interactionsDB = liveProductIdsPerDay.join(interactionsDB,Seq(Constants.STANDARD_COL_NAMES.PRODUCTID,"date"),"inner")

    // weight of a day's revenue by its recency (live day number) under the chosen scheme
    val calculateWeightageUDF = udf((day:Int,weightageSchemeType:String,weightageSchemeBase:Double,numDaysOfHistoricalData:Int) => {

      // With base 1.5, live day 1 weighs 0.667 and day 2 weighs 0.444.
      if(weightageSchemeType.equals("exponential"))
        math.pow(weightageSchemeBase,-1*day)
      else if(weightageSchemeType.equals("linear"))
        (numDaysOfHistoricalData-day+1)*(1.0/numDaysOfHistoricalData)
      else if(weightageSchemeType.equals("sigmoid"))
        // Maps the linear weight onto -3.5..3.5 before the logistic; with 14 days, day 1 weighs
        // about 0.97 and day 14 about 0.05.
        1.0 / (1.0+math.pow(math.E, -1.0*(((numDaysOfHistoricalData-day+1)*(1.0/numDaysOfHistoricalData)*7) - 3.5)))
      else
        // Any other scheme name gives every day equal weight.
        1.0

    })

    // Sums revenue per product and live day, scales it by that day's weight, then sums over days
    // into one score per product.
    val datewiseBookedRevenue = interactionsDB.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.BRICKID,"date","historicalLiveDayNum").agg(sum("booked_rev").alias("booked_rev")).withColumn("weightage",calculateWeightageUDF(col("historicalLiveDayNum"),lit(weightageSchemeType),lit(weightageSchemeBase),lit(numDaysOfHistoricalData))).withColumn("datewiseBookedRevenueComponent",col("weightage")*col("booked_rev")).groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.BRICKID).agg(sum("datewiseBookedRevenueComponent").alias("aggregatedBookedRevenue"))

    // Live products with no weighted revenue get 0 and sort last; row_number over one
    // unpartitioned window gives distinct ranks, and ties are ordered arbitrarily.
    val rankingDF = liveProductIds.join(datewiseBookedRevenue.drop(Constants.STANDARD_COL_NAMES.BRICKID), Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left").na.fill(0L,Seq("aggregatedBookedRevenue")).withColumn("heuristicRank",row_number().over(Window.orderBy(col("aggregatedBookedRevenue").desc))).select(col(Constants.STANDARD_COL_NAMES.PRODUCTID),col(Constants.STANDARD_COL_NAMES.BRICKID).alias("liveBrickId"),col("aggregatedBookedRevenue"),col("heuristicRank"))

    // Keeps only model-ranked products that are live on the test date and renames
    // globalpredictedrank to MLPredictedRank.
    globalPLP = globalPLP.join(liveProductIds.select(Constants.STANDARD_COL_NAMES.PRODUCTID),Seq(Constants.STANDARD_COL_NAMES.PRODUCTID)).na.fill("0",Seq("discbucket","prediction")).select(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.BRICKID,"prediction","globalpredictedrank").toDF(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.BRICKID,"prediction","MLPredictedRank")

    // A product missing either rank gets 700000 for it, which pushes it down. The brick from the
    // model ranking wins over the live brick. Example: ML rank 10 and heuristic rank 3 with
    // weights 0.5 and 1 give a score of 8. Lower scores get better productrank values, and every
    // row goes into cluster0.
    perclusterProductRank = globalPLP.join(rankingDF,Seq(Constants.STANDARD_COL_NAMES.PRODUCTID),"outer").na.fill(700000L,Seq("MLPredictedRank","heuristicRank")).na.fill("0",Seq("prediction")).withColumn(Constants.STANDARD_COL_NAMES.BRICKID,coalesce(col(Constants.STANDARD_COL_NAMES.BRICKID),col("liveBrickId"))).withColumn("combinedRankScore",col("MLPredictedRank")*MLPredictedRankWeight + col("heuristicRank")* HeuristicsRankWeight).withColumn("productrank",row_number.over(Window.orderBy(col("combinedRankScore")))).withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster0")).select(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.BRICKID,"prediction","productrank",Constants.STANDARD_COL_NAMES.CLUSTERID)

  }

  override def save(): Unit = {

    // One output file, which the copies below duplicate.
    DFToParquet.putDF(s"/data/ecomm/storefront/processed/$singletonClusteringAlgoName/perclusterProductRank", perclusterProductRank.coalesce(1))
    HdfsUtils.copy(s"/data/ecomm/storefront/processed/$singletonClusteringAlgoName/perclusterProductRank",s"/data/ecomm/storefront/processed/$singletonClusteringAlgoName/perclusterProductRankAnalysis")
    val dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate,"yyyy-MM-dd","yyyy-MM-dd")
    // History is keyed by the day the ranking is shown, one day after the test date.
    HdfsUtils.copy(s"/data/ecomm/storefront/processed/$singletonClusteringAlgoName/perclusterProductRank",s"/data/ecomm/storefront/processed/$singletonClusteringAlgoName/PLPHistory/$dateWhenPLPRankingIsShown")
    val deleteDate = DateTimeUtil.getOldDateFromHere(10, dateWhenPLPRankingIsShown,"yyyy-MM-dd","yyyy-MM-dd")
    // Deletes only the folder dated exactly ten days before the show date; other old folders stay.
    HdfsUtils.delete(s"/data/ecomm/storefront/processed/$singletonClusteringAlgoName/PLPHistory/$deleteDate")

  }

}
