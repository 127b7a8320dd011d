/*
 * Produces a per-cluster product ranking for the day after a reference date and stores it, with
 * copies for analysis and a dated history. setArguments fixes the window lengths, the window
 * weights and the reference date. load reads purchases, the user-to-cluster mapping, product
 * attributes, that day's inventory and the global ranking into the object's vars.
 * doTransformations turns these into ranks, and save writes them out. The three steps share state
 * only through those vars, so they must run in that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.io.HdfsUtils.{copy, delete, getObject}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.utils.DateTimeUtil.{getNumberOfDaysBetweenTwoDates, getOldDateFromHere}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import org.apache.spark.sql.expressions.Window.partitionBy
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{broadcast, col, desc, lit, lower, max, row_number, sum, udf, when}

/*
Builds a per-cluster PLP ranking from weighted per-day revenue of live products over several time windows
(all time, monthly, fortnightly, weekly, trending). Products without positive revenue in a cluster are ranked
after the positive ones, in the order of the global PLP, which is then appended as is.
*/
object GetDemographicSegmentLevelPLP extends ArgumentsSetterUtils with BaseBlocksRevised {

  val filepath = s"/data/ecomm/ajio/processed/PLPOutputDate/$currDate"

  /**
   * Each window length must be zero or more days, and each weight must be non-negative. The
   * default weights 0.1, 0.15, 0.2, 0.25 and 0.3 add up to 1.0, which gives the shortest windows
   * the most influence.
   */
  override def setArguments(): Unit = {
    numDaysDataToCalculateAllTimeAggregate = setArgument("numDaysDataToCalculateAllTimeAggregate", 365, gtEq[Int](0))
    numDaysDataToCalculateMonthlyAggregate = setArgument("numDaysDataToCalculateMonthlyAggregate", 30, gtEq[Int](0))
    numDaysDataToCalculateFortnightlyAggregate = setArgument("numDaysDataToCalculateFortnightlyAggregate", 15, gtEq[Int](0))
    numDaysDataToCalculateWeeklyAggregate = setArgument("numDaysDataToCalculateWeeklyAggregate", 7, gtEq[Int](0))
    numDaysDataToCalculateTrending = setArgument("numDaysDataToCalculateTrending", 3, gtEq[Int](0))
    allTimeWeight = setArgument("allTimeWeight", 0.1, gtEq[Double](0))
    monthlyWeight = setArgument("monthlyWeight", 0.15, gtEq[Double](0))
    fortnightlyWeight = setArgument("fortnightlyWeight", 0.2, gtEq[Double](0))
    weeklyWeight = setArgument("weeklyWeight", 0.25, gtEq[Double](0))
    trendingWeight = setArgument("trendingWeight", 0.3, gtEq[Double](0))
    // The reference date defaults to the value stored at the relevance-ranking init path and can
    // be overridden by testDate. Every date here is a "yyyy-MM-dd" string, so the string
    // comparisons used later follow calendar order.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate",
      getObject[String](LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    clusteringAlgoName = setArgument("clusteringAlgoName", "oneDigitPincodeClustering")
    singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName", "GLRGlobalPLP")
  }

  /**
   * Paths and filters here read values assigned in setArguments, so this step gives wrong inputs
   * if it runs before them.
   */
  override def load(): Unit = {
    globalPLP = ParquetToDF.getDF(s"/data/ecomm/ajio/processed/${singletonClusteringAlgoName}/perclusterProductRank")
    // Keeps only checkout events with purchase "New" on or before the reference date, so no later
    // sale leaks into the ranking.
    interactionsDB = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH)
      .filter(
        col(USERID).isNotNull &&
          col(PRODUCTID).isNotNull &&
          col("date").isNotNull &&
          lower(col("event")) === "checkout" &&
          col("purchase") === "New" &&
          col("date") <= oneDayBeforePLPRankingIsShownDate
      )
    itemEntryExit = ParquetToDF.getDF("/data/ecomm/ajio/processed/itemEntryExit")
    // Rows of cluster0 are dropped here. Every cluster built later therefore excludes it, and its
    // ranking comes only from globalPLP.
    userClusters = ParquetToDF.getDF(s"/data/ecomm/ajio/processed/segmentationFiles/${clusteringAlgoName}/${UserClusterMapping}")
      .select(USERID, CLUSTERID).filter(col(CLUSTERID) =!= lit("cluster0"))
    // Renaming to productid and brickid aligns the attributes with the shared column names.
    // Dropping duplicates leaves one brick per product, so later joins do not multiply rows.
    productAttributes = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
      .withColumnRenamed("itemid", "productid")
      .withColumnRenamed("similargrouplevel", "brickid")
      .dropDuplicates(PRODUCTID)
    // Only the snapshot for the reference date is kept, and it decides which products count as
    // live.
    inventoryHistory = ParquetToDF.getDF(INVENTORY_HISTORY_LEGOS_PATH)
      .withColumnRenamed(ITEM_ID, PRODUCTID)
      .where(col(DATE) === lit(oneDayBeforePLPRankingIsShownDate))
  }

