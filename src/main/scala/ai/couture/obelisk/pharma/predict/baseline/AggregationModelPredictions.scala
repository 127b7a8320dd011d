/*
 * Builds a per-store, per-product demand baseline from recent sales. Sales in a trailing window
 * are bucketed by day, week or month, averaged at each geographic level (zone, state, city and
 * pincode by default), and split evenly across that area's stores. Each store then blends those
 * area forecasts, and optionally its own sales in the same period one year earlier, using weights
 * from how closely its product ranking correlates with each source's ranking. The methods share
 * state only through the object's var fields, so they must run in the order setArguments, load,
 * doTransformations, save. The result gives each store and product a rank by past sales or margin,
 * plus a min and max quantity.
 */
package ai.couture.obelisk.pharma.predict.baseline

import ai.couture.obelisk.Utils.saveNLoadDF
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import ai.couture.obelisk.pharma.Constants
import org.apache.spark.sql.types.{IntegerType, LongType, StringType}
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{ceil, col, concat, corr, countDistinct, dense_rank, desc, lit, max, row_number, split, stddev, sum, udf, when}

object AggregationModelPredictions extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Inclusive last day of the training window, as yyyy-MM-dd; load derives every other date field
   * from it.
   */
  var trainEndDate: String = _
  var trainStartDate: String = _
  var baseDir: String = _
  var aggTimeLevel: String = _
  var groupByCol: String = _
  var rankCriterion: String = _
  var criterionCol: String = _
  var targetStartDate: String = _
  var targetOldStartDate: String = _
  var targetOldEndDate: String = _
  /**
   * Training window length, counted in aggTimeLevel buckets; doTransformations also keeps only
   * bucket indices below this value.
   */
  var timeParameterToConsider: Int = _
  /**
   * Read only when minMaxFlag is true; otherwise it stays 0 and is never used.
   */
  var maxQty: Int = _
  var considerPastYearSales:Boolean = _
  var minMaxFlag:Boolean = _
  //input dataframes declaration
  var top100Stores, salesData,aggPrediction, correlationDF, ratioDF,res,marginDF, stddevDF, dateMap,
  pastSales, criterionDF,prevYearSales: DataFrame = _
  /**
   * Geographic level column names; its order fixes the order of both the prediction and the ratio
   * columns, which are later paired by position.
   */
  var aggLevel: Array[String] = _

  override def setArguments(): Unit = {
    trainEndDate = setArgument("train_end_date", "2023-06-30")
    timeParameterToConsider = setArgument("time_parameter_to_consider", 5)
    baseDir = setArgument("base_dir", "/data/retail/pharma/processed/tmp/1")
    aggLevel = setArgument("agg_level", Array(Constants.STANDARD_COL_NAMES.ZONE,
      Constants.STANDARD_COL_NAMES.STATE, Constants.STANDARD_COL_NAMES.CITY,
      Constants.STANDARD_COL_NAMES.PINCODE))
    aggTimeLevel = setArgument("agg_time_level", "week")
    rankCriterion = setArgument("rank_criterion", "past_sales")
    considerPastYearSales = setArgument("consider_past_sales", default = true)
    minMaxFlag = setArgument("min_max_flag", default = true)

    // maxQty matters only for the fixed min/max branch at the end of doTransformations.
    if(minMaxFlag)
      maxQty = setArgument("max_qty", 40)
  }

  /**
   * Wraps DateTimeUtil so each row's week distance between two yyyy-MM-dd strings is computed
   * inside Spark.
   */
  def getNumOfWeeksBetweenTwoDatesUdf = udf(DateTimeUtil.getNumOfWeeksBetweenTwoDates(_: String, _: String))

  override def load(): Unit = {
    // Persists the past-year flag as text under baseDir.
    HdfsUtils.writeObject(considerPastYearSales.toString, s"$baseDir/considerPastYearSales")
    // The target period starts the day after training ends, and its comparison period starts 365
    // days before that.
    targetStartDate = DateTimeUtil.getFutureDateFromHere(1, trainEndDate, "yyyy-MM-dd", "yyyy-MM-dd")
    targetOldStartDate = DateTimeUtil.getOldDateFromHere(365, targetStartDate, "yyyy-MM-dd", "yyyy-MM-dd")

    // With the defaults (week, 5), training covers the 35 days before trainEndDate, and last
    // year's period is 7 days long. Month uses one calendar month ending the day before the next
    // month, and day uses a single day. Any other value throws a MatchError.
    aggTimeLevel match {
      case "week" =>
        val noOfDays = 7 * timeParameterToConsider
        trainStartDate = DateTimeUtil.getOldDateFromHere(noOfDays, trainEndDate, "yyyy-MM-dd", "yyyy-MM-dd")
        targetOldEndDate = DateTimeUtil.getFutureDateFromHere(6, targetOldStartDate, "yyyy-MM-dd", "yyyy-MM-dd")

      case "month" =>
        trainStartDate = DateTimeUtil.getOldMonthDateFromHere(timeParameterToConsider, trainEndDate, "yyyy-MM-dd", "yyyy-MM-dd")
        val temp = DateTimeUtil.getFutureMonthDateFromHere(1, targetOldStartDate, "yyyy-MM-dd", "yyyy-MM-dd")
        targetOldEndDate = DateTimeUtil.getOldDateFromHere(1, temp, "yyyy-MM-dd", "yyyy-MM-dd")

      case "day" =>
        trainStartDate = DateTimeUtil.getOldDateFromHere(timeParameterToConsider, trainEndDate, "yyyy-MM-dd", "yyyy-MM-dd")
        targetOldEndDate = targetOldStartDate
    }

    // Only these stores' rows are kept, and the join adds their zone, state, city and pincode
    // columns to each sale.
    top100Stores = ParquetToDF.getDF(setInputPath("stores_path", taskConfigs))
      .select(Constants.STANDARD_COL_NAMES.ZONE, Constants.STANDARD_COL_NAMES.STATE,
        Constants.STANDARD_COL_NAMES.CITY, Constants.STANDARD_COL_NAMES.PINCODE,
        Constants.STANDARD_COL_NAMES.BR_CODE)

    // Keeps positive-quantity, positive-amount, positive-cost sales whose date falls inclusively
    // inside the training window.
    val salesDF = ParquetToDF.getDF(Constants.SALES_DATA_PATH)
      .filter(col(Constants.STANDARD_COL_NAMES.TRAN_TYPE) === "Sales")
      .filter(col(Constants.STANDARD_COL_NAMES.TRAN_DATE).between(trainStartDate, trainEndDate))
      .filter(col(Constants.STANDARD_COL_NAMES.NET_AMOUNT) > 0 &&
        col(Constants.STANDARD_COL_NAMES.DET_COGS_AMOUNT) > 0 &&
        col(Constants.STANDARD_COL_NAMES.TOT_QTY) > 0)
      .join(top100Stores, Seq(Constants.STANDARD_COL_NAMES.BR_CODE), "inner")

    salesData = salesDF.transform(saveNLoadDF(s"$baseDir/sales"))

    // Same filters as the training sales, applied to the one-year-earlier target period.
    val prevYearSalesDF = ParquetToDF.getDF(Constants.SALES_DATA_PATH)
      .filter(col(Constants.STANDARD_COL_NAMES.TRAN_TYPE) === "Sales")
      .filter(col(Constants.STANDARD_COL_NAMES.TRAN_DATE).between(targetOldStartDate, targetOldEndDate))
      .filter(col(Constants.STANDARD_COL_NAMES.NET_AMOUNT) > 0 &&
        col(Constants.STANDARD_COL_NAMES.DET_COGS_AMOUNT) > 0 &&
        col(Constants.STANDARD_COL_NAMES.TOT_QTY) > 0)
      .join(top100Stores, Seq(Constants.STANDARD_COL_NAMES.BR_CODE), "inner")

    prevYearSales = prevYearSalesDF.transform(saveNLoadDF(s"$baseDir/prevYearSales"))
  }


  override def doTransformations(): Unit = {

    // pairs the time-bucket column name with the date-to-bucket mapping
    val dateMapping = aggTimeLevel match {
      // Bucket 0 is the week of the latest sale date, not trainEndDate, so a quiet final stretch
      // shifts all the indices.
      case "week" =>
        val groupByCol = "noOfWeeks"
        val maxDate = salesData.agg(max(Constants.STANDARD_COL_NAMES.TRAN_DATE).as("maxDate"))
          .head().getDate(0).toString
        val dateWeekMap = salesData.select(Constants.STANDARD_COL_NAMES.TRAN_DATE)
          .distinct().orderBy(desc(Constants.STANDARD_COL_NAMES.TRAN_DATE))
          .withColumn(Constants.STANDARD_COL_NAMES.TRAN_DATE, col(Constants.STANDARD_COL_NAMES.TRAN_DATE).cast(StringType))
          .withColumn("maxDate", lit(maxDate))
          .withColumn(groupByCol, getNumOfWeeksBetweenTwoDatesUdf(col(Constants.STANDARD_COL_NAMES.TRAN_DATE), col("maxDate")))
          .select(Constants.STANDARD_COL_NAMES.TRAN_DATE, groupByCol)
        (groupByCol, dateWeekMap)

      // Indexes distinct sale dates, not calendar days. If sales fall on the latest day, the day
      // before, and three days before, they get 0, 1 and 2.
      case "day" =>
        val groupByCol = "noOfDays"
        val dateDayMap = salesData.select(Constants.STANDARD_COL_NAMES.TRAN_DATE).distinct()
          .withColumn(groupByCol, row_number().over(Window.orderBy(desc(Constants.STANDARD_COL_NAMES.TRAN_DATE))) - lit(1))
          .select(Constants.STANDARD_COL_NAMES.TRAN_DATE, groupByCol)
        (groupByCol, dateDayMap)

      // Takes yyyy-MM from the date string; dense_rank gives every date in the same month the same
      // index, with the latest month being 0.
      case "month" =>
        val groupByCol = "noOfMonths"
        val dateMonthMap = salesData.select(Constants.STANDARD_COL_NAMES.TRAN_DATE).distinct()
          .withColumn("yr_month", concat(split(col(Constants.STANDARD_COL_NAMES.TRAN_DATE), "-")(0),
            lit("-"), split(col(Constants.STANDARD_COL_NAMES.TRAN_DATE), "-")(1)))
          .withColumn(groupByCol, dense_rank().over(Window.orderBy(desc("yr_month"))) - lit(1))
          .select(Constants.STANDARD_COL_NAMES.TRAN_DATE, groupByCol)
        (groupByCol, dateMonthMap)
    }

    dateMap = dateMapping._2.transform(saveNLoadDF(s"$baseDir/dateMap"))
    // Assigns the field; the local vals named groupByCol above shadow it only inside their cases.
    groupByCol = dateMapping._1

    // Margin per store and product is total net amount minus total cost over the whole training
    // window.
    marginDF = salesData.groupBy(Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.SAP_ID)
      .agg(sum(Constants.STANDARD_COL_NAMES.TOT_QTY).as("num_qty_sold"),
        sum(Constants.STANDARD_COL_NAMES.DET_COGS_AMOUNT).as("total_cost"),
        sum(Constants.STANDARD_COL_NAMES.NET_AMOUNT).as("total_amount"))
      .withColumn("total_margin", col("total_amount") - col("total_cost"))
      .select(Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.SAP_ID, "total_margin")

    pastSales = salesData.groupBy(Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.SAP_ID)
      .agg(sum(Constants.STANDARD_COL_NAMES.TOT_QTY).as("pastSales"))
      .select(Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.SAP_ID, "pastSales")

    // Any value other than past_sales ranks products by margin.
    if (rankCriterion == "past_sales") {
      criterionDF = pastSales
      criterionCol = "pastSales"
    } else {
      criterionDF = marginDF
      criterionCol = "total_margin"
    }

    // The inner join adds the bucket index to each sale; every sale date has a mapping because
    // dateMap was built from these same rows.
    salesData = salesData
      .join(dateMap, Seq(Constants.STANDARD_COL_NAMES.TRAN_DATE), "inner")
    salesData = salesData.transform(saveNLoadDF(s"$baseDir/salesData1"))

    // Statistics run over buckets that had sales, so empty weeks are not counted as zero. The fill
    // replaces null statistics with 0.0.
    stddevDF = salesData.filter(col(groupByCol) < timeParameterToConsider)
      .groupBy(Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.SAP_ID, groupByCol)
      .agg(sum(Constants.STANDARD_COL_NAMES.TOT_QTY).as("totalQuantitySold"))
      .groupBy(Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.SAP_ID)
      .agg(stddev("totalQuantitySold").as("stddev"), org.apache.spark.sql.functions.avg("totalQuantitySold").as("avg"))
      .withColumn("stddev", org.apache.spark.sql.functions.round(col("stddev"), 2))
      .na.fill(0.0)

    // For each level, averages the product's per-bucket area sales, rounds the result, and divides
    // it across the area's stores. For example, an average of 10 units in a city with 4 stores
    // gives ceil(2.5) = 3 per store. The parallel results are combined in aggLevel order.
    aggPrediction = aggLevel.par.map { level =>
      val demographySales0 = salesData.filter(col(groupByCol) < timeParameterToConsider)
        .groupBy(level, Constants.STANDARD_COL_NAMES.SAP_ID, groupByCol)
        .agg(sum(Constants.STANDARD_COL_NAMES.TOT_QTY).as("totalQuantitySold"))
        .groupBy(level, Constants.STANDARD_COL_NAMES.SAP_ID)
        .agg(org.apache.spark.sql.functions.avg("totalQuantitySold").as("totalQuantitySold"))
        .withColumn("totalQuantitySold", org.apache.spark.sql.functions.round(col("totalQuantitySold")))

      // Store counts come from the store list, so stores with no sales still receive a share.
      val totalBranchesDF = top100Stores.groupBy(level).agg(countDistinct(Constants.STANDARD_COL_NAMES.BR_CODE).as("totalStores"))
      val demographySales = demographySales0.join(totalBranchesDF, Seq(level), "inner")
        .withColumn("perStorePredicted", ceil(col("totalQuantitySold") / col("totalStores")))

      val storeDemographyMap = top100Stores.select(level, Constants.STANDARD_COL_NAMES.BR_CODE).distinct()

      // Copies the area's per-store figure to every store in the area, naming the column after the
      // level, for example cityPrediction.
      demographySales.join(storeDemographyMap, Seq(level), "inner")
        .select(Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.SAP_ID, "perStorePredicted")
        .withColumnRenamed("perStorePredicted", s"${level}Prediction")
    }.reduce((df1, df2) => df1.join(df2, Seq(Constants.STANDARD_COL_NAMES.BR_CODE,
      Constants.STANDARD_COL_NAMES.SAP_ID), "outer").na.fill(0.0))

    aggPrediction = aggPrediction.transform(saveNLoadDF(s"$baseDir/aggPrediction"))

    // Uses only the latest bucket, ranking products by sales both within each area and within each
    // store.
    correlationDF = aggLevel.par.map { level =>
      val demographicSales = salesData.filter(col(groupByCol) === 0)
        .groupBy(level, Constants.STANDARD_COL_NAMES.SAP_ID)
        .agg(sum(Constants.STANDARD_COL_NAMES.TOT_QTY).as("sales"))
        .withColumn("rank", row_number().over(Window.partitionBy(level).orderBy(desc("sales"))))

      val demographyBranchSales = salesData.filter(col(groupByCol) === 0)
        .groupBy(level, Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.SAP_ID)
        .agg(sum(Constants.STANDARD_COL_NAMES.TOT_QTY).as("br_sales"))
        .withColumn("br_rank", row_number().over(Window.partitionBy(level,
          Constants.STANDARD_COL_NAMES.BR_CODE).orderBy(desc("br_sales"))))
        .join(demographicSales, Seq(level, Constants.STANDARD_COL_NAMES.SAP_ID), "inner")

      // Pearson correlation between a store's product ranks and its area's ranks; a higher value
      // means the store sells more like its area.
      demographyBranchSales.groupBy(Constants.STANDARD_COL_NAMES.BR_CODE)
        .agg(corr("br_rank", "rank").as(s"${level}Corr"))
    }.reduce((df1, df2) => df1.join(df2, Seq(Constants.STANDARD_COL_NAMES.BR_CODE), "outer").na.fill(0.0))

    correlationDF = correlationDF.transform(saveNLoadDF(s"$baseDir/correlationDF"))

    // Adds a per-store forecast equal to last year's total quantity in the comparison period, with
    // its own correlation weight.
    if (considerPastYearSales) {

      val pastTemp = prevYearSales.groupBy(Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.SAP_ID)
        .agg(sum(Constants.STANDARD_COL_NAMES.TOT_QTY).as("pastYearPrediction"))
        .withColumn("pastYearPrediction", col("pastYearPrediction").cast(LongType))

      // Pairs sold only last year get 0 for every level prediction, and pairs with no sales last
      // year get 0 for pastYearPrediction.
      aggPrediction = aggPrediction.join(pastTemp, Seq(Constants.STANDARD_COL_NAMES.BR_CODE,
          Constants.STANDARD_COL_NAMES.SAP_ID), "outer")
        .na.fill(0)
      aggPrediction = aggPrediction.transform(saveNLoadDF(s"$baseDir/aggPrediction1"))

      // The reference ranking for last year covers all stores together, unlike the per-area
      // rankings above.
      val pastSapIdSales = prevYearSales.groupBy(Constants.STANDARD_COL_NAMES.SAP_ID)
        .agg(sum(Constants.STANDARD_COL_NAMES.TOT_QTY).as("sales"))
        .withColumn("rank", row_number().over(Window.orderBy(desc("sales"))))

      val brRankDF = pastTemp
        .withColumn("br_rank", row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.BR_CODE)
          .orderBy(desc("pastYearPrediction"))))
        .join(pastSapIdSales, Seq(Constants.STANDARD_COL_NAMES.SAP_ID), "inner")
      val corrDF = brRankDF.groupBy(Constants.STANDARD_COL_NAMES.BR_CODE)
        .agg(corr("br_rank", "rank").as("pastYearCorr"))

      correlationDF = correlationDF.join(corrDF, Seq(Constants.STANDARD_COL_NAMES.BR_CODE), "outer")
        .na.fill(0.0)
      correlationDF = correlationDF.transform(saveNLoadDF(s"$baseDir/correlationDF1"))
      // Mutates the field, so the ratio and product steps below include the pastYear columns.
      aggLevel = aggLevel ++ Array("pastYear")
    }

    val cols = correlationDF.drop(Constants.STANDARD_COL_NAMES.BR_CODE).columns
    // Adds all Corr columns per store into the divisor for the weights.
    val sumExpr = cols.map(col).reduce((col1, col2) => col1 + col2)

    correlationDF = correlationDF.withColumn("total", sumExpr)

    // Turns correlations into weights. Correlations of 0.2, 0.3, 0.5 and 0 give a total of 1.0 and
    // ratios of 0.2, 0.3, 0.5 and 0.
    ratioDF = aggLevel.foldLeft(correlationDF) { (memoDF, atts) =>
      memoDF.withColumn(s"${atts}Ratio", col(s"${atts}Corr") / col("total"))
    }
    val finalSelectedCols: Array[String] = Array(Constants.STANDARD_COL_NAMES.BR_CODE) ++
      aggLevel.map(element => s"${element}Ratio")
    ratioDF = ratioDF.select(finalSelectedCols.head, finalSelectedCols.tail: _*)

    val piColumns = aggPrediction.drop(Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.SAP_ID).columns
    val riColumns = ratioDF.drop(Constants.STANDARD_COL_NAMES.BR_CODE).columns

    val productUDF = udf((x: Double, y: Double) => x * y)

    // Pairs prediction and ratio columns by position. This is correct only because both were built
    // in aggLevel order, with pastYear last in each.
    val productColumns: Array[Column] = piColumns.zip(riColumns)
      .map { case (pi, ri) => productUDF(col(pi), col(ri)).alias(s"${pi}_${ri}_product") }

    // A weighted sum of the level forecasts. For example, zone 4 with ratio 0.5 plus city 2 with
    // ratio 0.5 gives 3. The inner join drops stores with no ratio row, and non-positive results
    // are removed before rounding up.
    val predWithRatio = aggPrediction.join(ratioDF, Seq(Constants.STANDARD_COL_NAMES.BR_CODE))
      .withColumn("finalPrediction", productColumns.reduce(_ + _))
      .filter(col("finalPrediction") > 0.0)
      .withColumn("predictions", ceil(col("finalPrediction")))

    // Dropping the blend columns leaves one row per store and product.
    res = predWithRatio.select(Constants.STANDARD_COL_NAMES.BR_CODE,
        Constants.STANDARD_COL_NAMES.SAP_ID, "predictions")
      .distinct()

    // Missing statistics or criterion values become 0.0. Rank 1 is the store's product with the
    // highest criterion value.
    res = res.join(stddevDF, Seq(Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.SAP_ID), "left")
      .join(criterionDF, Seq(Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.SAP_ID), "left")
      .na.fill(0.0)
      .withColumn("rank", row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.BR_CODE)
        .orderBy(desc(criterionCol))))
      .withColumn("Algorithm", lit("StatsModel"))
    // A fixed band: 2 as the minimum and maxQty as the maximum for every row, regardless of the
    // prediction.
    if (minMaxFlag) {
      res = res.withColumn("min_qty", lit(2))
        .withColumn("max_qty", lit(maxQty))
      res = res.transform(saveNLoadDF(s"${baseDir}/CompleteAssortment"))
      .select("Algorithm", Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.SAP_ID, "min_qty", "max_qty", "rank", criterionCol)
    }
    else {
      // Uses the prediction plus or minus one standard deviation, falling back to the average when
      // the deviation is 0. For example, a prediction of 5 with deviation 2.4 gives a min of 2 and
      // a max of 7, because the int cast truncates. Minimums of 0 or less become 1.
      res = res
        .withColumn("stddev", when(col("stddev") === 0.0, col("avg")).otherwise(col("stddev")))
        .withColumn("min_qty", col("predictions") - col("stddev"))
        .withColumn("max_qty", col("predictions") + col("stddev"))
        .withColumn("min_qty", when(col("min_qty") <= 0.0, 1.0).otherwise(col("min_qty")))
        .withColumn("min_qty", col("min_qty").cast(IntegerType))
        .withColumn("max_qty", col("max_qty").cast(IntegerType))
      res = res.transform(saveNLoadDF(s"${baseDir}/CompleteAssortment"))
      .select("Algorithm", Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.SAP_ID,
        "min_qty", "max_qty", "rank", criterionCol)
    }

  }

  override def save(): Unit = {
    // Writes the final assortment to the output path set up in the task configuration.
    DFToParquet.putDF(setOutputPath("aggregation_prediction_op", "AggregationPredictions", taskConfigs), res)
  }

}
