package ai.couture.obelisk.fmcg.analysis.sales

import ai.couture.obelisk.Utils._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.sql.DataFrameFunctions.unpivot
import ai.couture.obelisk.commons.utils.DataFrameUtil.persistToHDFS
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.fmcg.Constants
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.fmcg.utils.Commons.{nonZeroSalesFilter, setTempDir}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{asc, avg, broadcast, col, collect_set, count, first, lit, size, split, stddev, sum, to_date, typedLit, when}
import org.apache.spark.sql.types.{DateType, StringType}
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.util.Random


object GetChurnRateAtLevel extends ArgumentsSetterUtils with BaseBlocks {

  private val spark: SparkSession = SparkConfig.getSparkSession()
  import spark.implicits._

  val tempDir: String = setTempDir(this.getClass)

  private var sales: DataFrame = _
  private var items: DataFrame = _
  private var churnRateDF: DataFrame = _

  private var startDate,endDate: String = _
  private var levels: Array[String] = _
  private var levelSplits: Array[Int] = _
  private var confidenceLevel: Double = _

  /**
   * sets the arguments/parameters required by the Job.
   * Inheriting Jobs must override this method but should call the super method to set the configs
   */
  override def setArguments(): Unit = {
    startDate = setArgument("start_date", "none").toLowerCase
    endDate = setArgument("end_date", "none").toLowerCase
    levels = setArgument("levels", Constants.STANDARD_COL_NAMES.INT_CATEGORY_COLUMNS :+ Constants.STANDARD_COL_NAMES.BRAND_NAME)
    levelSplits = setArgument("level_splits", Array.fill(levels.length)(0))
    confidenceLevel = setArgument("confidence_level", 0.95, inRange(0, 1))
    // "none" disables a bound. The plain string comparison orders dates correctly only when both
    // use the same zero-padded yyyy-MM-dd form.
    require(startDate == "none" || endDate == "none" || startDate <= endDate)
  }

  /**
   * Loads all the datasets required by the Job.
   * Inheriting Jobs must override this method but should call the super method to set the inputs
   */
  override def load(): Unit = {
    items = ParquetToDF.getDF(Constants.STANDARD_PATHS.ITEM_MASTER)
      .select(STANDARD_COL_NAMES.ARTICLE_ID, Constants.STANDARD_COL_NAMES.BRAND_NAME +: Constants.STANDARD_COL_NAMES.INT_CATEGORY_COLUMNS: _*)

    sales = ParquetToDF.getDF(setInputPath("sales_data"))
      .transform(applyDateRangeFilter(startDate, endDate))
      .filter(nonZeroSalesFilter)
      .join(broadcast(items), Seq(STANDARD_COL_NAMES.ARTICLE_ID))

    // The month must be a date so that sorting is chronological and pivot column names follow the
    // yyyy-MM-dd form parsed above.
    require(sales.schema(STANDARD_COL_NAMES.MONTH).dataType == DateType)
  }

  /**
   * Any Transformations/transaction on the Datasets should happen here.
   * Inheriting Jobs must override this method but should call the super method to invoke the transformations in order.
   */
  override def doTransformations(): Unit = {

    val salesAllLevelsDF = (sales groupBy (STANDARD_COL_NAMES.STORE_ID, (Array(STANDARD_COL_NAMES.MONTH, STANDARD_COL_NAMES.ARTICLE_ID) ++ levels): _*)
      agg sum(STANDARD_COL_NAMES.NET_AMOUNT).as(STANDARD_COL_NAMES.NET_AMOUNT))
      .transform(persistToHDFS(tempDir + "salesAllLevelsDF"))

    val (mergeLevels, mergeColumns, mergeSchema) = createMergeData(levels, StringType, Option(levelSplits))

    val selectColumns = STANDARD_COL_NAMES.STORE_ID +: levels :+
      "month_pair" :+ "iou" :+ "avg_distinct_articles_sold" :+ STANDARD_COL_NAMES.NET_AMOUNT

    churnRateDF = mergeLevels.map{ level =>
      //TODO: Optimize the Window clause
      val groupMetaDF = salesAllLevelsDF.withColumn("distinct_articles_sold",
        size(collect_set(STANDARD_COL_NAMES.ARTICLE_ID)
          over Window.partitionBy(STANDARD_COL_NAMES.STORE_ID, level :+ STANDARD_COL_NAMES.MONTH: _*)
        )).groupBy(STANDARD_COL_NAMES.STORE_ID, level: _*)
        .agg(avg(STANDARD_COL_NAMES.NET_AMOUNT).as(STANDARD_COL_NAMES.NET_AMOUNT),
          avg("distinct_articles_sold").as("avg_distinct_articles_sold")
        )

      salesAllLevelsDF
        .transform(getConsecutiveFraction(level, tempDir = Option(tempDir + level.last + "/")))
        .transform(persistToHDFS(tempDir + level.last + "/" + "ConsecutiveDatesIOU"))
        .withColumn("firstPairDate", // first of the consecutive months
          to_date(split(col(STANDARD_COL_NAMES.MONTH + "_pair"), "__")(0)
            .substr("iou_".length + 1, 100), "yyyy_MM_dd")) //100 is an arbitrary upper bound on the length
        .transform(filterLevelOnlyAfterFirstSale(salesAllLevelsDF, level, "firstPairDate"))
        .join(groupMetaDF, STANDARD_COL_NAMES.STORE_ID +: level, "left")
        .na.fill(0.0, Seq(STANDARD_COL_NAMES.NET_AMOUNT, "avg_distinct_articles_sold"))
        .transform(df => createEmptyColumns(df, mergeColumns, mergeSchema))
        .withColumn(STANDARD_COL_NAMES.LEVEL, lit(level.last))
        .select(STANDARD_COL_NAMES.LEVEL, selectColumns: _*)
        .transform(persistToHDFS(tempDir + level.last + "/" + "ConsecutiveDatesIOUFiltered"))
    }.reduce(_ union _)
      .repartition(210)
      .transform(persistToHDFS(tempDir + "ConsecutiveDatesIOUMerged"))
      .groupBy(STANDARD_COL_NAMES.LEVEL, STANDARD_COL_NAMES.STORE_ID +: levels: _*)
      .agg(avg("iou").as("avg_iou"),
        stddev("iou").as("stddev_iou"),
        count("*").as("count"),
        first("avg_distinct_articles_sold").as("avg_distinct_articles_sold"),
        first(STANDARD_COL_NAMES.NET_AMOUNT).as(s"avg_${STANDARD_COL_NAMES.NET_AMOUNT}")
      ).filter(col("count") > 1)
      .withColumn("margin", getMarginOfErrorUDF(confidenceLevel)(col("stddev_iou"), col("count")))
      .withColumn("lower_avg_iou", col("avg_iou") - col("margin"))
      .withColumn("upper_avg_iou", col("avg_iou") + col("margin"))

    churnRateDF = churnRateDF.sort(STANDARD_COL_NAMES.LEVEL, (STANDARD_COL_NAMES.STORE_ID +: levels) :+ "upper_avg_iou" : _*)
  }

