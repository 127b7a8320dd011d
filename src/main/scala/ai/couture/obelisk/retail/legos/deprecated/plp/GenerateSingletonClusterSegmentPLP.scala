/*
 * Builds one product ranking for listing pages and labels every product "cluster0". It reads a
 * global ML ranking, new-purchase checkout interactions, item first-appearance dates and one day's
 * inventory snapshot. From these it computes revenue per live day over five trailing windows,
 * blends them by weight into a heuristic rank, and merges that rank with the ML rank. The object's
 * vars are shared state filled in call order: setArguments fixes the windows, weights and cutoff
 * date; load filters its inputs by that cutoff; doTransformations fills perclusterProductRank;
 * save writes it, copies it into dated history and prunes one old history folder.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object GenerateSingletonClusterSegmentPLP extends ArgumentsSetterUtils with BaseBlocksRevised  {

  val filepath: String = "/data/ecomm/storefront/processed/PLPOutputDate/" + currDate

  var userClusterDescription, uuidMap: DataFrame = _
  var numberOfClusters: Int = _

  var globalPLP,perclusterProductRank,itemEntryExit,clusterRankingDF : DataFrame = _

  var interactionsDB,  productAttributes, inventoryHistory: DataFrame = _

  /**
   * All dates are yyyy-MM-dd strings, so the comparisons against the date column are plain string
   * comparisons, which follow calendar order for this fixed-width format.
   */
  var  oneDayBeforePLPRankingIsShownDate, TrendingDataFirstDate, MonthlyDataFirstDate, FortnightlyDataFirstDate, WeeklyDataFirstDate, testDate="" // Format : yyyy-MM-dd
  var  numDaysDataToCalculateMonthlyAggregate, numDaysDataToCalculateTrending, numDaysDataToCalculateAllTimeAggregate, numDaysDataToCalculateWeeklyAggregate, numDaysDataToCalculateFortnightlyAggregate: Int = _

  /**
   * A weight of exactly 0 makes doTransformations skip that window's aggregation. The weights are
   * not normalised, so only their ratios matter to the final order.
   */
  var trendingWeight, monthlyWeight, allTimeWeight, fortnightlyWeight, weeklyWeight, MLPredictedRankWeight, HeuristicsRankWeight: Double = _ // Time Window Agg Weights

  var singletonClusteringAlgoName: String = ""

  /**
   * Every numeric argument falls back to the shown default and must be >= 0. The default window
   * weights add up to 1.0. With the default ML weight of 0 and heuristic weight of 1, the final
   * order follows the heuristic rank alone.
   */
  override def setArguments(): Unit = {
    numDaysDataToCalculateAllTimeAggregate = setArgument("numDaysDataToCalculateAllTimeAggregate", 365, gtEq(0))
    numDaysDataToCalculateMonthlyAggregate = setArgument("numDaysDataToCalculateMonthlyAggregate", 30,gtEq(0))
    numDaysDataToCalculateFortnightlyAggregate = setArgument("numDaysDataToCalculateFortnightlyAggregate", 15,gtEq(0))
    numDaysDataToCalculateWeeklyAggregate = setArgument("numDaysDataToCalculateWeeklyAggregate", 7,gtEq(0))
    numDaysDataToCalculateTrending = setArgument("numDaysDataToCalculateTrending", 3,gtEq(0))
    allTimeWeight = setArgument("allTimeWeight", 0.1, gtEq(0))
    monthlyWeight = setArgument("monthlyWeight", 0.15, gtEq(0))
    fortnightlyWeight = setArgument("fortnightlyWeight", 0.20, gtEq(0))
    weeklyWeight = setArgument("weeklyWeight", 0.25, gtEq(0))
    trendingWeight = setArgument("trendingWeight", 0.30, gtEq(0))
    MLPredictedRankWeight = setArgument("MLPredictedRankWeight", 0.00, gtEq(0))
    HeuristicsRankWeight = setArgument("HeuristicsRankWeight", 1.00, gtEq(0))

    // The cutoff date defaults to an object stored in HDFS; a "testDate" argument overrides it.
    val initialTestDate = HdfsUtils.getObject(HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString()
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", initialTestDate)

    singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName", "GLRGlobalPLP")
  }

  override def load(): Unit = {
    globalPLP = ParquetToDF.getDF("/data/ecomm/storefront/processed/"+singletonClusteringAlgoName+"/GlobalRanking")
    // Keeps only rows with a user, product and date, a case-insensitive "checkout" event, purchase
    // "New", and a date on or before the cutoff. No window below can therefore reach past the
    // cutoff.
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH).filter(col(Constants.STANDARD_COL_NAMES.USERID).isNotNull && col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull && col("date").isNotNull && lower(col("event")) === "checkout" && col("purchase") === "New" && col("date") <= oneDayBeforePLPRankingIsShownDate)
    itemEntryExit = ParquetToDF.getDF("/data/ecomm/storefront/processed/itemEntryExit")
    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH).withColumnRenamed("itemid", "productid").withColumnRenamed("similargrouplevel", "brickid").dropDuplicates(Constants.STANDARD_COL_NAMES.PRODUCTID)
    // Only the cutoff day's snapshot is kept, and it alone decides which products count as live.
    inventoryHistory = ParquetToDF.getDF(Constants.INVENTORY_HISTORY_LEGOS_PATH).withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRODUCTID).where(col(STANDARD_COL_NAMES.DATE) === lit(oneDayBeforePLPRankingIsShownDate))
  }

  override def doTransformations(): Unit = {

    // Days live up to currDate, counted from the first appearance or from the start of the data window if that is later
    val livedaysUDF = udf((registeredDate: String, minDateInInteractionsDB: String, currDate: String) => {
      var numDaysLive = 0L
      if (registeredDate == null || registeredDate < minDateInInteractionsDB) {
        numDaysLive = DateTimeUtil.getNumberOfDaysBetweenTwoDates(minDateInInteractionsDB, currDate)
      }
      else {
        numDaysLive = DateTimeUtil.getNumberOfDaysBetweenTwoDates(registeredDate, currDate)
      }
      numDaysLive
    }
    )

    // Caps a product's live days at a window's length, so a product live for 200 days gets a
    // divisor based on 30 in the monthly window.
    val minUDF = udf((num1: Int, num2: Int) => {
      if (num1 < num2) num1 else num2
    }
    )

    // Live products are the distinct ids flagged "Y" that day. The left join keeps ids with no
    // entry/exit row; their null firstAppearance takes the window-start branch of livedaysUDF.
    var liveProductIds = inventoryHistory.where(col("article_live_flag") === lit("Y")).select("productid").distinct().join(itemEntryExit, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left")
    val minDate = DateTimeUtil.getOldDateFromHere(numDaysDataToCalculateAllTimeAggregate, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    liveProductIds = liveProductIds.withColumn("NumLiveDaysSinceStart", livedaysUDF(col("firstAppearance"), lit(minDate), lit(oneDayBeforePLPRankingIsShownDate)) )

    MonthlyDataFirstDate = DateTimeUtil.getOldDateFromHere(numDaysDataToCalculateMonthlyAggregate, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    FortnightlyDataFirstDate = DateTimeUtil.getOldDateFromHere(numDaysDataToCalculateFortnightlyAggregate, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    WeeklyDataFirstDate = DateTimeUtil.getOldDateFromHere(numDaysDataToCalculateWeeklyAggregate, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    TrendingDataFirstDate = DateTimeUtil.getOldDateFromHere(numDaysDataToCalculateTrending, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")

    // Starting from live products keeps items with no checkout, with Revenue filled to 0. Their
    // date is null, though, so the window filters below drop those rows.
    interactionsDB = liveProductIds.join(interactionsDB, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left").withColumn("Revenue",col("booked_rev")).na.fill(0, Array("Revenue"))

    val AllTimeInteractions_t =  interactionsDB.filter(col("date") >= minDate)
    val MonthlyInteractions_t =  interactionsDB.filter(col("date") >= MonthlyDataFirstDate)
    val FortnightlyInteractions_t =  interactionsDB.filter(col("date") >= FortnightlyDataFirstDate)
    val WeeklyInteractions_t =  interactionsDB.filter(col("date") >= WeeklyDataFirstDate)
    val TrendingInteractions_t =  interactionsDB.filter(col("date") >= TrendingDataFirstDate)

    // Per-day revenue is total / (live days + 1), and the +1 keeps a product live for 0 days from
    // dividing by zero. Example: 730 revenue over 364 live days gives 730 / 365 = 2.0. A zero
    // weight yields 0.0 for every live product instead.
    val AllTimeInteractions =
      if(allTimeWeight!=0){
        AllTimeInteractions_t.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, "NumLiveDaysSinceStart").agg(sum(col("Revenue")).as("TotalAllTimeRevenue")).withColumn("AvgAllTimeRevenuePerDay", col("TotalAllTimeRevenue") / (col("NumLiveDaysSinceStart") + 1)).select(Constants.STANDARD_COL_NAMES.PRODUCTID, "AvgAllTimeRevenuePerDay")
      }
      else{
        liveProductIds.withColumn("AvgAllTimeRevenuePerDay",lit(0.0)).select(Constants.STANDARD_COL_NAMES.PRODUCTID,"AvgAllTimeRevenuePerDay")
      }

    val MonthlyInteractions =
      if(monthlyWeight!=0){
        // Example: a product live 10 days in a 30-day window gives min(10, 30) = 10; with 110
        // monthly revenue the average is 110 / 11 = 10.0.
        MonthlyInteractions_t.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, "NumLiveDaysSinceStart").agg(sum(col("Revenue")).as("TotalMonthlyRevenue")).withColumn("NumLiveDaysSinceMonthlyStartDate",minUDF(col("NumLiveDaysSinceStart"),lit(numDaysDataToCalculateMonthlyAggregate))).withColumn("AvgMonthlyRevenuePerDay", col("TotalMonthlyRevenue") / (col("NumLiveDaysSinceMonthlyStartDate") + 1)).select(Constants.STANDARD_COL_NAMES.PRODUCTID, "AvgMonthlyRevenuePerDay")
      }
      else{
        liveProductIds.withColumn("AvgMonthlyRevenuePerDay",lit(0.0)).select(Constants.STANDARD_COL_NAMES.PRODUCTID,"AvgMonthlyRevenuePerDay")
      }

    val FortnightlyInteractions =
      if(fortnightlyWeight!=0){
        // Same capped-divisor scheme as the monthly window, with the fortnightly length (default
        // 15).
        FortnightlyInteractions_t.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, "NumLiveDaysSinceStart").agg(sum(col("Revenue")).as("TotalFortnightlyRevenue")).withColumn("NumLiveDaysSinceFortnightlyStartDate",minUDF(col("NumLiveDaysSinceStart"),lit(numDaysDataToCalculateFortnightlyAggregate))).withColumn("AvgFortnightlyRevenuePerDay", col("TotalFortnightlyRevenue") / (col("NumLiveDaysSinceFortnightlyStartDate") + 1)).select(Constants.STANDARD_COL_NAMES.PRODUCTID, "AvgFortnightlyRevenuePerDay")
      }
      else{
        liveProductIds.withColumn("AvgFortnightlyRevenuePerDay",lit(0.0)).select(Constants.STANDARD_COL_NAMES.PRODUCTID,"AvgFortnightlyRevenuePerDay")
      }

    val WeeklyInteractions =
      if(weeklyWeight!=0){
        // Same scheme with the weekly length (default 7).
        WeeklyInteractions_t.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, "NumLiveDaysSinceStart").agg(sum(col("Revenue")).as("TotalWeeklyRevenue")).withColumn("NumLiveDaysSinceWeeklyStartDate",minUDF(col("NumLiveDaysSinceStart"),lit(numDaysDataToCalculateWeeklyAggregate))).withColumn("AvgWeeklyRevenuePerDay", col("TotalWeeklyRevenue") / (col("NumLiveDaysSinceWeeklyStartDate") + 1)).select(Constants.STANDARD_COL_NAMES.PRODUCTID, "AvgWeeklyRevenuePerDay")
      }
      else{
        liveProductIds.withColumn("AvgWeeklyRevenuePerDay",lit(0.0)).select(Constants.STANDARD_COL_NAMES.PRODUCTID,"AvgWeeklyRevenuePerDay")
      }

   val TrendingInteractions =
     if(trendingWeight!=0){
       // Same scheme with the trending length (default 3), the shortest window and the largest
       // default weight.
       TrendingInteractions_t.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, "NumLiveDaysSinceStart").agg(sum(col("Revenue")).as("TotalTrendingRevenue")).withColumn("NumLiveDaysSinceTrendingStartDate",minUDF(col("NumLiveDaysSinceStart"),lit(numDaysDataToCalculateTrending))).withColumn("AvgTrendingRevenuePerDay", col("TotalTrendingRevenue") / (col("NumLiveDaysSinceTrendingStartDate") + 1)).select(Constants.STANDARD_COL_NAMES.PRODUCTID, "AvgTrendingRevenuePerDay")
     }
     else{
       liveProductIds.withColumn("AvgTrendingRevenuePerDay",lit(0.0)).select(Constants.STANDARD_COL_NAMES.PRODUCTID,"AvgTrendingRevenuePerDay")
     }

    // The joins start from the all-time table, so only products present there carry forward. The
    // later windows are left-joined, and a product missing from one of them gets 0 for it.
    var AllDemographicClustersRankingDF = AllTimeInteractions.join(MonthlyInteractions, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left").join(FortnightlyInteractions, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left").join(WeeklyInteractions, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left").join(TrendingInteractions, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left").na.fill(0, Seq("AvgAllTimeRevenuePerDay","AvgMonthlyRevenuePerDay","AvgFortnightlyRevenuePerDay","AvgWeeklyRevenuePerDay","AvgTrendingRevenuePerDay"))
    // Example with default weights and averages of 2.0 all-time and 10.0 monthly: 0.2 + 1.5 = 1.7.
    // The window has no partition, so every row is ranked in one sequence, 1 being the highest
    // weighted revenue; ties get an arbitrary order.
    AllDemographicClustersRankingDF = AllDemographicClustersRankingDF.withColumn("WeightedAvgPerDayRevenue", col("AvgAllTimeRevenuePerDay")*allTimeWeight + col("AvgMonthlyRevenuePerDay")*monthlyWeight + col("AvgFortnightlyRevenuePerDay")*fortnightlyWeight + col("AvgWeeklyRevenuePerDay")*weeklyWeight + col("AvgTrendingRevenuePerDay")*trendingWeight ).withColumn("allDemographicClustersRank", row_number().over(Window.orderBy(col("WeightedAvgPerDayRevenue").desc)))
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID,"allDemographicClustersRank")

   val df1 =  AllDemographicClustersRankingDF.select(Constants.STANDARD_COL_NAMES.PRODUCTID,"allDemographicClustersRank")
    // The inner join keeps only globally ranked products that are live today. The string "0" fill
    // applies only to string columns. toDF renames the columns by position, turning
    // globalpredictedrank into MLPredictedRank.
    globalPLP = globalPLP.join(liveProductIds.select(Constants.STANDARD_COL_NAMES.PRODUCTID),Seq(Constants.STANDARD_COL_NAMES.PRODUCTID)).na.fill("0", Seq("discbucket","prediction")).select(STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.BRICKID, "prediction","globalpredictedrank").toDF(STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.BRICKID, "prediction","MLPredictedRank")

    // The outer join keeps products from either ranking. A missing rank becomes 700000, which
    // pushes the product to the end. Example with default weights: the score equals the heuristic
    // rank, so a product found only in the ML ranking scores 700000. productrank then numbers the
    // products by ascending score.
    globalPLP = globalPLP.join(df1,Seq(Constants.STANDARD_COL_NAMES.PRODUCTID),"outer").na.fill(700000,Seq("MLPredictedRank","allDemographicClustersRank")).withColumn("combinedRankScore", col("MLPredictedRank")*MLPredictedRankWeight+col("allDemographicClustersRank")*HeuristicsRankWeight).withColumn("productrank", row_number().over(Window.orderBy(col("combinedRankScore")))).withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster0")).select(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.BRICKID, "prediction","productrank",Constants.STANDARD_COL_NAMES.CLUSTERID)
    // save writes this field, so doTransformations must run before save.
    perclusterProductRank = globalPLP

  }
  
  override def save(): Unit = {

    // coalesce(1) writes the ranking as a single partition.
    DFToParquet.putDF("/data/ecomm/storefront/processed/" + singletonClusteringAlgoName +"/perclusterProductRank", perclusterProductRank.coalesce(1))
    HdfsUtils.copy("/data/ecomm/storefront/processed/" + singletonClusteringAlgoName +"/perclusterProductRank", "/data/ecomm/storefront/processed/" + singletonClusteringAlgoName +"/perclusterProductRankAnalysis")

    // History folders are named by the day the ranking is shown, one day after the cutoff.
    val dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    HdfsUtils.copy("/data/ecomm/storefront/processed/" + singletonClusteringAlgoName +"/perclusterProductRank", "/data/ecomm/storefront/processed/"+ singletonClusteringAlgoName+"/PLPHistory/" + dateWhenPLPRankingIsShown)
    // Each run deletes only the single history folder dated 10 days before the shown date, so
    // regular daily runs keep a rolling history.
    val deleteDate = DateTimeUtil.getOldDateFromHere(10, dateWhenPLPRankingIsShown,"yyyy-MM-dd", "yyyy-MM-dd")
    HdfsUtils.delete("/data/ecomm/storefront/processed/"+ singletonClusteringAlgoName+"/PLPHistory/" + deleteDate)


  }
}
