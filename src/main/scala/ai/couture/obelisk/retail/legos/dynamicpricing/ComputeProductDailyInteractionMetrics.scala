/*
 * Builds one row of daily metrics per product and date from checkout interactions, processed GA
 * data and product attributes, then writes them as parquet partitioned by date. The load,
 * doTransformations and save steps share state only through the object's DataFrame vars, so they
 * must run in that order, as execute does. Daily distinct buyers and GA counts are merged with
 * brick id, one promotional discount per product and day, and product age in weeks.
 */
package ai.couture.obelisk.retail.legos.dynamicpricing

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, UDFs}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
/**
  * Compute Product Daily metrics for interactions
  *
  * Input Dataframes
  *
  * ProductInteractions (checkout events only)
  *
  * GAMetrics
  *
  * ProductAttributes
  *
  *
  * Other parameters
  *
  * oldDate, currDate - start date and end date for the current run, only data between these dates inclusive of start date will be processed
  *
  * Output Dataframe
  *
  * ProductDailyMetrics - daily purchases, GA metrics, discount and product age per product, partitioned by date
  *
  */

object ComputeProductDailyInteractionMetrics extends ArgumentsSetterUtils with BaseBlocks {
  var interactionsDB:DataFrame = _
  var gaMetrics:DataFrame = _
  var prodAttributes:DataFrame = _
  var purchasesPerDay:DataFrame = _
  var productDailyMetrics:DataFrame = _
  var discountperday:DataFrame = _

  val oldDate = ""

  def execute(args: Array[String]) = {
    load
    doTransformations
    save
  }

  override def load(): Unit = {
    // Keeps only checkout events that have a timestamp, and collapses repeats of the same product,
    // sku code, order and date into one row.
    interactionsDB = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH)
      .filter(col(STANDARD_COL_NAMES.DATE) >= oldDate && col(STANDARD_COL_NAMES.DATE) < currDate)
      .filter(col(STANDARD_COL_NAMES.TIMESTAMP).isNotNull && col(STANDARD_COL_NAMES.EVENT) === "Checkout")
      .dropDuplicates(STANDARD_COL_NAMES.PRODUCTID,"productskucode", STANDARD_COL_NAMES.ORDERID, STANDARD_COL_NAMES.DATE)
      .select(
        col(STANDARD_COL_NAMES.PRODUCTID),
        col(STANDARD_COL_NAMES.EVENT).as(STANDARD_COL_NAMES.INTERACTIONTYPE),
        col(STANDARD_COL_NAMES.TIMESTAMP),
        col("quantity"),
        col("promotionaldiscount"),
        col("userid")
      )
    gaMetrics = ParquetToDF.getDF(PROCESSED_GA_DATA)
    prodAttributes = ParquetToDF.getDF(PRODUCTS_PATH)
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID)
      .dropDuplicates
  }

  override def doTransformations(): Unit = {

    // Built from GA data before the date filter below, so the launch date covers the product's
    // whole history. Example: a launch 10 days before currDate gives round(10/7)=1, plus 1, so age
    // 2.
    val productAge = gaMetrics
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.DATE)
      .groupBy(STANDARD_COL_NAMES.PRODUCTID)
      .agg(min(col(STANDARD_COL_NAMES.DATE)).as("launchdate"), max(col(STANDARD_COL_NAMES.DATE)).as("lastinteractiondate"))
      .withColumn("ageinweeks", round(datediff(lit(currDate), col("launchdate")) / 7) + lit(1))

    gaMetrics = gaMetrics
      .filter(col(STANDARD_COL_NAMES.DATE) >= oldDate && col(STANDARD_COL_NAMES.DATE) < currDate)
      .drop("CheckoutsPerDay")
    // Replaces any stored date with one taken from the event timestamp.
    interactionsDB = interactionsDB
      .withColumn(STANDARD_COL_NAMES.DATE,UDFs.TimestampToDate()(col(STANDARD_COL_NAMES.TIMESTAMP)))

    // Counts distinct users, so one user buying the same product twice in a day counts once.
    purchasesPerDay = interactionsDB
      .groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.DATE)
      .agg(countDistinct(col("userid")).as("TotalPurchasesPerDay"))

    // An outer join keeps product-days that appear in only one of the two sources.
    productDailyMetrics = purchasesPerDay.join(gaMetrics, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.DATE), "outer")

    productDailyMetrics = productDailyMetrics
      .join(prodAttributes, Seq(STANDARD_COL_NAMES.PRODUCTID), "inner")

    // Keeps one discount row per product and day; which row survives when discounts differ is not
    // fixed.
    discountperday = interactionsDB
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.DATE, "promotionaldiscount")
      .dropDuplicates(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.DATE)

    productDailyMetrics = productDailyMetrics
      .join(discountperday, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.DATE), "left")

    productDailyMetrics = productDailyMetrics
      .join(productAge, Seq(STANDARD_COL_NAMES.PRODUCTID), "left").na.fill(1L, Seq("ageinweeks"))

    // Fills the gaps left by the outer join with zero counts.
    productDailyMetrics = productDailyMetrics
      .na.fill(0.0, Seq("TotalAddToCartPerDay",
      "PDPCountPerDay", "TotalPurchasesPerDay", "PLPViewsPerDay"))

  }

  override def save(): Unit = {
    DFToParquet.putDF(BIASED_PRODUCT_INTERACTION_METRICS_PATH, productDailyMetrics, partitionColumn = STANDARD_COL_NAMES.DATE)
  }

}