  /**
   * Any dataset write/save operations should happen here
   * Inheriting Jobs must override this method but should call the super method to save the outputs
   */
  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("churn_rate_per_category", "ChurnRatePerCategory"), churnRateDF)
    // Intermediate data is removed only after the output is written.
    HdfsUtils.delete(tempDir)
  }

  /**
   * calculates the fraction of common elements in the given groupColumn(eg. Week, Month, Quarter) between two consecutive months
   * @param level dimension levels to consider
   * @param groupColumn column to group on (produce sets of) before calculating the iou
   * @param countColumn column on which set intersections and unions are applied. (numerator and denominator in iou, respectively)
   * @param dateColumn the date column to pivot on i.e. must be a sortable dateType
   * @param tempDir Option to specify a directory to persist intermediate data structures
   * @param data sales DataFrame to operate on
   * @return a DataFrame
   */
  private def getConsecutiveFraction(level: Array[String], groupColumn: String = STANDARD_COL_NAMES.STORE_ID,
                                     countColumn: String = STANDARD_COL_NAMES.ARTICLE_ID,
                                     dateColumn: String = STANDARD_COL_NAMES.MONTH,
                                     tempDir: Option[String] = None)(data: DataFrame): DataFrame = {

    // Without a tempDir, intermediates go to a random directory outside the job's tempDir.
    val saveDir = tempDir.getOrElse("/tmp/retail/" + Random.alphanumeric.take(20).mkString("") + "/")
    val sortedDates: Array[String] = data.select(dateColumn)
      .distinct
      .sort(asc(dateColumn))
      .as[String]
      .collect

    // At least two distinct months are needed to form a consecutive pair. With one month,
    // sliding(2) yields a single-element window and dates(1) would fail.
    assert(sortedDates.length >= 2)

    var pivotedFrame = data
      .groupBy(groupColumn, dateColumn +: level: _*)
      .agg(collect_set(countColumn).as("set"))
      .groupBy(groupColumn, level: _*)
      .pivot(dateColumn)
      .agg(first("set"))

    pivotedFrame = sortedDates.foldLeft(pivotedFrame) { (df, dateCol) =>
      // A group with no sales in a month gets an empty set instead of null, so every consecutive
      // pair still yields an IOU value.
      df.withColumn(dateCol, when(col(dateCol).isNull, typedLit(Array())).otherwise(col(dateCol)))
    }.transform(persistToHDFS(saveDir + "pivotedFrame"))

    pivotedFrame = sortedDates.sliding(2)
      .foldLeft(pivotedFrame)((df, dates) => {
        // Pivoted columns are named by date, e.g. months 2021-01-01 and 2021-02-01 give
        // "iou_2021_01_01__2021_02_01"; the "__" separator and underscores are what the
        // firstPairDate parsing relies on.
        val iouColumnName = s"iou_${dates.mkString("__")}".replaceAllLiterally("-", "_")
        df.withColumn(iouColumnName, arrayIOU[String].apply(col(dates(0)), col(dates(1))))
          .withColumn(iouColumnName, when(col(iouColumnName).isNaN, lit(0.0d)).otherwise(col(iouColumnName)))
      }).drop(sortedDates: _*)

    val iouColumns = pivotedFrame.columns.filter(_.startsWith("iou_"))
    pivotedFrame.transform(unpivot(dateColumn + "_pair", "iou", iouColumns))
  }
}
