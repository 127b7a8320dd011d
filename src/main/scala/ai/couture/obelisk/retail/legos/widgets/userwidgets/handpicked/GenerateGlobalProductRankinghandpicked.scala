/*
 * Ranks every product live on currdate by the recent checkout revenue it earned from premium
 * users, giving each day a weight by how recent it is. setArguments fixes the date window, load
 * reads interactions, inventory history, product attributes, recent products and premium users
 * into shared vars, doTransformations turns them into rankingDF, and save writes it. The steps
 * must run in that order, because each reads fields the one before it set. Live products with no
 * qualifying revenue still appear, with zero revenue and the last ranks.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked

import ai.couture.obelisk.retail.legos.HyperParams.B2CHandPicked._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, _}

object GenerateGlobalProductRankinghandpicked extends ArgumentsSetterUtils with BaseBlocks {

  var interactionsDB: DataFrame = _
  var productAttributes: DataFrame = _
  var inventoryHistory: DataFrame = _
  var perDayInventoryHistory: DataFrame = _
  var recentbrowsedproducts: DataFrame = _
  var premiumusers: DataFrame = _
  var rankingDF: DataFrame = _
  var oneDayBeforePLPRankingIsShownDate: String = ""
  var historicalDataFirstDate: String = ""
  var testDate: String = ""
  var MLPredictedRankWeight: Double = _
  var HeuristicsRankWeight: Double = _
  var weightageSchemeBase: Double = _
  var singletonClusteringAlgoName: String = ""
  var weightageSchemeType: String = ""
  var currdate: String = ""
  var numDaysOfHistoricalData: Int = _

  override def setArguments(): Unit = {

    weightageSchemeType = setArgument("weightageSchemeType", "exponential")
    weightageSchemeBase = setArgument("weightageSchemeBase", 1.5, gtEq(1))
    currdate = setArgument("currdate", HdfsUtils.getObject[String](HandPickedINIT).toString)
    // If the stored HandPickedINIT value prints as "None", currDate is used instead.
    if (currdate == "None") currdate = currDate
    numDaysOfHistoricalData = setArgument("numDaysOfHistoricalData", 30, gtEq(0))

    // Lower bound of the interaction window: numDaysOfHistoricalData days back from currdate, both
    // in yyyy-MM-dd.
    historicalDataFirstDate = DateTimeUtil.getOldDateFromHere(numDaysOfHistoricalData, currdate, "yyyy-MM-dd", "yyyy-MM-dd")

  }

  override def load(): Unit = {

    // Keeps only "New" checkouts with a user, product and date inside the window; the string date
    // comparisons work because yyyy-MM-dd sorts lexically.
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
      .filter(col(USERID).isNotNull &&
        col(PRODUCTID).isNotNull &&
        col("date").isNotNull &&
        lower(col("event")) === "checkout" &&
        col("purchase") === "New" &&
        col("date") <= currdate &&
        col("date") >= historicalDataFirstDate)

    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .withColumnRenamed(ITEM_ID, PRODUCTID)
      .withColumnRenamed(SIMILAR_ITEM_ID, BRICKID)
      .dropDuplicates(PRODUCTID)

    // Only rows dated currdate, so this defines which products count as live now.
    inventoryHistory = ParquetToDF.getDF(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .withColumnRenamed(ITEM_ID, PRODUCTID)
      .where(col(DATE) === lit(currdate))

    // Every inventory day up to currdate, used to find each live product's past live days.
    perDayInventoryHistory = ParquetToDF.getDF(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .withColumnRenamed(ITEM_ID, PRODUCTID)
      .where(col(DATE) <= lit(currdate))

    recentbrowsedproducts = ParquetToDF.getDF(setInputPath("userrecentproducts"))
      .select(PRODUCTID)
      .distinct()
    // getting premium users from static premium user file
    premiumusers = ParquetToDF.getDF(s"/data/ecomm/acmeretail/processed/segmentationFiles/PremiumClustering/${Constants.UserClusterMapping}")
      .filter(col("clusterid") === "cluster1" && col("Algorithm") === "PremiumClustering")
      .select(USERID)
      .distinct()
  }

  override def doTransformations(): Unit = {


    val liveProductIds = inventoryHistory.select(PRODUCTID).distinct()

    // For each currently live product, numbers its live days newest first and keeps the latest
    // numDaysOfHistoricalData. A product live on three days gets 1, 2 and 3, so the weights below
    // use live-day order, not calendar distance.
    val liveProductIdsPerDay = perDayInventoryHistory.select(PRODUCTID, "date").distinct()
      .join(liveProductIds, Seq(PRODUCTID), "inner").select(PRODUCTID, "date").distinct()
      .withColumn("historicalLiveDayNum", row_number().over(Window.partitionBy(PRODUCTID)
        .orderBy(desc("date"))))
      .where(col("historicalLiveDayNum") <= lit(numDaysOfHistoricalData))
    // The inner join drops sales on days the product was not live, and the premiumusers join keeps
    // only premium buyers.
    interactionsDB = liveProductIdsPerDay.join(interactionsDB, Seq(PRODUCTID, "date"), "inner")
      .join(premiumusers, Seq(USERID))

    // weight of a day by its recency, according to the chosen scheme
    val calculateWeightage = udf((x: Int, weightageSchemeType: String, weightageSchemeBase: Double, numDaysOfHistoricalData: Int) => {

      // Take x as historicalLiveDayNum. With base 1.5, exponential gives 0.667 for day 1 and 0.444
      // for day 2. With 30 days, linear runs from 1 at day 1 down to 1/30 at day 30. Sigmoid maps
      // that same fraction f to 1/(1+e^-(7f-3.5)), about 0.97 at day 1. Any other scheme weights
      // every day 1.
      weightageSchemeType match {
        case "exponential" => scala.math.pow(weightageSchemeBase, -1 * x)
        case "linear" => (numDaysOfHistoricalData - x + 1) * (1.toDouble / numDaysOfHistoricalData.toDouble)
        case "sigmoid" => 1 / (1 + scala.math.pow(scala.math.E, -1 * (((numDaysOfHistoricalData - x + 1) * (1.toDouble / numDaysOfHistoricalData.toDouble) * 7) - 3.5)))
        case _ => 1.toDouble
      }

    })

    // calculating weightage on basis of bookedRevenue of that day
    val datewiseBookedRevenue = interactionsDB
      .groupBy(PRODUCTID, "date", "historicalLiveDayNum")
      .agg(sum("booked_rev").alias("booked_rev"))
      .withColumn("weightage", calculateWeightage(col("historicalLiveDayNum"), lit(weightageSchemeType), lit(weightageSchemeBase), lit(numDaysOfHistoricalData)))
      .withColumn("datewiseBookedRevenueComponent", col("weightage") * col("booked_rev"))
      .groupBy(PRODUCTID)
      .agg(sum("datewiseBookedRevenueComponent").alias("aggregatedBookedRevenue"))

    // The left join keeps every live product, and na.fill sets revenue to 0 for products that had
    // no qualifying sales.
    rankingDF = liveProductIds
      .join(datewiseBookedRevenue, Seq(PRODUCTID), "left")
      .na.fill(0, Seq("aggregatedBookedRevenue"))

    // calculating heuristics rank on basis of revenue
    rankingDF = rankingDF
      .withColumn("heuristicRank", row_number().over(Window.orderBy(col("aggregatedBookedRevenue").desc)))
      .select(PRODUCTID, "aggregatedBookedRevenue", "heuristicRank")

  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("globalproductranking", "globalproductranking"), rankingDF)
  }

}
