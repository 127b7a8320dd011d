/*
 * Compares predicted probabilities with what actually happened in an evaluation window and counts
 * sold versus not-sold items per probability bin. setArguments reads and normalises the bin
 * bounds. load reads predictions, store and product details, sales and bounce data.
 * doTransformations labels each SAP_ID/BR_CODE pair, places each prediction in a bin and
 * aggregates the counts per bin and level combination. save writes one CSV and removes the temp
 * data. The methods share state through mutable vars, so each one relies on the earlier ones
 * having already set them.
 */
package ai.couture.obelisk.pharma.model.classification

import ai.couture.obelisk.Utils.initializeColumns
import ai.couture.obelisk.commons.io.{DFToCSV, ParquetToDF, HdfsUtils, SparkConfig}
import ai.couture.obelisk.commons.utils.DataFrameUtil.persistToHDFS
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.Utils
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES.{BR_CODE, CITY, DATE, DET_COGS_AMOUNT, L0, L1, L2, L3, NET_AMOUNT, PINCODE, SAP_ID, STATE, TOT_QTY, TRAN_DATE, TRAN_TYPE, ZONE}
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.expressions.Window

object GenerateProbabilityHistogram extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir = Utils.setTempDir(this.getClass)
  private val filterableColumns = Array(
    ZONE,
    STATE,
    CITY,
    BR_CODE,
    L0,
    L1,
    L2,
    L3
  )
  /**
   * Grouping columns; doTransformations later widens this to also include L0 to L3.
   */
  private var level: Array[String] = _
  private var lowerBounds: Array[Double] = _
  private var probabilityColumn: String = _
  private var evaluationStartDate: String = _
  private var evaluationEndDate: String = _
  private var target: String = _
  private var sales: DataFrame = _
  private var predictions: DataFrame = _
  private var storeDetails: DataFrame = _
  private var productDetails: DataFrame = _
  private var actual: DataFrame = _
  private var bounce: DataFrame = _

  override def setArguments(): Unit = {
    level = setArgument[Array[String]]("level", Array(BR_CODE))
    target = setArgument[String]("target", "is_sold")
    lowerBounds = {
      // Duplicate bounds are dropped and the rest sorted; the default gives 0.0, 0.1, …, 0.9.
      val bounds = setArgument[Array[Double]]("lower_bounds", (0 until 10).map(_ / 10d).toArray)
      bounds.distinct.sorted
    }
    probabilityColumn = setArgument[String]("probability_column", "probability")
    evaluationStartDate = setArgument[String]("evaluation_start_date", "2023-07-01")
    evaluationEndDate = setArgument[String]("evaluation_end_date", "2023-07-31")

    // Bins always start at 0.0; 1.0 is only ever an upper bound
    if (lowerBounds.head != 0.0) {
      lowerBounds = 0d +: lowerBounds
    }
    // For example, 0.2, 0.5, 1.0 becomes 0.0, 0.2, 0.5 once the leading 0.0 is added and the
    // trailing 1.0 is removed.
    if (lowerBounds.last == 1.0) {
      lowerBounds = lowerBounds.slice(0, lowerBounds.length - 1)
    }

    // Any other target would name a column that doTransformations never builds.
    require(Array("is_sold", "in_demand").contains(target),
      "Currently, only `is_sold` and `in_demand` are supported")
  }

  override def load(): Unit = {
    predictions = ParquetToDF.getDF(setInputPath("predictions"))
      .select((Array(SAP_ID, probabilityColumn) ++ level).map(functions.col): _*)
    storeDetails = ParquetToDF.getDF(setInputPath("store_details"))
      .select(BR_CODE, ZONE, STATE, CITY, PINCODE)
      .withColumn(ZONE, functions.lower(functions.col(ZONE)))
      .withColumn(STATE, functions.lower(functions.col(STATE)))
      .withColumn(CITY, functions.lower(functions.col(CITY)))
    productDetails = ParquetToDF.getDF(setInputPath("product_details"))
      .select(SAP_ID, L0, L1, L2, L3)
    // Keeps only sales rows with positive cost, quantity and amount, and with a transaction date
    // inside the inclusive evaluation window.
    sales = ParquetToDF.getDF(setInputPath("sales"))
      .filter(functions.col(DET_COGS_AMOUNT) > 0 && functions.col(TOT_QTY) > 0 && functions.col(NET_AMOUNT) > 0)
      .filter(functions.lower(functions.col(TRAN_TYPE)) === "sales" &&
        functions.col(TRAN_DATE).between(evaluationStartDate, evaluationEndDate))
    bounce = ParquetToDF.getDF(setInputPath("bounce"))
      .filter(functions.col(DATE).between(evaluationStartDate, evaluationEndDate))
  }

  override def doTransformations(): Unit = {
    val spark = SparkConfig.getSparkSession()
    import spark.implicits._

    // The outer join keeps pairs that only bounced; na.fill turns their missing flags into 0.
    // in_demand is 1 when the pair was sold or bounced. The inner joins drop pairs that lack
    // product or store details.
    actual = sales.select(SAP_ID, BR_CODE).distinct()
      .withColumn("is_sold", functions.lit(1))
      .join(bounce.select(SAP_ID, BR_CODE).distinct()
        .withColumn("is_bounce", functions.lit(1)), Seq(SAP_ID, BR_CODE),
        "outer")
      .na.fill(0l)
      .join(productDetails, Seq(SAP_ID))
      .join(storeDetails, Seq(BR_CODE))
      .withColumn("in_demand",
        functions.when(functions.col("is_sold") + functions.col("is_bounce") >= 1, functions.lit(1))
          .otherwise(0))
      .select((level ++ Array(SAP_ID, target)).map(functions.col): _*)
      .transform(persistToHDFS(tempDir + "actual"))

    // The left join keeps every prediction; those with no actual outcome get a target of 0 from
    // na.fill.
    predictions = predictions
      .join(actual, (level :+ SAP_ID).toSeq, "left")
      .na.fill(0l)
      .withColumn("lower_bound", functions.lit(0d))

    // Assign each prediction the highest lower bound its probability reaches
    for (lowerBound <- lowerBounds) {
      // The bounds are ascending, so the last match wins: with the default bounds, a probability
      // of 0.37 lands in 0.3.
      predictions = predictions.withColumn("lower_bound",
        functions.when(functions.col(probabilityColumn) >= lowerBound, functions.lit(lowerBound))
          .otherwise(functions.col("lower_bound")))
    }

    predictions = predictions
      .transform(persistToHDFS(tempDir + "predictions/1"))
    // Every bin for every level combination; the next lower bound is the upper bound, the last one ends at 1.0
    val exhaustiveBins = lowerBounds.toSeq.toDF("lower_bound")
      .withColumn("upper_bound",
        functions.lag("lower_bound", -1)
          .over(Window.partitionBy(functions.lit(1)).orderBy("lower_bound")))
      .na.fill(1d)
      .crossJoin(predictions.select(level.map(functions.col): _*).distinct())
      .transform(persistToHDFS(tempDir + "exhaustiveBins"))

    // The right join keeps empty bins as rows with a null SAP_ID and a target of 0, so their
    // counts come out as zero. The product join adds the category columns that are not already in
    // level.
    predictions = predictions
      .join(exhaustiveBins,
        Seq("lower_bound") ++ level,
        "right")
      .na.fill(0l, Seq(target))
      .join(productDetails
        .select(SAP_ID,
          (Array(L0, L1, L2, L3) diff level).distinct: _*),
        Seq(SAP_ID),
        "left")
      .transform(persistToHDFS(tempDir + "predictions/2"))

    // The grouping now also includes the product categories.
    level = (level ++ Array(L0, L1, L2, L3)).distinct

    // count(SAP_ID) ignores the null rows of empty bins. Filterable columns missing before
    // aggregation are passed to initializeColumns with "-".
    predictions = predictions
      .groupBy((Array("lower_bound", "upper_bound") ++ level).map(functions.col): _*)
      .agg(
        functions.sum(target).as("num_sold"),
        (functions.count(SAP_ID) - functions.sum(target)).as("num_not_sold")
      )
      .transform(initializeColumns(
        filterableColumns.diff(predictions.columns).distinct
          .map((_, "-"))
          .toMap))
      .select((filterableColumns ++ Array("lower_bound", "upper_bound", "num_sold", "num_not_sold"))
        .map(functions.col): _*)
      .transform(persistToHDFS(tempDir + "data"))

  }

  override def save(): Unit = {
    // coalesce(1) makes the CSV a single file.
    DFToCSV.putDF(setOutputPath("histogram_data", "Histogram"), predictions.coalesce(1))
    // Runs after the write because the output is still computed from the persisted temp data.
    HdfsUtils.delete(tempDir)
  }

}
