package ai.couture.obelisk.pharma.predict

import ai.couture.obelisk.Utils.{calculateWeights, setTempDir}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.DataFrameUtil.persistToHDFS
import ai.couture.obelisk.commons.utils.DateTimeUtil.{getFutureDateFromHere, getNumberOfDaysBetweenTwoDates, getOldDateFromHere}
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.{Window, WindowSpec}
import org.apache.spark.sql.functions._

/**
 ** gives the estimated amount of days of inventory remaining at a location for a given product.
 */
object ForecastInventoryExhaustion extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir: String = setTempDir(getClass)

  private var startDate, endDate, depletionHorizonEndDate: String = _
  private var weightingScheme: String = _
  private var depletionHorizon, movingAvgWindow: Int = _
  private var weightingPower: Double = _

  private var inventoryMaster, salesMaster, rateOfSales: DataFrame = _

  private var inventoryExhaustionDF: DataFrame = _
  private val DAYS = "days"
  private val CUM_TOT_QTY = "cum_tot_qty"
  private val RATE_OF_SALES = "rate_of_sales"

  override def setArguments(): Unit = {
    startDate = setArgument("start_date_sales", "2023-01-01")
    currDate = setArgument("curr_date", "2023-09-30")
    depletionHorizon = setArgument("invent_depletion_horizon", 31)
    movingAvgWindow = setArgument("moving_avg_window", 3)
    weightingScheme = setArgument("weighting_scheme", "exponential")
    weightingPower = setArgument("weighting_power", math.E)

    // Sales history stops before currDate, which is where the depletion target window starts, so
    // the rate never sees sales it is compared against.
    endDate = setArgument("end_date_sales", getOldDateFromHere(1, currDate, "yyyy-MM-dd"))
    // The horizon end is counted from endDate, the same origin used when counting actual days to
    // deplete.
    depletionHorizonEndDate = setArgument("invent_depletion_horizon_end_date", getFutureDateFromHere(depletionHorizon, endDate, "yyyy-MM-dd"))

    require(Array("exponential", "power", "linear", "sigmoid", "none").contains(weightingScheme),
      "Parameter `weightingScheme` must be one of exponential, power, linear, sigmoid, none")
    // Zero turns the moving average off.
    require(movingAvgWindow >= 0)
    // yyyy-MM-dd strings sort in date order, so string comparison is enough here.
    require(startDate.nonEmpty && currDate.nonEmpty && startDate < currDate)
    require(depletionHorizon > 0)
  }


  def load(): Unit = {
    /** load processed inventory master
     ** filter: stocks greater than zero
     */
    inventoryMaster = ParquetToDF.getDF(setInputPath("processed_inventory_master"))
      .filter(col(TOTAL_STOCK_QUANTITY).>(0.0))
      .select(DATE, BR_CODE, SAP_ID, TOTAL_STOCK_QUANTITY, TOTAL_STOCK_VALUE)
    // Left unfiltered because it is read twice, for the history window and for the target window.
    salesMaster = ParquetToDF.getDF(setInputPath("processed_sales_master"))
  }

  def doTransformations(): Unit = {
    /** only consider those products that are
     ** available at the store on current date <currDate> and
     ** have non-zero inventory
     */
    val inStockProducts = inventoryMaster
      .filter(col(DATE) === currDate)
      .select(BR_CODE, SAP_ID, TOTAL_STOCK_QUANTITY)
      .dropDuplicates(BR_CODE, SAP_ID)

    /** filter sales between <startDate> and <endDate>
     ** calculate total quantity sold per day
     */
    val filteredSales = salesMaster
      .filter(col(TRAN_DATE).between(startDate, endDate)
        && col(TRAN_TYPE).===("Sales"))
      .groupBy(TRAN_DATE, BR_CODE, SAP_ID)
      .agg(sum(TOTAL_QUANTITY).as(TOTAL_QUANTITY))
      .join(inStockProducts.select(BR_CODE, SAP_ID),
        Seq(BR_CODE, SAP_ID))
      .withColumnRenamed(TRAN_DATE, DATE)
      .transform(df => persistToHDFS(tempDir + "filteredSales", df))

    /** fill dates where no sales were made in the data with 0 quantity */
    val storeProductWindow = Window.partitionBy(BR_CODE, SAP_ID)
    // Inventory rows (stock > 0) supply the calendar, and the full outer join adds sale days that
    // lack an inventory row. Days in stock with no sales get quantity 0. Pairs never sold in the
    // period are dropped, so they have no rate of sales and, because of the inner join, no output
    // row.
    val combinedSales = inventoryMaster
      .filter(col(DATE).between(startDate, endDate))
      .select(DATE, BR_CODE, SAP_ID)
      .join(broadcast(inStockProducts.select(BR_CODE, SAP_ID)),
        Seq(BR_CODE, SAP_ID))
      .join(filteredSales, Seq(DATE, BR_CODE, SAP_ID), "full_outer")
      .na.fill(0.0, Seq(TOTAL_QUANTITY))
      .withColumn("sold_at_least_once", col(TOTAL_QUANTITY).>(0.0))
      .withColumn("sold_at_least_once", max("sold_at_least_once").over(storeProductWindow))
      .filter(col("sold_at_least_once"))
      .drop("sold_at_least_once")
      .transform(df => persistToHDFS(tempDir + "combinedSales", df))
      .transform(df => addMovingAverage(df, movingAvgWindow, TOTAL_QUANTITY))
      .transform(df => persistToHDFS(tempDir + "combinedSales1", df))

    val totalDays = getNumberOfDaysBetweenTwoDates(startDate, endDate).toInt

    // This rate drives expected days. With stock 100, a rate of 7 and a horizon of 31, ceil(100 /
    // 7) = 15; a rate of 2 gives 50, which is clipped to 32.
    rateOfSales = combinedSales
      .withColumn(DAYS, datediff(lit(endDate), col(DATE)))
      .transform(applyWeighting(Array(BR_CODE, SAP_ID), TOTAL_QUANTITY,
        weightingScheme, endDate, weightingPower, totalDays, Option(RATE_OF_SALES)))
      .select(BR_CODE, SAP_ID, RATE_OF_SALES)
      .transform(df => persistToHDFS(tempDir + "rateOfSales", df))

    /** calculate cumulative (total) sum of sales for each
     ** entry (from <currDate> up to <depletionHorizonEndDate>)
     */
    val cumulativeSalesWindow: WindowSpec = Window.partitionBy(BR_CODE, SAP_ID)
      .orderBy(asc(TRAN_DATE))
      .rowsBetween(Window.unboundedPreceding, Window.currentRow)

    // Rows are daily totals ordered by TRAN_DATE, so the earliest row whose running sum reaches
    // the current stock marks depletion. Pairs with no sales in the target window get null from
    // the left join, fall to the otherwise branch and are given depletionHorizon + 1.
    val cumulativeSalesInTarget = salesMaster
      .filter(col(TRAN_DATE).between(currDate, depletionHorizonEndDate)
        && col(TRAN_TYPE).===("Sales"))
      .groupBy(BR_CODE, SAP_ID, TRAN_DATE)
      .agg(sum(TOTAL_QUANTITY).as(TOTAL_QUANTITY))
      .join(inStockProducts.select(BR_CODE, SAP_ID),
        Seq(BR_CODE, SAP_ID))
      .withColumn(CUM_TOT_QTY, sum(TOTAL_QUANTITY).over(cumulativeSalesWindow))
      .drop(TOTAL_QUANTITY)
      .transform(df => persistToHDFS(tempDir + "cumulativeSalesInTarget", df))

    /** calculate actual days required to hit 0 inventory */
    val actualDaysToDepleteDF = inStockProducts
      .join(cumulativeSalesInTarget, Seq(BR_CODE, SAP_ID), "left")
      .withColumn("sales_gt_stk", col(CUM_TOT_QTY).>=(col(TOTAL_STOCK_QUANTITY)))
      /** days are counted from <endDate>; products not depleted
       * within the horizon get depletionHorizon + 1
       */
      .withColumn("actual_days_to_deplete",
        when(col("sales_gt_stk"),
          datediff(col(TRAN_DATE), lit(endDate))
        ).otherwise(lit(depletionHorizon + 1)))
      .groupBy(BR_CODE, SAP_ID)
      .agg(min("actual_days_to_deplete").as("actual_days_to_deplete"))
      .transform(df => persistToHDFS(tempDir + "actualDaysToDepleteDF", df))

    /** expected days to zero = ceil(inventory / weighted rate of sales)
     */
    inventoryExhaustionDF = inStockProducts
      .join(rateOfSales, Seq(BR_CODE, SAP_ID))
      .join(actualDaysToDepleteDF, Seq(BR_CODE, SAP_ID), "left")
      /** clip expected days to deplete at depletionHorizon + 1 */
      .withColumn("expected_days_to_deplete",
        least(
          ceil(
            col(TOTAL_STOCK_QUANTITY)./(col(RATE_OF_SALES))
          ),
          lit(depletionHorizon + 1)
        )
      )

  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("inventory_exhaustion_data", "InventoryExhaustion"), inventoryExhaustionDF)
    // Runs after the write because the intermediate frames were persisted under tempDir.
    HdfsUtils.delete(tempDir)
  }

  /** replaces <colToAverage> with its average over the dates within
   * [-windowLength, +windowLength] days of each row's date, per store and product
   *
   * for a windowLength of 1 day, the new value for each
   * row is the average of quantity sold [yesterday, current day, next day]
   *
   * a windowLength of 0 leaves the dataframe unchanged
   *
   * @param df               the sales dataframe
   * @param windowLength     the number of days looked at before and after each date
   * @param colToAverage     the column whose moving average is to be taken
   */
  private def addMovingAverage(df: DataFrame, windowLength: Int, colToAverage: String): DataFrame = {
    if (windowLength > 0) {
      // Ordering by a day count from a fixed anchor date turns each date into an integer, so
      // rangeBetween spans calendar days rather than rows. With windowLength 3, a row averages
      // every row dated up to 3 days before and 3 days after it: at most 7 values, fewer where
      // dates are missing.
      val movingAvgWindow: WindowSpec = Window
        .partitionBy(BR_CODE, SAP_ID)
        .orderBy(datediff(col(DATE), lit("1000")).asc)
        .rangeBetween(-windowLength, windowLength)

      df.withColumn(colToAverage, avg(col(colToAverage)).over(movingAvgWindow))

    } else {
      df
    }
  }

  /** Returns a dataframe grouped by groupColumns
   ** with a column outColumnName which holds the
   ** weighted average of weighColumn
   **
   ** @param data            the input dataframe with columns DATE, BR_CODE, SAP_ID and more
   * @param groupColumns       the columns to group by
   * @param weighColumn        the column to be averaged
   * @param weightingScheme    the type of weighting to apply
   * @param currDate           the date from which days are counted
   * @param weightingPower     the power used by the weighting scheme
   * @param totalDays          the number of days in the sales period
   ** @param outColumnName     the name of the output column, defaults to weighted_<weighColumn>
   */
  private def applyWeighting(groupColumns: Array[String],
                             weighColumn: String,
                             weightingScheme: String,
                             currDate: String = endDate,
                             weightingPower: Double = 1.5,
                             totalDays: Int = 7,
                             outColumnName: Option[String] = None)
                            (data: DataFrame): DataFrame = {

    // groupColumns must be non-empty because head is taken for groupBy.
    val outColumn = outColumnName.getOrElse(s"weighted_$weighColumn")
    data
      .withColumn(DAYS, datediff(lit(currDate), col(DATE)))
      .transform(calculateWeights(weightingScheme, totalDays, weightingPower))
      .withColumn("weighted_mult", col(weighColumn).*(col("weight")))
      .groupBy(groupColumns.head, groupColumns.tail: _*)
      .agg(
        sum("weighted_mult").as("weighted_mult"),
        sum("weight").as("weight_sum")
      )
      .withColumn(outColumn, col("weighted_mult")./(col("weight_sum")))
  }

}
