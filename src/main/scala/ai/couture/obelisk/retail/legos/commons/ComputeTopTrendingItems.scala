package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{BRANDNAME, BRICKID, BRICKNAME, DATE, ITEM_ID, L1NAME, L2NAME, PRICE, PRICEBUCKET, PRODUCTID, SIMILAR_GROUP_LEVEL}
import ai.couture.obelisk.commons.Constants.{BIASED_PRODUCT_INTERACTION_METRICS_PATH, BRICK_DETAILS_LEGOS_PATH, PRODUCTS_IMAGE_URLS_PATH}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{avg, broadcast, col, concat_ws, desc, max, min, row_number, sum}
import org.apache.spark.sql.types.DoubleType

/**

  Parameters
  ----------
  snapshotDate: str
      Last date to be considered in YYYY-MM-DD format
  salesDuration: int
      Number of days before each trend date (excluding that date) over which agg sales are computed.
  numTopItems: int
      Number of top trending items to filter
  trendingPeriod: int
      Compute top trending items for this many DAYS ending with snapshotDate (defaults to 7)
Compute top trending items based on ProductTrendiness score

*/
object ComputeTopTrendingItems extends ArgumentsSetterUtils with BaseBlocks {

  var productSalesTrendiness, productDailyMetrics, brickDetails, productAttributes, prodImgURLs, topTrendingItems: DataFrame = _
  var snapshotDate, trendStartDate: String = _
  var salesDuration, NUM_TOP_ITEMS, trendingPeriod: Int = _

  override def setArguments(): Unit = {

    val currentDate = DateTimeUtil.getCurrentDate()
    snapshotDate = setArgument("snapshot_date", currentDate)
    salesDuration = setArgument("sales_metric_duration", 7)
    /** Number of top trending items to filter */
    NUM_TOP_ITEMS = setArgument("num_top_items", 100)
    trendingPeriod = setArgument("trending_period", 7)
  }

  override def load(): Unit = {

    // The offset is trendingPeriod-1 because the date filter is inclusive at both ends, giving
    // exactly trendingPeriod days.
    trendStartDate = DateTimeUtil.getOldDateFromHere(trendingPeriod-1, snapshotDate, "yyyy-MM-dd")
    /** Read product_sales_trendiness data */
    productSalesTrendiness = ParquetToDF.getDF(setInputPath("product_sales_trendiness"))
      .filter(col(DATE).between(trendStartDate, snapshotDate)).persist()

    /** Read product_daily_metrics data */
    val METRICS_END_DATE = DateTimeUtil.getOldDateFromHere(1, snapshotDate, "yyyy-MM-dd")
    // The metrics window starts salesDuration days before trendStartDate so the earliest trend
    // date still gets a full sales window. With trendingPeriod 7 and salesDuration 7, it spans
    // snapshot-13 to snapshot-1.
    val METRICS_START_DATE = DateTimeUtil.getOldDateFromHere(salesDuration, trendStartDate, "yyyy-MM-dd")
    productDailyMetrics = ParquetToDF.getDF(BIASED_PRODUCT_INTERACTION_METRICS_PATH)
      .filter(col(DATE).between(METRICS_START_DATE, METRICS_END_DATE))

    /** Read brick details data */
    brickDetails = ParquetToDF.getDF(BRICK_DETAILS_LEGOS_PATH)
      .select(L1NAME, L2NAME, SIMILAR_GROUP_LEVEL, BRICKNAME)
      .withColumnRenamed(SIMILAR_GROUP_LEVEL, BRICKID)

    /** Read products attributes data */
    productAttributes = ParquetToDF.getDF(setInputPath("item_attributes_path"))
      .withColumnRenamed(SIMILAR_GROUP_LEVEL, BRICKID)
      .withColumnRenamed(ITEM_ID, PRODUCTID)

    /** Read prod img urls */
    prodImgURLs = ParquetToDF.getDF(PRODUCTS_IMAGE_URLS_PATH).toDF(PRODUCTID, "imgcode").persist()
  }