  var globalPLP, perclusterProductRank, itemEntryExit, clusterRankingDF, interactionsDB, productAttributes, userClusters, inventoryHistory: DataFrame = _
  var oneDayBeforePLPRankingIsShownDate, TrendingDataFirstDate, MonthlyDataFirstDate, FortnightlyDataFirstDate, WeeklyDataFirstDate, testDate: String = ""
  var numDaysDataToCalculateMonthlyAggregate, numDaysDataToCalculateTrending, numDaysDataToCalculateAllTimeAggregate, numDaysDataToCalculateWeeklyAggregate, numDaysDataToCalculateFortnightlyAggregate: Int = _
  var trendingWeight, monthlyWeight, allTimeWeight, fortnightlyWeight, weeklyWeight, MLPredictedRankWeight, HeuristicsRankWeight: Double = _
  var clusteringAlgoName, singletonClusteringAlgoName: String = ""

  override def doTransformations(): Unit = {

    // Counts live days from the later of firstAppearance and the all-time window start, up to the
    // reference date. A null or older firstAppearance is clamped to the window start, so no
    // product's lifetime exceeds the all-time window.
    val livedaysUDF = udf((registeredDate: String, minDateInInteractionsDB: String, currDate: String) =>
      if (registeredDate == null || registeredDate < minDateInInteractionsDB) getNumberOfDaysBetweenTwoDates(minDateInInteractionsDB, currDate)
      else getNumberOfDaysBetweenTwoDates(registeredDate, currDate))

    // Caps the live-day count at a shorter window's length. A product live for 100 days is treated
    // as live for 30 days in the monthly window.
    val minUDF = udf((num1: Int, num2: Int) =>
      if (num1 < num2) num1 else num2
    )

    // Getting count of number of days the product has been live within a specified time period.
    var liveProductIds = inventoryHistory.where(col("article_live_flag") === lit("Y")).select("productid").distinct.join(itemEntryExit, Seq(PRODUCTID), "left")
    // Start of the all-time window, numDaysDataToCalculateAllTimeAggregate days before the
    // reference date.
    val minDate = getOldDateFromHere(numDaysDataToCalculateAllTimeAggregate, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    liveProductIds = liveProductIds.withColumn("NumLiveDaysSinceStart", livedaysUDF(col("firstAppearance"), lit(minDate), lit(oneDayBeforePLPRankingIsShownDate)))

    MonthlyDataFirstDate = getOldDateFromHere(numDaysDataToCalculateMonthlyAggregate, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    FortnightlyDataFirstDate = getOldDateFromHere(numDaysDataToCalculateFortnightlyAggregate, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    WeeklyDataFirstDate = getOldDateFromHere(numDaysDataToCalculateWeeklyAggregate, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    TrendingDataFirstDate = getOldDateFromHere(numDaysDataToCalculateTrending, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")

    // The inner join keeps only purchases by users mapped to a cluster other than cluster0, and it
    // attaches clusterid to each purchase.
    interactionsDB = interactionsDB.join(userClusters, Seq(USERID))
    // The left join from live products keeps products with no purchase, but with a null date and a
    // Revenue of 0. The date filters below then drop those rows, so such products reappear only
    // through the cross join further down.
    interactionsDB = liveProductIds.join(interactionsDB, Seq(PRODUCTID), "left")
      .withColumn("Revenue", col("booked_rev")).na.fill(0, Array("Revenue"))

    val allTimeInteractions = interactionsDB.filter(col("date") >= minDate)
    val monthlyInteractions = interactionsDB.filter(col("date") >= MonthlyDataFirstDate)
    val fortnightlyInteractions = interactionsDB.filter(col("date") >= FortnightlyDataFirstDate)
    val weeklyInteractions = interactionsDB.filter(col("date") >= WeeklyDataFirstDate)
    val trendingInteractions = interactionsDB.filter(col("date") >= TrendingDataFirstDate)

    // With a zero weight the sum is skipped: each product-cluster pair seen in the window gets
    // 0.0. Otherwise revenue is divided by live days plus one, so a product that went live on the
    // reference date never divides by zero. For example, 2000 over 9 live days gives 2000 / 10 =
    // 200.
    val clusterAllTimeInteractions = if (allTimeWeight ==0) allTimeInteractions.select(PRODUCTID,CLUSTERID).dropDuplicates.withColumn("AvgAllTimeRevenuePerDay", lit(0.0)).select(PRODUCTID, CLUSTERID,"AvgAllTimeRevenuePerDay")
    else allTimeInteractions.groupBy(PRODUCTID, "NumLiveDaysSinceStart", CLUSTERID)
      .agg(sum(col("Revenue")).as("TotalAllTimeRevenue"))
      .withColumn("AvgAllTimeRevenuePerDay", col("TotalAllTimeRevenue") / (col("NumLiveDaysSinceStart") + 1))
      .select(PRODUCTID, CLUSTERID, "AvgAllTimeRevenuePerDay")

    // The monthly divisor is min(live days, 30) + 1. A product live for 100 days with 3100 monthly
    // revenue scores 3100 / 31 = 100. A product live for 9 days divides by 10 instead.
    val clusterMonthlyInteractions = if (monthlyWeight ==0)monthlyInteractions.select(PRODUCTID,CLUSTERID).dropDuplicates.withColumn("AvgMonthlyRevenuePerDay", lit(0.0)).select(PRODUCTID,CLUSTERID,"AvgMonthlyRevenuePerDay")
    else monthlyInteractions.groupBy(PRODUCTID, "NumLiveDaysSinceStart", CLUSTERID)
      .agg(sum(col("Revenue")).as("TotalMonthlyRevenue"))
      .withColumn("NumLiveDaysSinceMonthlyStartDate", minUDF(col("NumLiveDaysSinceStart"), lit(numDaysDataToCalculateMonthlyAggregate)))
      .withColumn("AvgMonthlyRevenuePerDay", col("TotalMonthlyRevenue") / (col("NumLiveDaysSinceMonthlyStartDate") + 1))
      .select(PRODUCTID, CLUSTERID, "AvgMonthlyRevenuePerDay")

    // Same scheme as the monthly window, with the divisor capped at the fortnight length.
    val clusterFortnightlyInteractions = if (fortnightlyWeight ==0)fortnightlyInteractions.select(PRODUCTID,CLUSTERID).dropDuplicates().withColumn("AvgFortnightlyRevenuePerDay", lit(0.0)).select(PRODUCTID,CLUSTERID,"AvgFortnightlyRevenuePerDay")
    else fortnightlyInteractions.groupBy(PRODUCTID, "NumLiveDaysSinceStart", CLUSTERID)
      .agg(sum(col("Revenue")).as("TotalFortnightlyRevenue"))
      .withColumn("NumLiveDaysSinceFortnightlyStartDate", minUDF(col("NumLiveDaysSinceStart"), lit(numDaysDataToCalculateFortnightlyAggregate)))
      .withColumn("AvgFortnightlyRevenuePerDay", col("TotalFortnightlyRevenue") / (col("NumLiveDaysSinceFortnightlyStartDate") + 1))
      .select(PRODUCTID, CLUSTERID, "AvgFortnightlyRevenuePerDay")

    // Same scheme again, with the divisor capped at the week length.
    val clusterWeeklyInteractions = if (weeklyWeight ==0)weeklyInteractions.select(PRODUCTID,CLUSTERID).dropDuplicates.withColumn("AvgWeeklyRevenuePerDay", lit(0.0)).select(PRODUCTID,CLUSTERID,"AvgWeeklyRevenuePerDay")
    else weeklyInteractions.groupBy(PRODUCTID, "NumLiveDaysSinceStart", CLUSTERID)
      .agg(sum(col("Revenue")).as("TotalWeeklyRevenue"))
      .withColumn("NumLiveDaysSinceWeeklyStartDate", minUDF(col("NumLiveDaysSinceStart"), lit(numDaysDataToCalculateWeeklyAggregate)))
      .withColumn("AvgWeeklyRevenuePerDay", col("TotalWeeklyRevenue") / (col("NumLiveDaysSinceWeeklyStartDate") + 1))
      .select(PRODUCTID, CLUSTERID, "AvgWeeklyRevenuePerDay")

    // Same scheme again, with the divisor capped at the trending length, 3 days by default.
    val clusterTrendingInteractions = if (trendingWeight ==0)trendingInteractions.select(PRODUCTID,CLUSTERID).dropDuplicates.withColumn("AvgTrendingRevenuePerDay", lit(0.0)).select(PRODUCTID,CLUSTERID,"AvgTrendingRevenuePerDay")
    else trendingInteractions.groupBy(PRODUCTID, "NumLiveDaysSinceStart", CLUSTERID)
      .agg(sum(col("Revenue")).as("TotalTrendingRevenue"))
      .withColumn("NumLiveDaysSinceTrendingStartDate", minUDF(col("NumLiveDaysSinceStart"), lit(numDaysDataToCalculateTrending)))
      .withColumn("AvgTrendingRevenuePerDay", col("TotalTrendingRevenue") / (col("NumLiveDaysSinceTrendingStartDate") + 1))
      .select(PRODUCTID, CLUSTERID, "AvgTrendingRevenuePerDay")

    // The all-time table drives the joins. With the default lengths every shorter window lies
    // inside it, so its pairs cover theirs. A window with no purchases for a pair contributes 0
    // after the fill.
    clusterRankingDF = clusterAllTimeInteractions.join(clusterMonthlyInteractions, Seq(PRODUCTID, CLUSTERID), "left")
      .join(clusterFortnightlyInteractions, Seq(PRODUCTID, CLUSTERID), "left")
      .join(clusterWeeklyInteractions, Seq(PRODUCTID, CLUSTERID), "left")
      .join(clusterTrendingInteractions, Seq(PRODUCTID, CLUSTERID), "left")
      .na.fill(0, Seq("AvgAllTimeRevenuePerDay", "AvgMonthlyRevenuePerDay", "AvgFortnightlyRevenuePerDay", "AvgWeeklyRevenuePerDay", "AvgTrendingRevenuePerDay"))


    // With all-time 200, monthly 100 and the other windows 0, the score is 200 × 0.1 + 100 × 0.15
    // = 35.
    clusterRankingDF = clusterRankingDF.withColumn("WeightedAvgPerDayRevenue", col("AvgAllTimeRevenuePerDay") * allTimeWeight
      + col("AvgMonthlyRevenuePerDay") * monthlyWeight + col("AvgFortnightlyRevenuePerDay") * fortnightlyWeight
      + col("AvgWeeklyRevenuePerDay") * weeklyWeight + col("AvgTrendingRevenuePerDay") * trendingWeight)

    // every live product paired with every cluster, ranked within the cluster by weighted per-day revenue
    liveProductIds = inventoryHistory.where(col("article_live_flag") === lit("Y")).select("productid").distinct.join(productAttributes.select(PRODUCTID, BRICKID), Seq(PRODUCTID), "left")
    // cluster0 is absent here because load already removed it.
    val clusterDF = userClusters.select(CLUSTERID).distinct
    // The cross join pairs each live product with each cluster, so a product without purchases in
    // a cluster still receives a row there.
    val liveProductClusterTotal = liveProductIds.crossJoin(broadcast(clusterDF))
    // Pairs missing from the scores get 0. row_number gives distinct ranks starting at 1 per
    // cluster, highest score first, and the order among tied zeros is not fixed.
    val res = liveProductClusterTotal.join(broadcast(clusterRankingDF), Seq(PRODUCTID, CLUSTERID), "left").na.fill(0, Seq("WeightedAvgPerDayRevenue"))
      .withColumn("productrank", row_number over partitionBy(CLUSTERID).orderBy(desc("WeightedAvgPerDayRevenue")))
      .withColumnRenamed("WeightedAvgPerDayRevenue", "prediction")
      .select(PRODUCTID, BRICKID, "prediction", "productrank", CLUSTERID)

    // Selects products that scored zero or less in a cluster. These are reordered next instead of
    // keeping their arbitrary tie order.
    var nonPositivePredictionClusterDF = res.where(col("prediction") <= 0 && col(PRODUCTID).isNotNull && col(CLUSTERID) =!= lit("cluster0")).withColumnRenamed("productrank", "clusterrank")
    val cluster0RankingDF = globalPLP.select(PRODUCTID, "productrank").withColumnRenamed("productrank", "cluster0rank")
    nonPositivePredictionClusterDF = nonPositivePredictionClusterDF.join(cluster0RankingDF, Seq(PRODUCTID), "left").where(col(PRODUCTID).isNotNull)
    // Within each cluster, the zero-score products are numbered 1, 2, … in the order of their
    // global ranking.
    nonPositivePredictionClusterDF = nonPositivePredictionClusterDF.withColumn("recalculatedClusterRank", row_number over partitionBy(CLUSTERID).orderBy("cluster0rank"))

    // Positive scores sort first, so the largest rank among them equals the number of positive
    // products in the cluster.
    val maxPositivePredictionRankPerClusterDF = res.where(col("prediction") > 0 && col(PRODUCTID).isNotNull && col(CLUSTERID) =!= "cluster0")
      .groupBy(CLUSTERID)
      .agg(max("productrank").alias("maxPositivePredictionRank"))
    // A cluster with no positive prediction gets a null max, which is filled with 0, so its
    // products take the recalculated rank directly.
    nonPositivePredictionClusterDF = nonPositivePredictionClusterDF.join(maxPositivePredictionRankPerClusterDF, Seq(CLUSTERID), "left").where(col(PRODUCTID).isNotNull)
      .na.fill(0, Seq("maxPositivePredictionRank"))
    // The zero-score products are placed after the positive ones. In a cluster with 40 positive
    // products, the third product by global rank becomes 43.
    nonPositivePredictionClusterDF = nonPositivePredictionClusterDF.withColumn("AdjustedRank", col("recalculatedClusterRank") + col("maxPositivePredictionRank"))
    nonPositivePredictionClusterDF = nonPositivePredictionClusterDF.select(PRODUCTID, CLUSTERID, "AdjustedRank")

    // Positive products find no adjusted row, so their AdjustedRank is filled with 0.
    var allClusterDF = res.join(nonPositivePredictionClusterDF, Seq(PRODUCTID, CLUSTERID), "left").na.fill(0, Seq("AdjustedRank"))
    // A real AdjustedRank is at least 1, so 0 can only come from the fill and means no adjustment.
    allClusterDF = allClusterDF.withColumn("finalPredictedRank", when(col("AdjustedRank") =!= 0, col("AdjustedRank")).otherwise(col("productrank")))
    allClusterDF = allClusterDF.drop("productrank")
    allClusterDF = allClusterDF.withColumnRenamed("finalPredictedRank", "productrank")
    // Keeps the same five columns as res, with the adjusted ranks in place of productrank.
    allClusterDF = allClusterDF.select(PRODUCTID, BRICKID, "prediction", "productrank", CLUSTERID).where(col(PRODUCTID).isNotNull)

    // Adds the loaded global ranking rows to the cluster rows, so one dataset carries both.
    perclusterProductRank = UnionFunctions.union(allClusterDF.where(col("clusterid")=!= lit("cluster0")), globalPLP)
  }

  override def save(): Unit = {
    // coalesce(1) writes the result as a single partition.
    DFToParquet.putDF(s"/data/ecomm/ajio/processed/${clusteringAlgoName}/perclusterProductRank", perclusterProductRank.coalesce(1))

    copy(s"/data/ecomm/ajio/processed/${clusteringAlgoName}/perclusterProductRank",
      s"/data/ecomm/ajio/processed/${clusteringAlgoName}/perclusterProductRankAnalysis")

    // The history is keyed by the display date, which is the reference date plus one day.
    val dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    // for PLP history
    copy(s"/data/ecomm/ajio/processed/${clusteringAlgoName}/perclusterProductRank", s"/data/ecomm/ajio/processed/${clusteringAlgoName}/PLPHistory/${dateWhenPLPRankingIsShown}")

    // Only the single history folder dated ten days before the display date is removed on each
    // run. Older folders are not touched here.
    val deleteDate = getOldDateFromHere(10, dateWhenPLPRankingIsShown, "yyyy-MM-dd", "yyyy-MM-dd")
    delete(s"/data/ecomm/ajio/processed/${clusteringAlgoName}/PLPHistory/${deleteDate}")
  }
}
