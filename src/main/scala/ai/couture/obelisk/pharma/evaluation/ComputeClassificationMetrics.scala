package ai.couture.obelisk.pharma.evaluation

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.pharma.evaluation.utils.ClassificationMetrics
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit, lower, when}

/**
 * Computes classification metrics over a range of prediction thresholds.
 *
 * Arguments:
 *    evaluation_start_date - starting date to compute metrics
 *    evaluation_end_date - end date to compute metrics
 *    probability_column - column in the predictions dataframe with the predicted scores, defaults to prob
 *    target - actual labels column to compare predictions to. One of [is_sold, in_demand]. Defaults to is_sold
 *    level - aggregation level at which the metrics have to be computed, defaults to [BR_CODE]. sap_id should not be included, as predictions are made for each sap_id in a level.
 *    f1_precision_weight - weight of precision in f1 score. defaults to 0.5
 *    f1_recall_weight - weight of recall in f1 score. defaults to 0.5
 *    probability_thresholds - thresholds at which predictions are evaluated, defaults to 0.00 to 0.99 in steps of 0.01
 */
object ComputeClassificationMetrics extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir = Utils.setTempDir(this.getClass)

  private var probabilityColumn: String = _
  private var evaluationStartDate: String = _
  private var evaluationEndDate: String = _
  private var target: String = _
  private var level: Array[String] = _
  private var f1PrecisionWeight: Double = _
  private var f1RecallWeight: Double = _
  private var probabilityThresholds: Array[Double] = _
  private var predictions: DataFrame = _
  private var sales: DataFrame = _
  private var storeDetails: DataFrame = _
  private var productDetails: DataFrame = _
  private var actual: DataFrame = _
  private var metrics: DataFrame = _
  private var bounce: DataFrame = _

  override def setArguments(): Unit = {
    evaluationStartDate = setArgument("evaluation_start_date", "2023-07-01")
    evaluationEndDate = setArgument("evaluation_end_date", "2023-07-31")
    probabilityColumn = setArgument("probability_column", "prob")
    target = setArgument("target", "is_sold")
    level = setArgument("level", Array(STANDARD_COL_NAMES.BR_CODE))
    f1PrecisionWeight = setArgument("f1_precision_weight", 0.5)
    f1RecallWeight = setArgument("f1_recall_weight", 0.5)
    // Default is 100 thresholds: 0.0, 0.01, ..., 0.99.
    probabilityThresholds = setArgument("probability_thresholds", (0 until 100).map(_ / 100.0).toArray)

    // Rejected because sap_id is always appended to the level columns in the join keys and selects
    // below, so it would appear twice.
    require(!level.contains(STANDARD_COL_NAMES.SAP_ID), "level should not contain sap_id as predictions are made for each sap_id in a level")
    require(Array("is_sold", "in_demand").contains(target), "Currently, only `is_sold` and `in_demand` are supported")
  }

  override def load(): Unit = {

    // Only rows with positive cost, amount and quantity, a case-insensitive "sales" type, and a
    // date inside the inclusive window count as sold.
    sales = ParquetToDF.getDF(setInputPath("sales", taskConfigs))
      .filter((col("det_cogs_amt") > 0) && (col("net_amount") > 0) && (col("tot_qty") > 0))
      .filter((lower(col("tran_type")) === "sales") && col("tran_date").between(evaluationStartDate, evaluationEndDate))

    val predictionsBase = ParquetToDF.getDF(setInputPath("predictions", taskConfigs))
      .select((Array(STANDARD_COL_NAMES.SAP_ID, probabilityColumn) ++  level).map(col): _*)

    val predictionsPath = tempDir + "predictions"
    predictions = predictionsBase.transform(df => DataFrameUtil.persistToHDFS(predictionsPath, df))

    // Zone, state and city are lowercased so that grouping by them ignores case.
    storeDetails = ParquetToDF.getDF(setInputPath("store_details", taskConfigs))
      .withColumn(STANDARD_COL_NAMES.CITY, lower(col(STANDARD_COL_NAMES.CITY)))
      .withColumn(STANDARD_COL_NAMES.STATE, lower(col(STANDARD_COL_NAMES.STATE)))
      .withColumn(STANDARD_COL_NAMES.ZONE, lower(col(STANDARD_COL_NAMES.ZONE)))
      .select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.ZONE, STANDARD_COL_NAMES.STATE, STANDARD_COL_NAMES.CITY, STANDARD_COL_NAMES.PINCODE)

    productDetails = ParquetToDF.getDF(setInputPath("product_details", taskConfigs))
      .select(STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.L0, STANDARD_COL_NAMES.L1, STANDARD_COL_NAMES.L2, STANDARD_COL_NAMES.L3)

    bounce = ParquetToDF.getDF(setInputPath("bounce", taskConfigs))
      .filter(col(STANDARD_COL_NAMES.DATE).between(evaluationStartDate, evaluationEndDate))
  }

  override def doTransformations(): Unit = {

    // The outer join plus na.fill(0) sets is_bounce to 0 for pairs that were only sold, and
    // is_sold to 0 for pairs that only bounced. in_demand is 1 when either flag is set. The inner
    // joins then drop pairs that have no store or product row.
    val actualBase = sales.select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID).distinct().withColumn("is_sold", lit(1))
      .join(bounce.select(STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.BR_CODE).distinct().withColumn("is_bounce", lit(1)), Seq(STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.BR_CODE), "outer").na.fill(0)
      .join(storeDetails, Seq(STANDARD_COL_NAMES.BR_CODE))
      .join(productDetails, Seq(STANDARD_COL_NAMES.SAP_ID))
      .withColumn("in_demand", when(col("is_sold") + col("is_bounce") >= 1, lit(1)).otherwise(0))
      .select((level ++ Array(STANDARD_COL_NAMES.SAP_ID, target)).map(col): _*)

    val actualPath = tempDir + "actual"
    actual = actualBase.transform(df => DataFrameUtil.persistToHDFS(actualPath, df))

    val metricsObj = ClassificationMetrics
      .setLevel(level)
      .setActualColumn(target)
      .setPredictedColumn("predicted")
      .setF1ScoreWeights(f1PrecisionWeight, f1RecallWeight)

    // The right join keeps every prediction. Predictions with no actual row get the target filled
    // with 0 and are scored as negatives.
    val evaluationBase = actual.join(predictions, level ++ Array(STANDARD_COL_NAMES.SAP_ID), "right")
      .na.fill(0, Seq(target))
      .select((level ++ Array(STANDARD_COL_NAMES.SAP_ID, probabilityColumn, target)).map(col): _*)

    val evaluationPath = tempDir + "evaluation"
    // This frame is reread by every threshold job.
    val evaluationDF = evaluationBase.transform(df => DataFrameUtil.persistToHDFS(evaluationPath, df))

    // each threshold's metrics are written to its own partition directory, then read back together
    probabilityThresholds.par.foreach { threshold =>
      // The comparison is strict, so a score equal to the threshold counts as negative. At 0.0,
      // every score above zero is predicted positive.
      evaluationDF
        .withColumn("predicted", col(probabilityColumn) > threshold)
        .transform(df => metricsObj.computeMetrics(df))
        .repartition(1)
        .write.mode("overwrite").parquet(tempDir + s"metrics/threshold=$threshold")
    }

    // Spark partition discovery turns each threshold=... directory into a threshold column.
    metrics = ParquetToDF.getDF(tempDir + "metrics")
  }

  override def save(): Unit = {
    DFToCSV.putDF(setOutputPath("metrics", "ClassificationMetrics", taskConfigs), metrics.coalesce(1))
    // This delete must come after putDF, because metrics still reads its data from files under
    // tempDir.
    HdfsUtils.delete(tempDir)
  }
}
