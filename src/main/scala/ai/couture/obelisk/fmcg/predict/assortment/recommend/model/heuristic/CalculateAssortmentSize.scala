/*
 * Estimates how many distinct products each operational store should carry in a target month.
 * Operational stores and date-filtered sales are loaded first. Each store's distinct-product count
 * from twelve months before the target is then multiplied by a year-over-year growth rate,
 * averaged over the configured store grouping, and by an inventory increment factor. Intermediate
 * frames are persisted under a temp directory that save deletes after writing the result. The
 * shared mutable fields require setArguments, load, doTransformations and save to run in that
 * order.
 */
package ai.couture.obelisk.fmcg.predict.assortment.recommend.model.heuristic

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil, DateTimeUtil}
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES.MONTH
import ai.couture.obelisk.fmcg.Constants.{STANDARD_COL_NAMES => ColNames, STANDARD_PATHS => Paths}
import ai.couture.obelisk.fmcg.utils.Commons
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{asc_nulls_last, avg, coalesce, col, countDistinct, lag, lit, lower, round}
import org.apache.spark.sql.DataFrame

object CalculateAssortmentSize extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir = Commons.setTempDir(getClass)

  private var salesM: DataFrame = _
  private var stores: DataFrame = _
  private var assortmentSize: DataFrame = _

  private val dateFormat = "yyyy-MM-dd"
  private val TOTAL_PRODUCTS = "total_products"
  private val PRODUCT_LEVEL = "product_level"
  private val TOTAL_PRODUCTS_OYA = s"${TOTAL_PRODUCTS}_oya"
  private val GROWTH_RATE = "growth_rate"
  private val MONTH_OYA = s"${MONTH}_oya"

  private var productLevel: String = _
  private var targetMonth: String = _
  private var oyaMonth: String = _
  private var startDate: String = _
  private var endDate: String = _
  private var inventoryIncrementFactor: Double = _
  private var growthRateLevel: Array[String] = _

  override def setArguments(): Unit = {

    productLevel = setArgument("product_level", ColNames.ARTICLE_ID)
    startDate = setArgument("start_date", "none").toLowerCase()
    endDate = setArgument("end_date", "none").toLowerCase()
    growthRateLevel = setArgument("growth_rate_level", Array(ColNames.REGION))
    targetMonth = setArgument("target_month", "")
    // The target month shifted back twelve months, in yyyy-MM-dd on both input and output; it is
    // compared by equality against MONTH values.
    oyaMonth = DateTimeUtil.getOldMonthDateFromHere(12, targetMonth, dateFormat, dateFormat)
    inventoryIncrementFactor = setArgument("inventory_increment_factor", 1.5)

    // Dates are compared as strings, which follows date order only for fixed-width formats; "none"
    // on either side skips the check.
    require((startDate == "none") || (endDate == "none") || (startDate <= endDate))
    // containsSlice demands a contiguous run in this order: Array(STORE_CLASS, STORE_ID) passes,
    // but Array(REGION, STORE_ID) fails.
    require(Array(ColNames.REGION, ColNames.STORE_CLASS, ColNames.STORE_ID).containsSlice(growthRateLevel))
    require(Array(ColNames.ARTICLE_ID, ColNames.BASE_ARTICLE_ID).contains(productLevel))

  }

  def load(): Unit = {

    stores = ParquetToDF.getDF(Paths.STORE_MASTER)
      .filter(lower(col(ColNames.STORE_STATUS)) === "operational")
      .select(ColNames.STORE_ID, ColNames.STORE_CLASS, ColNames.REGION)

    salesM = ParquetToDF.getDF(setInputPath("sales_master"))
      .transform(Commons.getColumns(productLevel))
      .transform(Utils.applyDateRangeFilter(startDate, endDate))

  }

  def doTransformations(): Unit = {

    val growthRate = calculateGrowthRate()
    val productsSoldOYA = calculateProductsSoldOYA()

    // The inner join on growthRateLevel drops stores whose group has no growth rate. Example: 200
    // products, growth 1.1 and factor 1.5 give 330.
    assortmentSize = productsSoldOYA
      .join(growthRate, growthRateLevel)
      .withColumn(TOTAL_PRODUCTS, col(TOTAL_PRODUCTS) * col(GROWTH_RATE) * lit(inventoryIncrementFactor))
      .withColumn(PRODUCT_LEVEL, lit(productLevel))
      .select(ColNames.STORE_ID, TOTAL_PRODUCTS, "product_level")
      .join(stores, Seq(ColNames.STORE_ID), "left")
      .select(ColNames.STORE_ID, ColNames.STORE_CLASS, ColNames.REGION, TOTAL_PRODUCTS, "product_level")

  }

  def save(): Unit = {

    DFToParquet.putDF(setOutputPath("assortment_size", "AssortmentSize"), assortmentSize)

    // Runs only after the result is written, because the persisted intermediates live under
    // tempDir.
    HdfsUtils.delete(tempDir)

  }

  private def calculateGrowthRate(): DataFrame = {

    // Rows are ordered by month within each store, so lag steps back over that store's recorded
    // months.
    val storeLagWindow = Window.partitionBy(ColNames.STORE_ID).orderBy(asc_nulls_last(ColNames.MONTH))

    // lag counts rows, not calendar months, so a store's first twelve recorded months have no
    // comparison and are filtered out. Each store's growth is the mean of its monthly ratios.
    val growthRateAllLevels = salesM
      .groupBy(ColNames.STORE_ID, ColNames.MONTH)
      .agg(countDistinct(productLevel).as(TOTAL_PRODUCTS))
      .withColumn(TOTAL_PRODUCTS_OYA, lag(col(TOTAL_PRODUCTS), 12, null).over(storeLagWindow))
      .withColumn(MONTH_OYA, lag(col(ColNames.MONTH), 12, null).over(storeLagWindow))
      .filter(col(MONTH_OYA).isNotNull)
      .withColumn(GROWTH_RATE, col(TOTAL_PRODUCTS) / col(TOTAL_PRODUCTS_OYA))
      .groupBy(ColNames.STORE_ID)
      .agg(avg(GROWTH_RATE).as(GROWTH_RATE))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "growthRateAllLevels"))

    // The inner join keeps only operational stores. Store-level rates are averaged again per
    // grouping and rounded to three decimals.
    growthRateAllLevels
      .join(stores, Seq(ColNames.STORE_ID))
      .groupBy(growthRateLevel.head, growthRateLevel.tail: _*)
      .agg(avg(GROWTH_RATE).as(GROWTH_RATE))
      .withColumn(GROWTH_RATE, round(col(GROWTH_RATE), 3))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "GrowthRate"))

  }

  /**
   * The right join keeps every operational store, including those with no sales that month. Window
   * averages skip null counts. A store is dropped only when its whole region had no sales in that
   * month.
   */
  private def calculateProductsSoldOYA(): DataFrame = {

    // Stores without sales in the OYA month fall back to the store-class average, then the region average
    salesM
      .filter(col(ColNames.MONTH) === oyaMonth)
      .groupBy(ColNames.STORE_ID)
      .agg(countDistinct(productLevel).as(TOTAL_PRODUCTS))
      .join(stores, Seq(ColNames.STORE_ID), "right")
      .withColumn(s"${TOTAL_PRODUCTS}_avg_store_class",
        avg(TOTAL_PRODUCTS).over(Window.partitionBy(ColNames.REGION, ColNames.STORE_CLASS)))
      .withColumn(s"${TOTAL_PRODUCTS}_avg_region",
        avg("total_products").over(Window.partitionBy(ColNames.REGION)))
      .withColumn(TOTAL_PRODUCTS, coalesce(
        col(TOTAL_PRODUCTS),
        col(s"${TOTAL_PRODUCTS}_avg_store_class"),
        col(s"${TOTAL_PRODUCTS}_avg_region")))
      .filter(col(TOTAL_PRODUCTS).isNotNull)
      .select(ColNames.STORE_ID, ColNames.STORE_CLASS, ColNames.REGION, TOTAL_PRODUCTS)
      .transform(DataFrameUtil.persistToHDFS(tempDir + "distinctProductsSoldOYA"))

  }

}
