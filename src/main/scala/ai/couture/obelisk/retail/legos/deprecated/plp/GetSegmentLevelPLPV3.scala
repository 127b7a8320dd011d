/*
 * Ranks every product that is live on the test date separately for each user cluster, using
 * recency-weighted booked revenue from new checkouts. setArguments fixes the dates and scheme,
 * load reads the sources into the shared DataFrame fields, and doTransformations combines them
 * into perclusterProductRank for save to write. Products that have no positive revenue in a
 * cluster are ordered by their global rank and placed after all earning products. Global ranking
 * rows are then appended. save stores the result, files a copy under the display date in
 * PLPHistory, and removes the history entry from ten days before that date.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{BRICKID, CLUSTERID, PRODUCTID}
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object GetSegmentLevelPLPV3 extends ArgumentsSetterUtils with BaseBlocksRevised {

  val filepath = s"/data/ecomm/ajio/processed/PLPOutputDate/$currDate"

  /**
   * Ranking produced by the singleton algorithm. It supplies the fallback order for products with
   * no revenue, and its rows are appended to the output.
   */
  var globalPLP: DataFrame = _
  /**
   * Final output, built by doTransformations and written by save.
   */
  var perclusterProductRank: DataFrame = _
  var clusterRankingDF: DataFrame = _
  var interactionsDB: DataFrame = _
  var productAttributes: DataFrame = _
  var userClusters: DataFrame = _
  var inventoryHistory: DataFrame = _
  var perDayInventoryHistory: DataFrame = _

  var oneDayBeforePLPRankingIsShownDate: String = ""
  var historicalDataFirstDate: String = ""
  var testDate: String = ""
  var MLPredictedRankWeight: Double = _
  var HeuristicsRankWeight: Double = _
  var weightageSchemeBase: Double = _
  var singletonClusteringAlgoName:String = ""
  var clusteringAlgoName: String = ""
  var weightageSchemeType: String = ""
  var numDaysOfHistoricalData: Int = _

  override def setArguments(): Unit = {
    weightageSchemeType = setArgument("weightageSchemeType", default = "exponential")
    // The gtEq(1) check rejects bases below 1.
    weightageSchemeBase = setArgument[Double]("weightageSchemeBase", default = 1.5, gtEq(1))
    val defaultTestDate = HdfsUtils.getObject[String](PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString
    // Each window in this job ends on this date, and the display date is the day after it; the
    // default is read as an object from HDFS.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", defaultTestDate)
    numDaysOfHistoricalData = setArgument[Int]("numDaysOfHistoricalData", default = 14, gtEq(0))
    historicalDataFirstDate = DateTimeUtil.getOldDateFromHere(numDaysOfHistoricalData, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    clusteringAlgoName = setArgument("clusteringAlgoName", default = "oneDigitPincodeClustering")
    singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName", default = "GLRGlobalPLP")
  }

  override def load(): Unit = {

    globalPLP = ParquetToDF.getDF(s"/data/ecomm/ajio/processed/$singletonClusteringAlgoName/perclusterProductRank")

    // Keeps only checkouts marked New that are dated no later than the test date, so no later
    // events leak into the ranking.
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
      .filter(col(Constants.STANDARD_COL_NAMES.USERID).isNotNull &&
        col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull &&
        col("date").isNotNull &&
        lower(col("event")) === "checkout" &&
        col("purchase") === "New" &&
        col("date") <= oneDayBeforePLPRankingIsShownDate
      )

    // cluster0 is removed here because that segment's ranking comes from globalPLP and is appended
    // at the end.
    userClusters = ParquetToDF.getDF(s"/data/ecomm/ajio/processed/segmentationFiles/$clusteringAlgoName/${Constants.UserClusterMapping}")
      .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.CLUSTERID)
      .filter(col(Constants.STANDARD_COL_NAMES.CLUSTERID) =!= lit("cluster0"))

    //(ProductId, BrickID)
    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .withColumnRenamed("itemid", "productid")
      .withColumnRenamed("similargrouplevel", "brickid")
      .dropDuplicates(Constants.STANDARD_COL_NAMES.PRODUCTID)
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID).distinct()

    // Holds only the test-date snapshot, used to decide which products are live now.
    inventoryHistory = ParquetToDF.getDF(Constants.INVENTORY_HISTORY_LEGOS_PATH)
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID)
      .where(col(Constants.STANDARD_COL_NAMES.DATE) === lit(oneDayBeforePLPRankingIsShownDate))

    // Holds every day up to the test date, used to count back each product's live days.
    perDayInventoryHistory = ParquetToDF.getDF(Constants.INVENTORY_HISTORY_LEGOS_PATH)
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID)
      .where(col(Constants.STANDARD_COL_NAMES.DATE) <= lit(oneDayBeforePLPRankingIsShownDate))

  }

  override def doTransformations(): Unit = {

    // live product IDs as per on date
    val liveProductIds =
      // The left join keeps live products that have no attributes, with a null brickid.
      inventoryHistory
        .where(col("article_live_flag")===lit("Y"))
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID)
        .distinct
        .join(productAttributes, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left")
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID)
        .distinct

    // Keep each live product's most recent numDaysOfHistoricalData live days
    val liveProductIdsPerDay =
      // Example: with numDaysOfHistoricalData 14 and a product live on 20 days, rows 1 to 14 are
      // kept, and row 1 is the latest live day.
      perDayInventoryHistory
        .where(col("article_live_flag")===lit("Y"))
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID, "date")
        .distinct
        .join(liveProductIds,Seq(Constants.STANDARD_COL_NAMES.PRODUCTID),"inner")
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID, "date")
        .distinct
        .withColumn("historicalLiveDayNum", row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.PRODUCTID).orderBy(desc("date"))))
        .where(col("historicalLiveDayNum")<=lit(numDaysOfHistoricalData))

    // The inner join on product and date keeps only checkouts on one of the product's counted live
    // days and attaches historicalLiveDayNum to them.
    interactionsDB = liveProductIdsPerDay
      .join(interactionsDB,Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, "date"),"inner")

    // Users with no cluster, and users in cluster0, drop out here.
    interactionsDB = interactionsDB
      .join(userClusters, Seq(Constants.STANDARD_COL_NAMES.USERID))

    // Weight falls as historicalLiveDayNum grows. With base 1.5, exponential gives day 1 about
    // 0.667 and day 2 about 0.444. With 14 days, linear gives day 1 a weight of 1 and day 14 a
    // weight of 1/14, and sigmoid gives about 0.971 and 0.047. An unknown scheme gives every day a
    // weight of 1.
    val calculateWeightageUDF = udf((day: Int, weightageSchemeType: String, weightageSchemeBase: Double, numDaysOfHistoricalData: Int) =>
      weightageSchemeType match {
        case "exponential" => math.pow(weightageSchemeBase, -1 * day)
        case "linear" => (numDaysOfHistoricalData - day + 1) * (1.toDouble / numDaysOfHistoricalData.toDouble)
        case "sigmoid" => val normalizedX = (numDaysOfHistoricalData - day + 1) * (1.toDouble / numDaysOfHistoricalData.toDouble) * 7; val shiftedX = normalizedX - 3.5; 1.toDouble / (1 + math.pow(math.E, -1 * shiftedX))
        case _ => 1
      })

    // Revenue is first summed per cluster, product and day, then weighted, then summed over the
    // days. Each day's total is therefore weighted exactly once.
    val datewiseBookedRevenue = interactionsDB
      .groupBy(CLUSTERID, PRODUCTID, BRICKID, "date", "historicalLiveDayNum")
      .agg(sum("booked_rev").alias("booked_rev"))
      .withColumn("weightage", calculateWeightageUDF(col("historicalLiveDayNum"), lit(weightageSchemeType), lit(weightageSchemeBase), lit(numDaysOfHistoricalData)))
      .withColumn("datewiseBookedRevenueComponent", col("weightage") * col("booked_rev"))
      .groupBy(CLUSTERID, PRODUCTID, BRICKID)
      .agg(sum("datewiseBookedRevenueComponent").alias("aggregatedBookedRevenue"))
      .select(CLUSTERID, PRODUCTID, "aggregatedBookedRevenue")

    val clusterDF =
      userClusters
        .select(CLUSTERID)
        .distinct

    // Every live product is paired with every cluster, so products with no sales still get a row
    // in each cluster.
    val liveProductClusterTotal =
      liveProductIds
        .crossJoin(broadcast(clusterDF))

    // Missing revenue becomes 0 before ranking. row_number gives unique ranks, but zero-revenue
    // ties are ordered arbitrarily here and re-ranked below.
    val res =
      liveProductClusterTotal
        .join(broadcast(datewiseBookedRevenue),Seq(PRODUCTID, CLUSTERID),"left")
        .na.fill(0,Seq("aggregatedBookedRevenue"))
        .withColumn("productrank", row_number()
          .over(Window.partitionBy(CLUSTERID).orderBy(desc("aggregatedBookedRevenue"))))
        .withColumnRenamed("aggregatedBookedRevenue","prediction")
        .select(PRODUCTID,BRICKID,"prediction","productrank",CLUSTERID)

    // These rows, including unsold products, are the ones whose rank is rebuilt from the global
    // order.
    var nonPositivePredictionClusterDF=
      res
        .where(col("prediction")<=0 && col(PRODUCTID).isNotNull && col(CLUSTERID) =!= lit("cluster0"))
        .withColumnRenamed("productrank","clusterrank")

    val cluster0RankingDF =
      globalPLP
      .select(PRODUCTID,"productrank")
      .withColumnRenamed("productrank","cluster0rank")

    // The left join leaves cluster0rank null for products absent from globalPLP. Spark's ascending
    // sort puts nulls first, so those products lead the recalculated order.
    nonPositivePredictionClusterDF=
      nonPositivePredictionClusterDF
      .join(cluster0RankingDF,Seq(PRODUCTID),"left")
      .where(col(PRODUCTID).isNotNull)

    nonPositivePredictionClusterDF=
      nonPositivePredictionClusterDF
      .withColumn("recalculatedClusterRank", row_number()
        .over(Window.partitionBy(CLUSTERID).orderBy("cluster0rank")))

    // Gives the last rank held by an earning product in each cluster, which is used as the offset
    // for the non-earning block.
    val maxPositivePredictionRankPerClusterDF =
      res
      .where(col("prediction")>0 && col(PRODUCTID).isNotNull && col(CLUSTERID)=!="cluster0")
      .groupBy(CLUSTERID)
      .agg(max("productrank").alias("maxPositivePredictionRank"))

    // Example: if a cluster has 30 earning products, the non-earning product with the best global
    // rank gets 31. If a cluster has no earning products, the maximum is null, so AdjustedRank is
    // null.
    nonPositivePredictionClusterDF=
      nonPositivePredictionClusterDF
      .join(maxPositivePredictionRankPerClusterDF,Seq(CLUSTERID),"left")
      .where(col(PRODUCTID).isNotNull)
      .withColumn("AdjustedRank",col("recalculatedClusterRank")+col("maxPositivePredictionRank"))
      .select(PRODUCTID,CLUSTERID,"AdjustedRank")

    // The fill turns missing or null AdjustedRank into 0, and 0 falls back to the revenue
    // productrank. This covers earning products and clusters with no earning products.
    val allClusterDF =
      res
      .join(nonPositivePredictionClusterDF,Seq(PRODUCTID,CLUSTERID),"left")
      .na.fill(0,Seq("AdjustedRank"))
      .withColumn("finalPredictedRank",when(col("AdjustedRank")=!=0,col("AdjustedRank")).otherwise(col("productrank")))
      .drop("productrank")
      .withColumnRenamed("finalPredictedRank","productrank")
      .select(PRODUCTID,BRICKID,"prediction","productrank",CLUSTERID)
      .where(col(PRODUCTID).isNotNull)
      .where(col("clusterid") =!= lit("cluster0"))

    // Appends the global ranking to the per-cluster rows.
    perclusterProductRank = UnionFunctions.union(allClusterDF,globalPLP)

  }

  override def save(): Unit = {

    DFToParquet.putDF(s"/data/ecomm/ajio/processed/$clusteringAlgoName/perclusterProductRank", perclusterProductRank)

    // The Analysis copy holds the same data under a second path.
    HdfsUtils.copy(
      s"/data/ecomm/ajio/processed/$clusteringAlgoName/perclusterProductRank",
      s"/data/ecomm/ajio/processed/$clusteringAlgoName/perclusterProductRankAnalysis")

    // Rankings are filed under the day they are shown, one day after the test date.
    val dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")

    HdfsUtils.copy(
      s"/data/ecomm/ajio/processed/$clusteringAlgoName/perclusterProductRank",
      s"/data/ecomm/ajio/processed/$clusteringAlgoName/PLPHistory/$dateWhenPLPRankingIsShown")

    // Only the single entry exactly ten days before the display date is removed. Older entries are
    // not touched here.
    val deleteDate = DateTimeUtil.getOldDateFromHere(10, dateWhenPLPRankingIsShown, "yyyy-MM-dd", "yyyy-MM-dd")

    HdfsUtils.delete(
      s"/data/ecomm/ajio/processed/$clusteringAlgoName/PLPHistory/$deleteDate")

  }

}
