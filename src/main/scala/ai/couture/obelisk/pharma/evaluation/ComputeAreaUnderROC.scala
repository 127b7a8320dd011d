/*
 * Scores predicted probabilities against actual sales and bounces within an evaluation date
 * window, producing one AUC per group of the configured level columns. `setArguments` must run
 * first, because `load` and `doTransformations` rely on the dates, level, target and probability
 * column it sets. `load` reads the parquet inputs into the shared fields, `doTransformations`
 * builds per-store product actuals and joins them onto the predictions, and `save` writes the AUCs
 * as CSV.
 */
package ai.couture.obelisk.pharma.evaluation

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.pharma.evaluation.utils.AreaUnderROC
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.functions.{col, lit, lower, when}
import org.apache.spark.sql.DataFrame

object ComputeAreaUnderROC extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Holds the persisted intermediate tables; `save` deletes it after writing.
   */
  private val tempDir = Utils.setTempDir(this.getClass)

  private var probabilityColumn: String = _
  private var evaluationStartDate: String = _
  private var evaluationEndDate: String = _
  private var target: String = _
  /**
   * Grouping columns: each distinct combination gets its own AUC, and the same columns are join
   * keys alongside SAP_ID.
   */
  private var level: Array[String] = _

  private var predictions: DataFrame = _
  private var sales: DataFrame = _
  private var storeDetails: DataFrame = _
  private var productDetails: DataFrame = _
  private var aucDF: DataFrame = _
  private var bounce: DataFrame = _

  // $COVERAGE-OFF$
  override def setArguments(): Unit = {
    probabilityColumn = setArgument("probability_column", "prob", args = taskConfigs)
    level = setArgument("level", Array(BR_CODE), args = taskConfigs)
    target = setArgument("target", "is_sold", args = taskConfigs)
    evaluationStartDate = setArgument("evaluation_start_date", "2023-07-01", args = taskConfigs)
    evaluationEndDate = setArgument("evaluation_end_date", "2023-07-31", args = taskConfigs)

    require(Array("is_sold", "in_demand").contains(target), "Currently, only `is_sold` and `in_demand` are supported")
    // SAP_ID is always appended to the join keys, so keeping it in level would group a single
    // product per AUC.
    require(!level.contains(SAP_ID), "level should not contain sap_id as predictions are made for each sap_id in a level")
  }

  override def load(): Unit = {
    predictions = ParquetToDF.getDF(setInputPath("predictions", taskConfigs))
      .select((level ++ Array(SAP_ID, probabilityColumn)).map(colName => col(colName)): _*)

    // Keeps only positive-valued sales rows; `between` includes both the start and the end date.
    sales = ParquetToDF.getDF(setInputPath("sales", taskConfigs)).filter(
      (lower(col("tran_type")) === "sales") &&
        (col("det_cogs_amt") > 0) &&
        (col("net_amount") > 0) &&
        (col("tot_qty") > 0) &&
        (col("tran_date").between(evaluationStartDate, evaluationEndDate))
    )

    storeDetails = ParquetToDF.getDF(setInputPath("store_details", taskConfigs))
      .withColumn(ZONE, lower(col(ZONE)))
      .withColumn(STATE, lower(col(STATE)))
      .withColumn(CITY, lower(col(CITY)))
      .select(BR_CODE, ZONE, STATE, CITY, PINCODE)

    bounce = ParquetToDF.getDF(setInputPath("bounce", taskConfigs)).filter(
      col(DATE).between(evaluationStartDate, evaluationEndDate)
    )

    productDetails = ParquetToDF.getDF(setInputPath("product_details", taskConfigs))
      .select(SAP_ID, L0, L1, L2, L3)
  }

  /**
   * The outer join plus `na.fill(0L)` sets a missing flag to 0, so a pair that bounced but never
   * sold gets is_sold 0 and is_bounce 1, giving in_demand 1. The inner joins drop pairs lacking
   * store or product details.
   */
  override def doTransformations(): Unit = {
    // Actuals: a product is in demand at a store if it was sold or bounced there
    val dataset = sales
      .select(BR_CODE, SAP_ID)
      .distinct
      .withColumn("is_sold", lit(1))
      .join(
        bounce.select(BR_CODE, SAP_ID).distinct.withColumn("is_bounce", lit(1)),
        Seq(SAP_ID, BR_CODE),
        "outer"
      )
      .na.fill(0L)
      .join(storeDetails, Seq(BR_CODE))
      .join(productDetails, Seq(SAP_ID))
      .withColumn("in_demand", when(col("is_sold")+col("is_bounce") >= 1, lit(1)).otherwise(0))
      .select((level ++ Array(SAP_ID, target)).map(colName => col(colName)): _*)

    // `sales` is reused to hold the persisted actuals.
    sales = dataset.transform(DataFrameUtil.persistToHDFS(tempDir + "actual"))

    // The left join keeps every prediction, and unmatched pairs get target 0, making them
    // negatives in the AUC.
    aucDF = predictions
      .join(sales,
        level ++ Array(SAP_ID),
        "left"
      )
      .na.fill(0L, Seq(target))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "evaluation"))
      .groupBy(level.map(colName => col(colName)): _*)
      .agg(new AreaUnderROC.AUCUnderROC(target, probabilityColumn).toColumn.as("auc"))

  }

  override def save(): Unit = {
    // `coalesce(1)` writes a single CSV file, and the temp directory is deleted only after that
    // write.
    DFToCSV.putDF(setOutputPath("auc", "AUCUnderROC", taskConfigs), aucDF.coalesce(1))
    HdfsUtils.delete(tempDir)
  }

  // $COVERAGE-ON$
}
