/*
 * Builds a single-cluster product ranking for live products by blending a global ML rank with a
 * heuristic rank computed from recency-weighted booked revenue. setArguments fixes the reference
 * date, weights and history window, load reads the global ranking, checkout interactions, product
 * attributes and that day's inventory, doTransformations ranks, and save writes the result and
 * keeps a dated history. All stages share state through the mutable fields, so they must run in
 * that order: later stages read fields that earlier ones assign.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants._
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object GenerateSingletonClusterSegmentPLPV2 extends ArgumentsSetterUtils with BaseBlocksRevised {
    val filepath = s"/data/ecomm/shopnest/processed/PLPOutputDate/${currDate}"
    var globalPLP: DataFrame = _
    var perclusterProductRank: DataFrame = _
    var clusterRankingDF: DataFrame = _
    var interactionsDB: DataFrame = _
    var productAttributes: DataFrame = _
    var inventoryHistory: DataFrame = _
    /**
     * Reference date for the whole run, in yyyy-MM-dd, which the string date filters and date
     * arithmetic below rely on.
     */
    var oneDayBeforePLPRankingIsShownDate: String = ""
    var historicalDataFirstDate: String = ""
    var testDate: String = ""
    var MLPredictedRankWeight: Double = _
    var HeuristicsRankWeight: Double = _
    var weightageSchemeBase: Double = _
    var singletonClusteringAlgoName: String = ""
    var weightageSchemeType: String = ""

    var numDaysOfHistoricalData: Int = _
    override def setArguments() = {
        MLPredictedRankWeight = setArgument("MLPredictedRankWeight", 0.0, gtEq(0))
        HeuristicsRankWeight = setArgument("HeuristicsRankWeight", 1.0, gtEq(0))        
        weightageSchemeType = setArgument("weightageSchemeType", "exponential")
        weightageSchemeBase = setArgument("weightageSchemeBase", 1.5, gtEq(1.0))
        // The "testDate" argument sets the reference date; when it is absent, the value stored in
        // HDFS under LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_ is used.
        oneDayBeforePLPRankingIsShownDate = setArgument("testDate", (HdfsUtils.getObject[String](LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_)).toString)

        numDaysOfHistoricalData = setArgument("numDaysOfHistoricalData", 14, gtEq(0))
        // Window start is numDaysOfHistoricalData days before the reference date, so the default
        // keeps 15 calendar days inclusive.
        historicalDataFirstDate = DateTimeUtil.getOldDateFromHere(numDaysOfHistoricalData, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
        singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName", "GLRGlobalPLP")
    }

    override def load() = {
        globalPLP = ParquetToDF.getDF(s"/data/ecomm/shopnest/processed/${singletonClusteringAlgoName}/GlobalRanking")
        // Keeps only new-purchase checkout rows inside the inclusive window; comparing dates as
        // strings works because yyyy-MM-dd sorts lexically.
        interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
            .filter( 
                    (col(Constants.STANDARD_COL_NAMES.USERID).isNotNull && 
                    col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull) && 
                    col("date").isNotNull && 
                    (lower(col("event")) === "checkout") && 
                    col("purchase") === "New" && ((col("date") <= oneDayBeforePLPRankingIsShownDate) && (col("date") >= historicalDataFirstDate))
            )
        // Deduplicating by productid ensures the later left join attaches at most one brick to
        // each product.
        productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH).withColumnRenamed("itemid", "productid")
            .withColumnRenamed("similargrouplevel", "brickid").dropDuplicates(STANDARD_COL_NAMES.PRODUCTID)
        
        // Only the inventory snapshot taken on the reference date is kept, so "live" means live on
        // that day.
        inventoryHistory = ParquetToDF.getDF( Constants.INVENTORY_HISTORY_LEGOS_PATH )
                            .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID)
                            .where(col(Constants.STANDARD_COL_NAMES.DATE) === lit(oneDayBeforePLPRankingIsShownDate))
                            
    }

    override def doTransformations() = {

        // One Day Before The PLP Ranking is Shown
        val liveProductIds = inventoryHistory.where( col("article_live_flag") === lit("Y") ).select(Constants.STANDARD_COL_NAMES.PRODUCTID).distinct()
                                .join(productAttributes.select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID), Seq(STANDARD_COL_NAMES.PRODUCTID),"left")
                                .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID)
        
        // Inner join limits revenue to live products and gives each interaction the brick from the
        // attribute table.
        interactionsDB = liveProductIds.join(interactionsDB, Seq(STANDARD_COL_NAMES.PRODUCTID), "inner")

        // Returns 0 when either date string is empty; otherwise the day count between the
        // interaction date and the reference date.
        val calculateInterveningDaysUDF = udf( (date: String, currentDate: String) => { if (!date.isEmpty && !currentDate.isEmpty) DateTimeUtil.getNumberOfDaysBetweenTwoDates(date, currentDate) else 0L } )
        // Weight by days ago d, where T is the window length. For exponential with base 1.5, d=0
        // gives 1 and d=2 gives about 0.444. For linear with T=14, d=0 gives 15/14 and d=14 gives
        // 1/14. For sigmoid, the input runs from 4 at d=0 (weight about 0.98) down to -3 at d=14
        // (about 0.047). Any other scheme name weights every day at 1.0.
        val calculateWeightageUDF = udf(    (day: Int, scheme: String, base: Double, totalDays: Int) => { 
                                            if (scheme == "exponential") 
                                                scala.math.pow(base, -1*day) 
                                            else if (scheme == "linear")
                                                (totalDays - day + 1)*(1.0/(totalDays)) 
                                            else if (scheme == "sigmoid")
                                                (1.0/(1.0 + scala.math.pow(scala.math.E, -1.0*((totalDays - day + 1)*(1.0/(totalDays))*7 - 3.5 ))))
                                            else 1.0} 
                                        )
        // Sums revenue per product and day, scales it by recency, then sums per product. For
        // example, 100 today plus 100 two days ago under exponential 1.5 gives about 144.4.
        val datewiseBookedRevenue = interactionsDB.groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID, "date").agg(sum("booked_rev").alias("booked_rev"))
                                        .withColumn("daysSinceCurrentDate", calculateInterveningDaysUDF(col("date"), lit(oneDayBeforePLPRankingIsShownDate)) )
                                        .withColumn("weightage", calculateWeightageUDF(col("daysSinceCurrentDate"), lit(weightageSchemeType), lit(weightageSchemeBase), lit(numDaysOfHistoricalData)) )
                                        .withColumn("datewiseBookedRevenueComponent", col("weightage") * col("booked_rev") )
                                        .groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID).agg(sum("datewiseBookedRevenueComponent").alias("aggregatedBookedRevenue"))                                        
        // A left join from live products gives unsold items 0 revenue so they still get a rank.
        // row_number over an unpartitioned window yields unique ranks 1..N, with ties broken
        // arbitrarily.
        val rankingDF = liveProductIds.join(datewiseBookedRevenue.drop(STANDARD_COL_NAMES.BRICKID), Seq(STANDARD_COL_NAMES.PRODUCTID), "left")
                                            .na.fill(0, Seq("aggregatedBookedRevenue") )
                                            .withColumn("heuristicRank", row_number().over(Window.orderBy( col("aggregatedBookedRevenue").desc )))
                                            .select(col(STANDARD_COL_NAMES.PRODUCTID), col(STANDARD_COL_NAMES.BRICKID).alias("liveBrickId"), col("aggregatedBookedRevenue"), col("heuristicRank"))

        // Restricts the ML ranking to live products, fills missing discbucket and prediction with
        // "0", and renames globalpredictedrank to MLPredictedRank.
        globalPLP = globalPLP.join(liveProductIds.select(STANDARD_COL_NAMES.PRODUCTID), Seq(STANDARD_COL_NAMES.PRODUCTID))
                                    .na.fill("0", Seq("discbucket", "prediction"))
                                    .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID, "prediction", "globalpredictedrank")
                                    .toDF(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID, "prediction", "MLPredictedRank")

        // The outer join keeps products ranked by either source, and 700000 pushes a missing rank
        // far down. Example: ML rank 10 and heuristic 50 with weights 0.5 and 1 score 55. With the
        // default weights 0 and 1, the heuristic rank alone orders products. The lowest score gets
        // productrank 1, and a product absent from the global ranking takes its brick from
        // liveBrickId.
        perclusterProductRank = globalPLP.join(rankingDF, Seq(STANDARD_COL_NAMES.PRODUCTID), "outer")
                                    .na.fill(700000, Seq("MLPredictedRank", "heuristicRank")) 
                                    .withColumn("combinedRankScore", col("MLPredictedRank")*MLPredictedRankWeight + col("heuristicRank")*HeuristicsRankWeight)
                                    .withColumn("productrank", row_number().over(Window.orderBy( col("combinedRankScore") )))
                                    .withColumn(STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
                                    .withColumn(STANDARD_COL_NAMES.BRICKID, coalesce(col(STANDARD_COL_NAMES.BRICKID), col("liveBrickId")))
                                    .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID, "prediction", "productrank", STANDARD_COL_NAMES.CLUSTERID)
    }

    /**
     * Writes one output file, copies it to the analysis folder, and files it under the next day,
     * the day the ranking is shown. It then deletes the history entry from 10 days before that
     * day, so daily runs keep a rolling ten-day history.
     */
    override def save(): Unit = {
        DFToParquet.putDF( s"/data/ecomm/shopnest/processed/${singletonClusteringAlgoName}/perclusterProductRank", perclusterProductRank.coalesce(1) )
        HdfsUtils.copy(s"/data/ecomm/shopnest/processed/${singletonClusteringAlgoName}/perclusterProductRank", s"/data/ecomm/shopnest/processed/${singletonClusteringAlgoName}/perclusterProductRankAnalysis")        
        
        val dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
        HdfsUtils.copy( s"/data/ecomm/shopnest/processed/${singletonClusteringAlgoName}/perclusterProductRank", s"/data/ecomm/shopnest/processed/${singletonClusteringAlgoName}/PLPHistory/${dateWhenPLPRankingIsShown}")
        val deleteDate = DateTimeUtil.getOldDateFromHere(10, dateWhenPLPRankingIsShown, "yyyy-MM-dd", "yyyy-MM-dd")
        HdfsUtils.delete( s"/data/ecomm/shopnest/processed/${singletonClusteringAlgoName}/PLPHistory/${deleteDate}" )
        
    }
}
