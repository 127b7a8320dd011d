/*
 * Ranks the products whose monthly purchaser counts are trending up, for every combination of the
 * geographic and category levels and for each of the latest dashboard months. Sales in the date
 * range are limited to the listed stores and to known products, and months are numbered backwards
 * from the newest. For each month, a trailing window of months gives a mean and standard deviation
 * of purchasers; items at or above the mean are scored by purchasers times z-score over the
 * level's total, ranked, and only the top ones are kept. The vars carry state from setArguments
 * through load and doTransformations to save, so those must run in that order.
 */
package ai.couture.obelisk.pharma.visualisation

import ai.couture.obelisk.Utils.{generateCombinations, generateSequence, saveNLoadDF}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, concat, count, desc, dense_rank, explode, lit, mean, row_number, split, stddev, sum}
import org.apache.spark.sql.types.IntegerType

import ai.couture.obelisk.pharma.Constants

/**
 * Each stage result is held in an object-level var so that the later lifecycle methods can read
 * it.
 */
object GetTrendingSapId extends ArgumentsSetterUtils with BaseBlocks {

  var endDate, startDate, aggTimeLevel, groupByCol, tempDir: String = _
  var timeParameterToConsider, numOfMonthsOnDashboard, totalSapIDFromEachCombination: Int = _
  /**
   * res is the only DataFrame that save writes; the others are intermediate stages.
   */
  var top100Stores, productDetails, sales, dateMap, aggSales, dashboardMonthMap, meanStdDevDf, zScoreDf, allPurchasersAtDemography, res, dateMonthMap, monthMap, monthWiseSales: DataFrame = _
  /**
   * levels sets the grouping hierarchy, and every level combination, the "-" filling and every
   * join key below are built from it.
   */
  var groupByColsTimeLevel, groupByCols, levels: Array[String] = _

  /**
    * This method mainly initializes the arguments required for the Job
    */
  override def setArguments(): Unit = {
    // startDate and endDate bound TRAN_DATE inclusively through between, compared as strings.
    endDate = setArgument("end_date", "2023-06-30")
    // timeParameterToConsider is the length of the trailing window of months that gives each
    // month's mean and standard deviation.
    timeParameterToConsider = setArgument("time_parameter_to_consider", 6)
    aggTimeLevel = setArgument("agg_time_level", "week")
    startDate = setArgument("start_date", "2022-05-01")
    // Only relative months below this count (0 to 6 by default) reach the output.
    numOfMonthsOnDashboard = setArgument("num_of_months_on_dashboard", 7)
    levels = setArgument("levels", Array(Constants.STANDARD_COL_NAMES.ZONE, Constants.STANDARD_COL_NAMES.STATE, Constants.STANDARD_COL_NAMES.CITY,
      Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.L0, Constants.STANDARD_COL_NAMES.L1, Constants.STANDARD_COL_NAMES.L2, Constants.STANDARD_COL_NAMES.L3))
    // This caps the ranks kept per level combination and month in res.
    totalSapIDFromEachCombination = setArgument("total_sap_id_from_combination", 100)
    // Every intermediate stage is passed through saveNLoadDF with its own sub-path under this
    // directory.
    tempDir = "/data/retail/pharma/processed/tmp/trending/DAGOp"
    groupByCol = "noOfMonths" // TODO : remove hardcoded value
    // These are the keys that identify one item at one level combination in one relative month,
    // used to take distinct keys from aggSales.
    groupByColsTimeLevel = levels ++ Array(groupByCol, Constants.STANDARD_COL_NAMES.SAP_ID, Constants.STANDARD_COL_NAMES.ITEM_NAME)
    groupByCols = levels ++ Array(Constants.STANDARD_COL_NAMES.SAP_ID, Constants.STANDARD_COL_NAMES.ITEM_NAME)
  }

  /**
    * This method is responsible for loading all the input datasets
    */
  override def load(): Unit = {
    top100Stores = CSVToDF.getDF(Constants.TOP100_STORE_DATA_PATH)
    productDetails = ParquetToDF.getDF(Constants.PRODUCT_DETAILS)
    // dashboardMonth is the second dash-separated part of TRAN_DATE as an Int, so "2023-06-30"
    // gives 6.
    sales = ParquetToDF.getDF(Constants.SALES_DATA_PATH)
      .filter(col(Constants.STANDARD_COL_NAMES.TRAN_DATE).between(startDate, endDate) && col(Constants.STANDARD_COL_NAMES.TRAN_TYPE) === "Sales")
      .withColumn("dashboardMonth", split(col(Constants.STANDARD_COL_NAMES.TRAN_DATE), "-")(1).cast(IntegerType))
  }

