/*
 * Ranks live products within each user cluster by recency-weighted checkout revenue, places
 * products with no revenue after the earners in the order of a global ranking, and appends that
 * global ranking's rows. The phases share the mutable fields below, so they must run in order:
 * setArguments fixes the dates, load reads and filters with them, doTransformations fills
 * perclusterProductRank, and save writes it and keeps a dated history copy.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil._
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

// Calculates cluster level product ranks from purchase interactions for the date the PLP ranking is shown
object GetSegmentLevelPLPV2 extends ArgumentsSetterUtils with BaseBlocksRevised {

  val filepath = s"/data/ecomm/examplestore/processed/PLPOutputDate/$currDate"
  var globalPLP, perclusterProductRank: DataFrame = _
  var clusterRankingDF, interactionsDB, productAttributes, userClusters, inventoryHistory: DataFrame = _
  var oneDayBeforePLPRankingIsShownDate: String = ""
  var historicalDataFirstDate: String = ""
  var testDate: String = ""
  var MLPredictedRankWeight: Double = _
  var HeuristicsRankWeight: Double = _
  var weightageSchemeBase: Double = _
  var singletonClusteringAlgoName, clusteringAlgoName, weightageSchemeType: String = ""
  var numDaysOfHistoricalData: Int = _

  override def setArguments(): Unit = {
    weightageSchemeType = setArgument("weightageSchemeType", "exponential")
    // The base must be at least 1, so exponential weights never grow with age; at base 1 every day
    // weighs 1.
    weightageSchemeBase  = setArgument("weightageSchemeBase", 1.5, gtEq(1))
    var defaultTestDate = HdfsUtils.getObject(PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString
    oneDayBeforePLPRankingIsShownDate  = setArgument("testDate", defaultTestDate)
    numDaysOfHistoricalData = setArgument("numDaysOfHistoricalData" , 28 , gtEq(0))
    // Both bounds are inclusive in load's filter, so 28 days back covers the test date plus the 28
    // days before it.
    historicalDataFirstDate = getOldDateFromHere(numDaysOfHistoricalData, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")

    clusteringAlgoName = setArgument("clusteringAlgoName", "oneDigitPincodeClustering")
    singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName", "GLRGlobalPLP")
  }

  override def load(): Unit = {
    globalPLP = ParquetToDF.getDF(s"/data/ecomm/examplestore/processed/$singletonClusteringAlgoName/perclusterProductRank")
    // Keeps only checkout events with purchase "New"; the event name is compared
    // case-insensitively.
    interactionsDB = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH)
      .filter(col(STANDARD_COL_NAMES.USERID).isNotNull &&
        col(STANDARD_COL_NAMES.PRODUCTID).isNotNull && col("date").isNotNull &&
        lower(col("event")) === "checkout" &&
        col("purchase") === "New" &&
        col("date") <= oneDayBeforePLPRankingIsShownDate &&
        col("date") >= historicalDataFirstDate)
    // No cluster0 rankings are computed here; its users are dropped, and cluster0 rows are
    // filtered again before the final union.
    userClusters = ParquetToDF.getDF(s"/data/ecomm/examplestore/processed/segmentationFiles/$clusteringAlgoName/$UserClusterMapping")
      .select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.CLUSTERID)
      .filter(col(STANDARD_COL_NAMES.CLUSTERID) =!= lit("cluster0"))
    productAttributes = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
      .withColumnRenamed("itemid", STANDARD_COL_NAMES.PRODUCTID)
      .withColumnRenamed("similargrouplevel", STANDARD_COL_NAMES.BRICKID)
      .dropDuplicates(STANDARD_COL_NAMES.PRODUCTID)
    // Inventory is read only for the test date, so "live" means live on that day.
    inventoryHistory = ParquetToDF.getDF(INVENTORY_HISTORY_LEGOS_PATH)
      .withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRODUCTID)
      .where(col(STANDARD_COL_NAMES.DATE) === lit(oneDayBeforePLPRankingIsShownDate))
  }

  override def doTransformations(): Unit={
    // The left join keeps live products that lack attributes, with a null brick id.
    val liveProductIds = inventoryHistory.where(col("article_live_flag")===lit("Y"))
      .select(STANDARD_COL_NAMES.PRODUCTID).distinct
      .join(productAttributes.select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID),
        Seq(STANDARD_COL_NAMES.PRODUCTID), "left")
      .select(STANDARD_COL_NAMES.PRODUCTID,STANDARD_COL_NAMES.BRICKID)

    // The inner join drops interactions on products not live on the test date.
    interactionsDB = liveProductIds.join(interactionsDB, Seq(STANDARD_COL_NAMES.PRODUCTID), "inner")

    // The inner join drops interactions by users with no cluster mapping; a user mapped to several
    // clusters counts in each.
    interactionsDB = interactionsDB.join(userClusters, Seq(STANDARD_COL_NAMES.USERID))

    // Returns 0 when either date string is empty, which gives that row full weight under the
    // exponential scheme.
    val calculateInterveningDaysUDF = udf((date:String, currentDate:String) => {
      if(!date.isEmpty && !currentDate.isEmpty){
        getNumberOfDaysBetweenTwoDates(date, currentDate)
      }
      else
        0L
    })

    // With totalDays 28: linear gives day 0 29/28 and day 28 1/28; exponential base 1.5 gives day
    // 2 1/2.25, about 0.44; sigmoid gives day 0 about 0.98 and day 28 about 0.04; an unknown
    // scheme weighs every day 1.
    val calculateWeightageUDF = udf((day: Int, scheme:String, base:Double, totalDays:Int) => {
      scheme match {
        case "linear" => (totalDays - day + 1 ) * (1.0/totalDays)
        case "exponential" => Math.pow(base ,  -1 * day)
        case "sigmoid" => 1/(1 + Math.pow(Math.E, -1.0 * ((totalDays - day + 1 ) * (1.0/totalDays)*7 -3.5)))
        case _ => 1.0
      }
    })

    // Revenue is summed per cluster, product and day, scaled by that day's weight, then summed
    // across days.
    val datewiseBookedRevenue = interactionsDB
      .groupBy(STANDARD_COL_NAMES.CLUSTERID, STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID, "date")
      .agg(sum("booked_rev").alias("booked_rev"))
      .withColumn("daysSinceCurrentDate", calculateInterveningDaysUDF(col("date"), lit(oneDayBeforePLPRankingIsShownDate)))
      .withColumn("weightage", calculateWeightageUDF(col("daysSinceCurrentDate"), lit(weightageSchemeType), lit(weightageSchemeBase), lit(numDaysOfHistoricalData)))
      .withColumn("datewiseBookedRevenueComponent",  col("weightage") * col("booked_rev"))
      .groupBy(STANDARD_COL_NAMES.CLUSTERID, STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID)
      .agg(sum("datewiseBookedRevenueComponent").alias("aggregatedBookedRevenue"))
      .select(STANDARD_COL_NAMES.CLUSTERID, STANDARD_COL_NAMES.PRODUCTID, "aggregatedBookedRevenue")

    val clusterDF = userClusters.select(STANDARD_COL_NAMES.CLUSTERID).distinct
    // Pairs every live product with every cluster so products never bought in a cluster still get
    // a row.
    val liveProductClusterTotal = liveProductIds.crossJoin(broadcast(clusterDF))
    // Missing revenue becomes 0, and row_number breaks ties arbitrarily: with three earners in a
    // cluster they take ranks 1 to 3 and all zero-revenue products take 4 onwards in no set order.
    val res = liveProductClusterTotal.join(broadcast(datewiseBookedRevenue), Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), "left")
      .na.fill(0L, Seq("aggregatedBookedRevenue"))
      .withColumn("productrank", row_number().over(Window.partitionBy(STANDARD_COL_NAMES.CLUSTERID).orderBy(desc("aggregatedBookedRevenue"))))
      .withColumnRenamed("aggregatedBookedRevenue", "prediction")
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID, "prediction", "productrank", STANDARD_COL_NAMES.CLUSTERID)

    //Filling in non predicted products with global relevance ranking
    var nonPositivePredictionClusterDF = res
      .where(col("prediction")<=0 && col(STANDARD_COL_NAMES.PRODUCTID).isNotNull && col(STANDARD_COL_NAMES.CLUSTERID)=!= lit("cluster0"))
      .withColumnRenamed("productrank", "clusterrank")

    // Ranking from the singleton clustering run, used to order zero-revenue products.
    val cluster0RankingDF = globalPLP.select(STANDARD_COL_NAMES.PRODUCTID, "productrank")
      .withColumnRenamed("productrank", "cluster0rank")

    // Products missing from the global ranking get a null cluster0rank, which Spark's ascending
    // order puts first.
    nonPositivePredictionClusterDF = nonPositivePredictionClusterDF.join(cluster0RankingDF, Seq(STANDARD_COL_NAMES.PRODUCTID), "left")
      .where(col(STANDARD_COL_NAMES.PRODUCTID).isNotNull)

    nonPositivePredictionClusterDF = nonPositivePredictionClusterDF
      .withColumn("recalculatedClusterRank", row_number().over(Window.partitionBy(STANDARD_COL_NAMES.CLUSTERID).orderBy("cluster0rank")))

    // The highest rank held by an earning product in each cluster, i.e. its number of earners.
    val maxPositivePredictionRankPerClusterDF = res.where(col("prediction")>0 && col(STANDARD_COL_NAMES.PRODUCTID).isNotNull && col(STANDARD_COL_NAMES.CLUSTERID)=!= "cluster0")
      .groupBy(STANDARD_COL_NAMES.CLUSTERID).agg(max("productrank").alias("maxPositivePredictionRank"))

    // With three earners, the zero-revenue product first in global order gets 1 + 3 = 4; a cluster
    // without earners gets a null maximum and so a null AdjustedRank.
    nonPositivePredictionClusterDF = nonPositivePredictionClusterDF.join(maxPositivePredictionRankPerClusterDF, Seq(STANDARD_COL_NAMES.CLUSTERID), "left")
      .where(col(STANDARD_COL_NAMES.PRODUCTID).isNotNull)
      .withColumn("AdjustedRank", col("recalculatedClusterRank") + col("maxPositivePredictionRank"))
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, "AdjustedRank")

    // Rows with no adjustment, including the null case filled to 0, keep their revenue-based
    // productrank.
    val allClusterDF = res.join(nonPositivePredictionClusterDF, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), "left")
      .na.fill(0L, Seq("AdjustedRank"))
      .withColumn("finalPredictedRank", when(col("AdjustedRank")=!=0, col("AdjustedRank")).otherwise(col("productrank")))
      .drop("productrank")
      .withColumnRenamed("finalPredictedRank", "productrank")
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID, "prediction", "productrank", STANDARD_COL_NAMES.CLUSTERID)
      .where(col(STANDARD_COL_NAMES.PRODUCTID).isNotNull)
      .where(col("clusterid")=!= lit("cluster0"))

    // Cluster rows and the global ranking rows are combined into one output.
    perclusterProductRank = UnionFunctions.union(allClusterDF, globalPLP)

  }

  override def save(): Unit ={
    // Overwrites the current ranking for this clustering algorithm, then copies it for analysis.
    DFToParquet.putDF(s"/data/ecomm/examplestore/processed/$clusteringAlgoName/perclusterProductRank", perclusterProductRank)
    HdfsUtils.copy(s"/data/ecomm/examplestore/processed/$clusteringAlgoName/perclusterProductRank",s"/data/ecomm/examplestore/processed/$clusteringAlgoName/perclusterProductRankAnalysis")
    // History is keyed by the day the ranking is shown, one day after the test date.
    val dateWhenPLPRankingIsShown = getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    HdfsUtils.copy(s"/data/ecomm/examplestore/processed/$clusteringAlgoName/perclusterProductRank",s"/data/ecomm/examplestore/processed/$clusteringAlgoName/PLPHistory/$dateWhenPLPRankingIsShown")
    // Removes the copy from ten days before, so a run each day keeps a rolling ten-day history.
    val deleteDate = getOldDateFromHere(10,dateWhenPLPRankingIsShown,"yyyy-MM-dd","yyyy-MM-dd")
    HdfsUtils.delete(s"/data/ecomm/examplestore/processed/$clusteringAlgoName/PLPHistory/$deleteDate")

  }

}