  override def doTransformations(): Unit = {

    // snapshotDate is appended explicitly as the last trend date, and trendDates indexes line up
    // with both metrics date lists below.
    val trendDates: Array[String] = DateTimeUtil.getDatesBetweenTwoDates(trendStartDate, snapshotDate) ++ Array(snapshotDate)

    // Each trend date d uses sales from d-salesDuration to d-1, so d's own sales are excluded.
    val metricsEndDatesList = trendDates map (DateTimeUtil.getOldDateFromHere(1, _: String, "yyyy-MM-dd"))
    val metricsStartDatesList = (trendDates map (DateTimeUtil.getOldDateFromHere(salesDuration, _: String, "yyyy-MM-dd")))

    for (i <- trendDates.indices) {

      // This shadows the snapshotDate field inside the loop.
      val snapshotDate = trendDates(i)
      /** Filter data for the particular snapshotDate */
      val pst = productSalesTrendiness.filter(col(DATE) === snapshotDate)
      val pdm = productDailyMetrics.filter(col(DATE).between(metricsStartDatesList(i), metricsEndDatesList(i)))
      val aggSales = pdm.groupBy(BRICKID, PRODUCTID, "ageinweeks").agg(sum("TotalPurchasesPerDay").as("aggsales"))
        .filter(col("aggsales") > 0)

      /** Combine sales trendiness with the agg sales and compute average sales of an item in the brick.
        Then keep items only above average sales in the brick. */
      var salesTrendiness = pst.join(aggSales, Seq(BRICKID, PRODUCTID))
      // The brick average covers only products with positive aggsales that matched a trendiness
      // row on this date.
      salesTrendiness = salesTrendiness.withColumn("avgsales", avg("aggsales")
        .over(Window.partitionBy(BRICKID)))
        .filter(col("aggsales") >= col("avgsales"))
        .filter(col("productTrendiness") > 0)

      // The field is null on the first iteration. Union is positional, which holds because every
      // iteration yields the same columns.
      if (topTrendingItems == null)
        topTrendingItems = salesTrendiness
      else
        topTrendingItems = topTrendingItems.union(salesTrendiness)

    }

    // Bucket B2 with prices 499 and 999 gives "B2_499.0-999.0", since the Double cast adds ".0".
    val priceRange = productAttributes
      .withColumn(PRICE, col(PRICE).cast(DoubleType))
      .groupBy(BRICKID, PRICEBUCKET)
      .agg(concat_ws("-", min(PRICE), max(PRICE)).as("pricerange"))
      .withColumn("pricerange", concat_ws("_", col(PRICEBUCKET), col("pricerange")))

    // This inner join drops items without attributes or price bucket. The image join keeps them
    // with null imgcode.
    val addFeatures = productAttributes
      .join(priceRange, Seq(BRICKID, PRICEBUCKET))
      .select(PRODUCTID, "title", BRANDNAME, "colorfamily", "styletype", "pricerange")

    /** Add attributes */
    topTrendingItems = topTrendingItems.join(addFeatures, Seq(PRODUCTID), "inner")
    /** Add image URL */
    topTrendingItems = topTrendingItems.join(prodImgURLs, Seq(PRODUCTID), "left")
    /** Add brick related details */
    topTrendingItems = topTrendingItems.join(broadcast(brickDetails), Seq(BRICKID))

    // The limit applies per date and per brick, not overall. row_number breaks trendiness ties
    // arbitrarily.
    val rankWindow = Window.partitionBy(DATE, BRICKID).orderBy(desc("productTrendiness"))
    topTrendingItems = topTrendingItems.withColumn("rank", row_number().over(rankWindow))
      .filter(col("rank") <= NUM_TOP_ITEMS)
      .select(DATE, L1NAME, L2NAME, BRICKID, BRICKNAME, PRODUCTID, "ageinweeks", "aggsales", "productTrendiness",
        "rank", "imgcode", "title", BRANDNAME, "colorfamily", "styletype", "pricerange")

  }

  override def save(): Unit = {
    // coalesce(1) writes a single CSV file.
    DFToCSV.putDF(setOutputPath("top_trending_items", "TopTrendingProducts"), topTrendingItems.coalesce(1))
    DFToParquet.putDF(setOutputPath("top_trending_items_original", "TopTrendingProductsOriginal"), topTrendingItems)
  }
}
