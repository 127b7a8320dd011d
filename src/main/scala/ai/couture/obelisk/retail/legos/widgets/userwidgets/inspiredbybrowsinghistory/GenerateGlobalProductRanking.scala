/*
 * Builds a global product ranking from recent new-purchase checkout revenue, limited to products
 * that are live on currdate. The steps must run in the order setArguments, load,
 * doTransformations, save, because each one reads the shared vars the previous one sets. load
 * reads interactions, product attributes, inventory history and brick details. doTransformations
 * weights each product's daily booked revenue by recency, writes an uncapped snapshot of all live
 * products, then caps each similar group and ranks products within each L1 code. save writes that
 * final rankingDF.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.inspiredbybrowsinghistory

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import ai.couture.obelisk.retail.legos.HyperParams
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

object GenerateGlobalProductRanking extends ArgumentsSetterUtils with BaseBlocks {

  override def setArguments(): Unit = {
    weightageSchemeType = setArgument("weightageSchemeType", "exponential")
    // A base of at least 1 makes the exponential weights fall or stay flat with age: base 1.5
    // gives day 2 a weight of 1/2.25, about 0.444.
    weightageSchemeBase = setArgument("weightageSchemeBase", 1.5, gtEq(1.0))
    currdate = setArgument("currdate", HdfsUtils.getObject(HyperParams.B2CInspiredFromBrowsingHistory.InspiredBrowsingHistoryINIT).toString)
    numDaysOfHistoricalData = setArgument("numDaysOfHistoricalData", 30, gtEq(0))
    // Derived from both numDaysOfHistoricalData and currdate, so those two must be set first.
    historicalDataFirstDate = DateTimeUtil.getOldDateFromHere(numDaysOfHistoricalData,currdate, "yyyy-MM-dd", "yyyy-MM-dd")
    topproductscutoff = setArgument("topproductscutoff", HyperParams.B2CInspiredFromBrowsingHistory.Topproductscutoff)
    categoryrestrictedpoducts = setArgument("categoryrestrictedpoducts", HyperParams.B2CInspiredFromBrowsingHistory.Categoryrestrictedpoducts)
    globalcategoryrestriction = setArgument("globalcategoryrestriction", HyperParams.B2CInspiredFromBrowsingHistory.Globalcategoryrestriction)
  }

  var interactionsDB: DataFrame = _
  var productAttributes: DataFrame = _
  var inventoryHistory: DataFrame = _
  var perDayInventoryHistory: DataFrame = _
  var rankingDF: DataFrame = _
  var brickdetailslegos : DataFrame = _

  var oneDayBeforePLPRankingIsShownDate: String= ""
  var historicalDataFirstDate: String= ""
  var testDate: String= ""

  var MLPredictedRankWeight: Double = _
  var HeuristicsRankWeight: Double = _


  var weightageSchemeBase: Double = _
  var singletonClusteringAlgoName: String = ""
  var weightageSchemeType: String = ""
  var currdate: String = ""
  var numDaysOfHistoricalData: Int = _
  var topproductscutoff: Int = _
  var categoryrestrictedpoducts: Int = _
  var globalcategoryrestriction: Int = _


  def load(): Unit = {
    // Keeps only non-null "New" checkout interactions dated inside the inclusive window from
    // historicalDataFirstDate to currdate.
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
      .filter(
        (col(USERID).isNotNull)
          && (col(PRODUCTID).isNotNull)
          && (col("date").isNotNull)
          && (lower(col("event")) === "checkout")
          && (col("purchase") === "New")
          && (col("date") <= currdate)
          && (col("date") >= historicalDataFirstDate)
      )
    // distinct followed by dropDuplicates(PRODUCTID) leaves one similar group per product; if a
    // product has several, which one survives is not defined.
    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .withColumnRenamed(ITEM_ID, PRODUCTID)
      .select(PRODUCTID, SIMILAR_GROUP_LEVEL)
      .distinct()
      .dropDuplicates(PRODUCTID)

    // Rows for currdate alone define which products count as live.
    inventoryHistory = ParquetToDF.getDF(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .withColumnRenamed(ITEM_ID, PRODUCTID)
      .where(col(DATE) === lit(currdate))

    // Every inventory day up to currdate, used later to number each product's live days.
    perDayInventoryHistory = ParquetToDF.getDF(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .withColumnRenamed(ITEM_ID, PRODUCTID)
      .where(col(DATE) <= lit(currdate))

    brickdetailslegos = ParquetToDF.getDF(Constants.BRICK_DETAILS_LEGOS_PATH).select(L1CODE, SIMILAR_GROUP_LEVEL).distinct()

  }
  def doTransformations(): Unit = {

    //dropping interactions whose product has no similar group level
    interactionsDB = interactionsDB.join(productAttributes, Seq(PRODUCTID))
          .na
          .drop(Seq(SIMILAR_GROUP_LEVEL))

    val liveProductIds = inventoryHistory.select(PRODUCTID).distinct()

    //taking only live products
    val liveProductIdsPerDay = perDayInventoryHistory.select(PRODUCTID,"date").distinct().join(liveProductIds, Seq(PRODUCTID) , "inner").select(PRODUCTID,"date").distinct()
    // Numbers each product's live days from the newest (1) backwards and keeps the first
    // numDaysOfHistoricalData. Live on the 10th, 9th and 7th gives 1, 2 and 3, so the count is
    // live days, not calendar days.
    val liveProductIdsPerDayseq=liveProductIdsPerDay.withColumn(
      "historicalLiveDayNum",
      row_number()
        .over(
          Window
            .partitionBy(PRODUCTID)
            .orderBy(desc("date"))
        )
    )
      .where(col("historicalLiveDayNum")<=lit(numDaysOfHistoricalData))
    // The inner join drops interactions made on days the product was not live or that fall beyond
    // the kept live days.
    interactionsDB = liveProductIdsPerDayseq.join(interactionsDB, Seq(PRODUCTID,"date") , "inner")

    //computing ranking
    //weight of a live day's revenue by its recency, following the chosen scheme
    val calculateWeightageUDF = udf((day: Int, scheme: String, base: Double, totalDays: Int) => {
      // With totalDays 30, "linear" gives day 1 a weight of 1.0 and day 30 a weight of 1/30.
      // "sigmoid" gives about 0.97 to day 1 and about 0.037 to day 30. Any other scheme name
      // weights every day 1.0.
      scheme match {
        case "exponential" => Math.pow(base, -1 * day)
        case "linear" => (totalDays - day + 1) * (1.0 / totalDays)
        case "sigmoid" => 1.0 / (1.0 + Math.pow(Math.E, -1.0 * (((totalDays - day + 1) * (1.0 / totalDays) * 7)-3.5)))
        case _ => 1.0
      }
    })

    // Sums booked_rev per product and day, scales it by that day's weight, then sums across days.
    val datewiseBookedRevenue = interactionsDB
      .groupBy(PRODUCTID, SIMILAR_GROUP_LEVEL, "date","historicalLiveDayNum")
      .agg(sum("booked_rev").alias("booked_rev"))
      .withColumn("weightage", calculateWeightageUDF(col("historicalLiveDayNum"), lit(weightageSchemeType), lit(weightageSchemeBase),lit(numDaysOfHistoricalData)))
      .withColumn("datewiseBookedRevenueComponent", col("weightage") * col("booked_rev"))
      .groupBy(PRODUCTID, SIMILAR_GROUP_LEVEL)
      .agg(sum("datewiseBookedRevenueComponent").alias("aggregatedBookedRevenue"))

    // The left join plus the fill keeps live products that have no revenue, at 0. The inner join
    // with brick details drops products whose similar group has no L1 code.
    rankingDF = liveProductIds
      .join(productAttributes, Seq(PRODUCTID))
      .join(datewiseBookedRevenue, Seq(PRODUCTID, SIMILAR_GROUP_LEVEL), "left")
      .join(brickdetailslegos, Seq(SIMILAR_GROUP_LEVEL))
      .na.fill(0, Seq("aggregatedBookedRevenue"))
    // Writes a snapshot before the per-group cap, under the output path with "allliveprod"
    // appended.
    DFToParquet.putDF(path = setOutputPath(key = "globalproductranking", default = "globalproductranking",args = taskConfigs) + "allliveprod", rankingDF)

    val usercategorywindow = Window
      .partitionBy(SIMILAR_GROUP_LEVEL)
      .orderBy(col("aggregatedBookedRevenue").desc)
    // Keeps the top globalcategoryrestriction products by revenue per similar group; row_number
    // breaks ties arbitrarily.
    rankingDF=rankingDF
      .withColumn("categoryrestrictedpoductsrank", row_number().over(usercategorywindow))
      .filter(col("categoryrestrictedpoductsrank") <= globalcategoryrestriction)
      .drop("categoryrestrictedpoductsrank")

    // heuristicRank 1 is the highest-revenue product within its L1 code.
    rankingDF = rankingDF
      .withColumn(
        "heuristicRank",
        row_number()
          .over(
            Window
              .partitionBy(L1CODE)
              .orderBy(col("aggregatedBookedRevenue").desc)
          )
      )
      .select(
        PRODUCTID,
        L1CODE,
        SIMILAR_GROUP_LEVEL,
        "aggregatedBookedRevenue",
        "heuristicRank"
      )

  }

  def save(): Unit = {
    // Writes the capped, ranked rankingDF, so doTransformations must have run first.
    DFToParquet.putDF(setOutputPath(key = "globalproductranking", default = "globalproductranking", args = taskConfigs), rankingDF)
  }
}