  // scalastyle:off method.length
  /**
    * This method contains all the business logic/ transformation
    */
  override def doTransformations(): Unit = {
    // dense_rank over yr_month descending, minus one, gives every date in the newest month 0, the
    // month before 1, and so on; all dates in a month share one value.
    dateMonthMap = sales
      .select(Constants.STANDARD_COL_NAMES.TRAN_DATE, "dashboardMonth")
      .distinct()
      .withColumn("yr_month", concat(split(col(Constants.STANDARD_COL_NAMES.TRAN_DATE), "-")(0), lit("-"), split(col(Constants.STANDARD_COL_NAMES.TRAN_DATE), "-")(1)))
      .withColumn("noOfMonths", dense_rank().over(Window.orderBy(desc("yr_month"))) - lit(1))
      .select(Constants.STANDARD_COL_NAMES.TRAN_DATE, "dashboardMonth", "yr_month", "noOfMonths")
      .transform(saveNLoadDF(s"$tempDir/dateMonthMap"))

    // For each relative month n, the bounds n and n + timeParameterToConsider - 1 go to
    // generateSequence, and each value becomes a monthsForTrending row. The filter runs after
    // explode, so months outside the dashboard are still used inside windows but get no rows of
    // their own.
    monthMap = dateMonthMap
      .select("noOfMonths")
      .distinct()
      .withColumn("monthsToConsider", lit(timeParameterToConsider))
      .withColumn("arrayMonths", generateSequence(col("noOfMonths"), col("noOfMonths") + col("monthsToConsider") - 1))
      .withColumn("monthsForTrending", explode(col("arrayMonths")))
      .select("noOfMonths", "monthsForTrending")
      .filter(col("noOfMonths") < numOfMonthsOnDashboard)
      .transform(saveNLoadDF(s"$tempDir/monthMap"))

    // The inner joins add noOfMonths, drop sales in months that no window uses, and keep only
    // stores in top100Stores and products in productDetails.
    sales = sales
      .join(dateMonthMap, Seq(Constants.STANDARD_COL_NAMES.TRAN_DATE, "dashboardMonth"), "inner")
      .join(monthMap.select(col("monthsForTrending").as("noOfMonths")).distinct(), Seq("noOfMonths"), "inner")
      .join(top100Stores, Seq(Constants.STANDARD_COL_NAMES.BR_CODE), "inner")
      .join(productDetails, Seq(Constants.STANDARD_COL_NAMES.SAP_ID, Constants.STANDARD_COL_NAMES.ITEM_NAME), "inner")
      .transform(saveNLoadDF(s"$tempDir/sales"))

    //Defining schema for aggSales dataframe
    val finalCols = levels ++ Array("noOfMonths", Constants.STANDARD_COL_NAMES.SAP_ID, Constants.STANDARD_COL_NAMES.ITEM_NAME, "totalPurchasers")
    // Combinations are generated for every subset size from 0 to levels.length, so size 0 gives
    // the all-levels-collapsed total.
    val allLevelsCombinations = (0 to levels.length).flatMap(generateCombinations(levels, _)) // Generate all Combination - Time Complexity := O(2 ^ n)

    //ToDO: Think of a way to Vectorise this operation
    aggSales = allLevelsCombinations.map(combination => {
      // totalPurchasers is count(TRAN_NO), which counts non-null transaction rows, not distinct
      // purchasers.
      val cols = combination ++ Array("noOfMonths", Constants.STANDARD_COL_NAMES.SAP_ID, Constants.STANDARD_COL_NAMES.ITEM_NAME)
      // Levels not in the combination are filled with "-" so that every part has the same columns.
      val diff: Set[String] = levels.toSet.diff(combination.toSet)

      // Calculating Total Purchasers at each level for each month, sapId and itemName
      var aggSalesLevel = sales.groupBy(cols.map(col): _*).agg(count(Constants.STANDARD_COL_NAMES.TRAN_NO).as("totalPurchasers"))

      // Adding "-" for levels which are not considered in the current iteration
      aggSalesLevel = diff.foldLeft(aggSalesLevel)((memoDF, atts) => memoDF.withColumn(atts, lit("-")))

      // union matches columns by position, so each part is selected in finalCols order before the
      // parts are unioned.
      aggSalesLevel.select(finalCols.head, finalCols.tail: _*)
    }).reduce((df1, df2) => df1.union(df2))

    //Defining schema for monthWiseSales dataframe
    val monthWiseSalesCols = levels ++ Array("month", Constants.STANDARD_COL_NAMES.SAP_ID, Constants.STANDARD_COL_NAMES.ITEM_NAME, "monthsForTrending", "totalPurchasers")

    // Each item key for a dashboard month is paired with every month in its window, and the left
    // join looks up that month's purchasers; a window month with no sales gets 0, so it pulls the
    // mean down rather than being skipped.
    monthWiseSales = aggSales.select(groupByColsTimeLevel.head, groupByColsTimeLevel.tail: _*)
      .distinct()
      .join(monthMap, Seq("noOfMonths"), "inner")
      .withColumnRenamed("noOfMonths", "month")
      .join(aggSales.withColumnRenamed("noOfMonths", "monthsForTrending"), levels ++ Array(Constants.STANDARD_COL_NAMES.SAP_ID, Constants.STANDARD_COL_NAMES.ITEM_NAME, "monthsForTrending"), "left")
      .na.fill(0, Seq("totalPurchasers"))
      .select(monthWiseSalesCols.head, monthWiseSalesCols.tail: _*)
      .transform(saveNLoadDF(s"$tempDir/monthWiseSales"))

    //Defining schema for Mean and Standard Deviation dataframe
    val meanStdDevCols = levels ++ Array("month", Constants.STANDARD_COL_NAMES.SAP_ID, Constants.STANDARD_COL_NAMES.ITEM_NAME)

    // Calculating Mean and Standard Deviation of purchasers for each SAP_ID and ItemName in the previous n months
    meanStdDevDf = monthWiseSales
      .groupBy(meanStdDevCols.map(col): _*)
      .agg(
        mean("totalPurchasers").as("meanPurchasers"),
        stddev("totalPurchasers").as("stdDevPurchasers")
      )
      .transform(saveNLoadDF(s"$tempDir/meanStdDevDf"))

    //calculating Z-score for each month and at each level
    zScoreDf = monthWiseSales
      .withColumn(Constants.STANDARD_COL_NAMES.RANK, row_number().over(Window.partitionBy(meanStdDevCols.map(name => col(name)): _*).orderBy("monthsForTrending")))
      .filter(col(Constants.STANDARD_COL_NAMES.RANK) === 1).drop(Constants.STANDARD_COL_NAMES.RANK, "monthsForTrending")
      .join(meanStdDevDf, meanStdDevCols)
      .withColumn("z_score", (col("totalPurchasers") - col("meanPurchasers")) / col("stdDevPurchasers"))
      .where(col("z_score") >= 0)
      .transform(saveNLoadDF(s"$tempDir/zScoreDf"))

    //Calculating total Purchasers at each demography level
    allPurchasersAtDemography = zScoreDf
      .groupBy((levels ++ Array("month")).map(col): _*)
      .agg(sum("totalPurchasers").as("overallPurchasers"))

    // Each relative month maps back to one calendar month number, because both come from the same
    // year-month.
    dashboardMonthMap = dateMonthMap
      .select("dashboardMonth", "noOfMonths")
      .distinct()
      .withColumnRenamed("noOfMonths", "month")

    // Ranking sapId based on their absolute score
    val trendingCols = levels ++ Array("month", Constants.STANDARD_COL_NAMES.SAP_ID, Constants.STANDARD_COL_NAMES.ITEM_NAME, "totalPurchasers", "absScore", Constants.STANDARD_COL_NAMES.RANK)
    // zScoreDf keeps the window row with the smallest monthsForTrending as the current count; for
    // example, counts 12, 8 and 10 give mean 10, sample stddev 2 and z = 1. Rows with negative or
    // null z are dropped. absScore then weights z by the item's share: 12 purchasers against a
    // level total of 60 gives 12 * 1 / 60 = 0.2. row_number gives unique ranks even when absScore
    // ties.
    res = zScoreDf.join(allPurchasersAtDemography, levels ++ Array("month"), "inner")
      .withColumn("absScore", ((col("totalPurchasers") * col("z_score")) / col("overallPurchasers")))
      .withColumn(Constants.STANDARD_COL_NAMES.RANK, row_number().over(Window.partitionBy((levels ++ Array("month")).map(col): _*).orderBy(desc("absScore"))))
      .transform(saveNLoadDF(s"$tempDir/res"))
      .join(dashboardMonthMap, Seq("month"), "inner")
      .drop("month")
      .withColumnRenamed("dashboardMonth", "month")
      .transform(saveNLoadDF(s"$tempDir/resFinal"))
      .filter(col(Constants.STANDARD_COL_NAMES.RANK) <= totalSapIDFromEachCombination)
      .select(trendingCols.head, trendingCols.tail: _*)
  }

  /**
    * This method stores the output data to the specified location
    */
  override def save(): Unit = {
    // The output path is resolved by setOutputPath from the trending_sapid_path key, with
    // trending_sapid as its default, and taskConfigs.
    DFToParquet.putDF(setOutputPath("trending_sapid_path", "trending_sapid", taskConfigs), res)
  }
}
