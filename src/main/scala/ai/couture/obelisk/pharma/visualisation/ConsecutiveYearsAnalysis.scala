package ai.couture.obelisk.pharma.visualisation

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.DataFrame

object ConsecutiveYearsAnalysis extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * The analysis aims to compare month wise data for the products between two consecutive year
   * The products will be compared at each level of zone, state, city and branch and
   * products(sku) with highest total quantity sold will be picked
   */

  private val tempDir = Utils.setTempDir(this.getClass)

  private var currentYear: String = _
  private var previousYear: String = _
  private var numProducts: Integer = _

  private var sales: DataFrame = _
  private var storeDetails: DataFrame = _
  private var productDetails: DataFrame = _

  private var dashboard: DataFrame = _

  /**
   * Reads various arguments required, from the job config and sets it to respective variables
   */
  override def setArguments(): Unit = {
    numProducts = setArgument("num_products", 20)(implicitly, taskConfigs)
    currentYear = setArgument("current_year", "2023")(implicitly, taskConfigs)
    // E.g. "2023" gives "2022". A non-numeric year throws here.
    previousYear = (currentYear.toInt - 1).toString
  }

  /**
   * loads data required for the job
   */
  override def load(): Unit = {
    // sales of the two compared years only
    sales = ParquetToDF
      .getDF(setInputPath("sales")(taskConfigs))
      .filter((lower(col(STANDARD_COL_NAMES.TRAN_TYPE)) === "sales")
        && (col(STANDARD_COL_NAMES.TOTAL_QUANTITY) > 0)
        && (col(STANDARD_COL_NAMES.NET_AMOUNT) > 0)
        && (col(STANDARD_COL_NAMES.DET_COGS_AMOUNT) > 0)
        && (col(STANDARD_COL_NAMES.TRAN_DATE).startsWith(currentYear)
        || col(STANDARD_COL_NAMES.TRAN_DATE).startsWith(previousYear)))
      .select(STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.TRAN_DATE,
        STANDARD_COL_NAMES.TOTAL_QUANTITY)

    storeDetails = ParquetToDF
      .getDF(setInputPath("store_details")(taskConfigs))
      .select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.ZONE,
        STANDARD_COL_NAMES.STATE, STANDARD_COL_NAMES.CITY)

    productDetails = ParquetToDF
      .getDF(setInputPath("product_details")(taskConfigs))
      .select(STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.L0,
        STANDARD_COL_NAMES.L1, STANDARD_COL_NAMES.L2, STANDARD_COL_NAMES.L3,
        STANDARD_COL_NAMES.ITEM_NAME)
  }

  /**
   * Compares month wise quantity for products in the current/latest year with the previous year
   */
  override def doTransformations(): Unit = {

    // TRAN_DATE is split on "-" as year-month-day, e.g. "2023-04-17" gives month 4 and year
    // "2023". Pivot makes one column for each of the two years, renamed to curr and prev. A year
    // with no sales still gets its column, filled with zero. Zero fills product, branch
    // and month combinations sold in only one year.
    val monthlyComparisonBetweenYears = sales
      .withColumn("month", split(col(STANDARD_COL_NAMES.TRAN_DATE), "-")(1).cast(IntegerType))
      .withColumn("year", split(col(STANDARD_COL_NAMES.TRAN_DATE), "-")(0))
      .filter(col("year").isin(currentYear, previousYear))
      .groupBy(STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.BR_CODE, "month")
      // Pivot on 'year'
      .pivot("year", Seq(currentYear, previousYear))
      .agg(sum(STANDARD_COL_NAMES.TOTAL_QUANTITY).as(STANDARD_COL_NAMES.TOTAL_QUANTITY))
        .withColumnRenamed(currentYear, "curr")
          .withColumnRenamed(previousYear, "prev")
      .na.fill(0)
      .transform(DataFrameUtil.persistToHDFS(tempDir + "MonthlyComparisonBetweenYears"))

    // Inner joins drop sales whose branch or sap_id has no details row.
    dashboard = monthlyComparisonBetweenYears
      .join(storeDetails, Seq(STANDARD_COL_NAMES.BR_CODE))
      .join(productDetails, Seq(STANDARD_COL_NAMES.SAP_ID))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "DashboardData"))

    // Each level keeps its parent keys, so same-named cities in different states stay separate.
    val levels = Map("Zone" -> Array(STANDARD_COL_NAMES.ZONE),
      "State" -> Array(STANDARD_COL_NAMES.ZONE, STANDARD_COL_NAMES.STATE),
      "City" -> Array(STANDARD_COL_NAMES.ZONE, STANDARD_COL_NAMES.STATE, STANDARD_COL_NAMES.CITY),
      "Branch" -> Array(STANDARD_COL_NAMES.ZONE, STANDARD_COL_NAMES.STATE, STANDARD_COL_NAMES.CITY,
        STANDARD_COL_NAMES.BR_CODE))

    // The four levels run concurrently. Coarser levels lack the finer key columns, so the union
    // fills them with null; Zone rows have null State, City and branch.
    dashboard = levels.par.map { case (level, groupKeys) => {
        dashboard
          .transform(generateInsightsAtLevel(level, groupKeys))
          .transform(DataFrameUtil.persistToHDFS(tempDir + "level/" + level))
    }}
      .reduce(Utils.unionWithMissingColumns(null)(_, _))
      .select(col("level"),
        col(STANDARD_COL_NAMES.ZONE).as("Zone"), col(STANDARD_COL_NAMES.STATE).as("State"),
        col(STANDARD_COL_NAMES.CITY).as("City"),
        col(STANDARD_COL_NAMES.BR_CODE), col(STANDARD_COL_NAMES.SAP_ID), col("item_name"), col("month"),
        col("curr"), col("prev"))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "Dashboard"))

  }

  // For dashboard
  // identify products with high sales at different levels
  // level(zone/state/city/branch), top products at given level for each month: product, quantity
  private def generateInsightsAtLevel(level: String, groupKeys: Array[String])(df: DataFrame): DataFrame = {
    // Ranks by the smaller of the two years, so a product must sell well in both: curr 100 and
    // prev 10 scores 10 and ranks below curr 50 and prev 40, which scores 40. row_number gives
    // each row a distinct rank, so ties still yield at most numProducts rows per month and group.
    df.groupBy((Array("sap_id", "item_name", "month") ++ groupKeys).map(col): _*)
      .agg(sum("curr").as("curr"), sum("prev").as("prev"))
      .withColumn("rank", row_number().over(Window.partitionBy("month", groupKeys: _*).orderBy(least("curr", "prev").desc)))
      .filter(col("rank") <= numProducts).drop("rank")
      .withColumn("level", lit(level))
  }

  /**
   * saves the processed data to respective locations
   */
  override def save(): Unit = {

    DFToCSV.putDF(setOutputPath("analysis", "ConsecutiveYearsAnalysis")(taskConfigs),
      dashboard
        .coalesce(1))

    // Stays after the write so persisted intermediates exist while the dashboard is computed.
    HdfsUtils.delete(tempDir)
  }
}
