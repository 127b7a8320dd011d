package ai.couture.obelisk.retail.usecases.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem.NDCG
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import ai.couture.obelisk.retail.usecases.Params.PLP._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, IntegerType}

object PLPAlgoPerformanceDashboard extends ArgumentsSetterUtils with BaseBlocks {

  private val INFINITY_ZERO_REPLACER: Int = 0

  private var resultPlpYest: DataFrame = _
  private var dailyMetricsYest: DataFrame = _
  private var plpResults: DataFrame = _
  private var globalNDCG: DataFrame = _
  private var brickNDCG: DataFrame = _

  private var globalPerformancePath: String = _
  private var brickWisePerformancePath: String = _

  override def execute(taskConfigs: ApplicationArgs): Unit = {
    this.taskConfigs = taskConfigs
    setArguments()
    val info = getYesterdaysPredictions
    if(info._2)
      {
        this.resultPlpYest = info._1
        load()
        doTransformations()
        save()
      }
    else
      {
        // With no file found, nothing is loaded or saved.
        SparkConfig.getSparkSession()
      }
  }

  override def setArguments(): Unit = {
    ajioHistoryPath = s"${setArgument("ajioHistoryPath", ajioHistoryPath).stripSuffix("/")}/"
    plpResultsFileName = setArgument("plpResultsFileName", plpResultsFileName).trim.stripSuffix("/").stripPrefix("/")
    globalPerformancePath = setOutputPath("globalNDCGPerItem", "PLPAlgoGlobalPerformanceDashboardNDCG")
    brickWisePerformancePath = setOutputPath("brickWiseNDCGPerItem", "PLPAlgoBrickPerformanceDashboardNDCG")
  }


  /** 1. Assuming 4AM is the cutoff point before which if ResultPLP is there then it's results of yesterday's and not today's 5 AM run
    * 2. Used latest Daily Metrics available to check the performance of yesterday's predictions
    */

  def load(): Unit = {

    val prevDateDailyMet = DateTimeUtil.getOldDateFromHere(1, currDate, "yyyy-MM-dd")

    /** ResultPLP file saved from yesterday
      * will fetch prediction and ranks for the algo-productId */

    resultPlpYest = resultPlpYest.select(
      col("Algo"),
      col(PRODUCTID),
      col(BRICKID),
      col(BRICKNAME),
      col(L1NAME),
      col("prediction").cast(DoubleType),
      col("globalrank").cast(IntegerType),
      col("rankwithinbrick").cast(IntegerType))

    /** Yesterday's sales per product */
    dailyMetricsYest = ParquetToDF.getDF(setInputPath("yesterdaysSalesPerItem"))
      .filter(col(DATE)===prevDateDailyMet)
      .select(
        col(PRODUCTID),
        col(BRICKID),
        col("TotalPurchasesPerDay").as("sales").cast(DoubleType)
      )
  }

  def doTransformations(): Unit = {

    val brickRank = dailyMetricsYest.transform(getBrickRank)

    /** doing left join with yesterday's sales data per product will have some nulls as the products which got recommended yesterday
      * may not have any sales yesterday */

    val handleNegativePrediction = greatest(lit(0d), col("prediction"))
    // The left join keeps every predicted product, and missing sales become 0 so NDCG relevance
    // and the error division never see null sales.
    plpResults = resultPlpYest.join(dailyMetricsYest, Seq(PRODUCTID, BRICKID), "left")
      .na.fill(Map("sales" -> 0d))
      .withColumn("prediction", handleNegativePrediction)  /** setting negative prediction to be 0 */
      .transform(calculatePredictionError)
      .persist

    /** NDCG calculation here is done brick wise for calculating brickwise performance
      * and overall, irrespective of brick for global performance */
    globalNDCG = new NDCG()
      .setGroups("Algo")
      .setOutputNDCGColumn("globalndcg")
      .setPredictedRankColumn("globalrank")
      .setRelevanceColumn("sales")
      .calculate(plpResults.drop(BRICKID, BRICKNAME, L1NAME)) /** Rank column is global here */

    brickNDCG = new NDCG()
      .setGroups("Algo", BRICKID)
      .setOutputNDCGColumn("brickndcg")
      .setPredictedRankColumn("rankwithinbrick")
      .setRelevanceColumn("sales")
      .calculate(plpResults)

    /** Joining to get the brick sales rank */
    brickNDCG = brickNDCG.join(brickRank, Seq(BRICKID))

  }

  /** ranks bricks by their total sales */
  private def getBrickRank(data: DataFrame): DataFrame = {
    data
      .groupBy(BRICKID)
      .agg(sum("sales").as("bricksales"))
      .withColumn("brickrank", row_number().over(Window.orderBy(col("bricksales").desc)))
  }

  /** error calculation w.r.t. sales */

  private def calculatePredictionError(data: DataFrame): DataFrame = {
    data.withColumn(
      "percentPredictionError",
      least(lit(200d), coalesce((((col("prediction") - col("sales")) / col("sales")) * 100d), (invalidValues(col("prediction")) * 100d), lit(INFINITY_ZERO_REPLACER)))
    )
  }

  private def invalidValues(c: org.apache.spark.sql.Column): org.apache.spark.sql.Column = {
    // Null, NaN or zero predictions become null so the coalesce falls through to
    // INFINITY_ZERO_REPLACER.
    when(c.isNull || c.isNaN || c === 0, lit(null)).otherwise(c)
  }

  def save(): Unit = {
    DFToCSV.putDF(globalPerformancePath, globalNDCG, separator = ";")
    DFToCSV.putDF(brickWisePerformancePath, brickNDCG, separator = ";")
  }
  /** get Yesterday's run files from history folder */
  /** @return If there is a plp results file written after 4 AM yesterday */
  private def getYesterdaysPredictions: Tuple2[DataFrame, Boolean] = {
    val prevDate = DateTimeUtil.getOldDateFromHere(1, currDate, "yyyy-MM-dd", "yyyyMMdd")
    val fourAMThreshold = "04"
    /** 1. Assuming inside this folder , we will only have yesterday's related outputs
      * 2. Path Example : ajioHistoryPath/20200404053012/
      * 3. Detect all the paths which have prev date, then check for the file inside those folders if present */
    val paths: Array[String] = HdfsUtils.getListOfFiles(ajioHistoryPath).map(_.toString)
      .filter(path => path.contains(prevDate) && path.stripPrefix(ajioHistoryPath) >= prevDate+fourAMThreshold)

    val pathsWithResPLP: Array[String] = paths.flatMap(path => HdfsUtils.getListOfFiles(path)).map(_.toString)
      .filter(_.contains(plpResultsFileName))
    var fileExists=true
    if(pathsWithResPLP.isEmpty) {
      logManager.warn("There is no ResultPLP file written after 4 AM yesterday")
      fileExists=false;
    }

    if(fileExists)
      {
        // The lexicographically smallest path is the earliest qualifying run folder.
        val yesterdaysResPLPPath = pathsWithResPLP.min
        (CSVToDF.getDF(yesterdaysResPLPPath, separator = ';'), fileExists)
      }
      else
      {(SparkConfig.getSparkSession().emptyDataFrame, fileExists)}
  }
}
