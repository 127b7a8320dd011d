/*
 * For products that are live now but absent from an earlier live-test snapshot, this finds the
 * distinct week offsets at which inventory history shows them live before the ranking date. It
 * keeps at most nWeeks offsets per product and writes the result as parquet. setArguments sets the
 * date, nWeeks and output path, and load reads its inputs using that date. doTransformations
 * builds productsNWeeksLiveData, which save writes, so the shared fields need that call order.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.{LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, WEEKS}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame
object GetNewProductsNWeeksLiveData extends ArgumentsSetterUtils with BaseBlocksRevised {

  /**
   * Week offset is the day count between the two date strings divided by 7; rounding and sign
   * follow DateTimeUtil.
   */
  val numWeeksBetween = udf((dt1: String, dt2: String) => DateTimeUtil.getNumberOfDaysBetweenTwoDates(dt1, dt2) / 7)
  var inventoryHistory: DataFrame = _
  var liveProdsHisTest: DataFrame = _
  var productsNWeeksLiveData: DataFrame = _
  var currentInventory: DataFrame = _
  var oneDayBeforePLPRankingIsShownDate: String = _
  var outputBasePath: String = _

  var nWeeks: Int = _

  override def setArguments(): Unit = {
    // Defaults to the string form of the object stored under
    // LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    // Caps how many week rows are kept per product; defaults to 4.
    nWeeks = setArgument("nWeeksAlgo", 4)
    outputBasePath = s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/current/livetest"
  }

  override def load(): Unit = {
    inventoryHistory = ParquetToDF.getDF(Constants.INVENTORY_HISTORY_LEGOS_PATH)
      .filter(col(STANDARD_COL_NAMES.DATE) <= oneDayBeforePLPRankingIsShownDate && col("article_live_flag") === "Y")
      .selectExpr(s"${STANDARD_COL_NAMES.ITEM_ID} as ${STANDARD_COL_NAMES.PRODUCTID}", STANDARD_COL_NAMES.DATE)
      .distinct().na.drop
    // derived_option serves as the product id here, so it must match the item ids in the history
    // for the joins to pair rows.
    currentInventory = ORCToDF.getDF("/data/fnl-ecomm/apps/fnlmst/raw/R_A_FNL_ARTICLE_HIERARCHY")
      .filter(col("article_live_flag") === "Y")
      .selectExpr(s"derived_option as ${STANDARD_COL_NAMES.PRODUCTID}")
      .distinct()
    // Reads from base/livetest, while save writes under base/current/livetest.
    liveProdsHisTest = ParquetToDF.getDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/livetest/productsNWeeksLiveData")
  }

  override def doTransformations(): Unit = {
    // inventory history is considered only up to the day before oneDayBeforePLPRankingIsShownDate
    val dayBeforeoneDayBeforePLPRankingIsShownDate = DateTimeUtil.getOldDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    // The inner join keeps only snapshot products that are still live now.
    liveProdsHisTest = liveProdsHisTest.join(currentInventory, Seq(STANDARD_COL_NAMES.PRODUCTID))

    val loadedProducts = liveProdsHisTest.select(STANDARD_COL_NAMES.PRODUCTID).distinct()
    // left_anti keeps live products with no snapshot row; an empty snapshot makes every live
    // product new.
    val newProducts = currentInventory
      .join(loadedProducts, Seq(STANDARD_COL_NAMES.PRODUCTID), "left_anti")
    // Offsets are measured from the day after testDate.
    val dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1,
      oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")

    // This also drops history on testDate itself. Later, row_number ordered by WEEKS within each
    // product keeps the nWeeks lowest offsets, since each product and offset pair is distinct.
    val pastWeeksInventory = inventoryHistory
      .filter(col(STANDARD_COL_NAMES.DATE) <= dayBeforeoneDayBeforePLPRankingIsShownDate)
      .withColumn(WEEKS, numWeeksBetween(col(STANDARD_COL_NAMES.DATE), lit(dateWhenPLPRankingIsShown)))
      .select(STANDARD_COL_NAMES.PRODUCTID, WEEKS)
      .distinct()

    //find the number of weeks the incoming new products have been live
    val currentLiveInPast = newProducts
      .join(pastWeeksInventory, Seq(STANDARD_COL_NAMES.PRODUCTID))

    //picking the past nWeeks number of products.
    productsNWeeksLiveData = currentLiveInPast
      .withColumn("weekNum", row_number().over(Window.orderBy(WEEKS).partitionBy(STANDARD_COL_NAMES.PRODUCTID)))
      .filter(col("weekNum") <= nWeeks)
      .select(STANDARD_COL_NAMES.PRODUCTID, WEEKS)
  }

  override def save(): Unit = {
    // Output goes under current/livetest, separate from the snapshot read in load.
    DFToParquet.putDF(s"$outputBasePath/productsNWeeksLiveData",
      productsNWeeksLiveData
    )
  }
}
