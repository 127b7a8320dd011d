/*
 * Cuts each store's ranked product list down to a per-store limit and attaches predicted minimum
 * and maximum quantities. setArguments must run before load, because load reads a different stats
 * file depending on the chosen constraint. load and doTransformations then share their data
 * through the mutable fields. The branch of doTransformations that matches the constraint fills
 * finalAssortment, which save writes with a column naming the configured algorithm. Intermediate
 * results are persisted under tempDir between steps.
 */
package ai.couture.obelisk.pharma.predict.ensemble

import ai.couture.obelisk.Utils.setTempDir
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils,  CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, lit, sum}

object GenerateFinalAssortment extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * Base for every intermediate persist path, which is built by appending a step name to it.
   */
  private val tempDir = setTempDir(this.getClass)
  /**
   * These fields stay null until load or doTransformations assigns them, so the phases must run in
   * order.
   */
  var assortment: DataFrame = _
  var quantityPrediction: DataFrame = _
  var detCogsMaster: DataFrame = _
  var storeWiseCostStats: DataFrame = _
  var storeWiseNumProductsStats: DataFrame = _
  var finalAssortment: DataFrame = _
  var constraint: String = _
  var constraintMetric: String = _
  var algorithm:String= _
  override def setArguments(): Unit = {
    // Selects both the stats file read in load and the trimming branch run in doTransformations.
    constraint = setArgument("constraint", "det_cogs",args = taskConfigs)
    // Used as a column-name prefix, so "avg" reads avg_stock_value under det_cogs or avg_num_meds
    // under num_products.
    constraintMetric = setArgument("constraint_metric", "avg",args = taskConfigs)
    algorithm= setArgument("algorithm", "MergedAssortmentWithXGBMaxQty",args = taskConfigs)
  }

  override def load(): Unit = {
    assortment = ParquetToDF.getDF(setInputPath("assortment",taskConfigs)).select(STANDARD_COL_NAMES.BR_CODE,STANDARD_COL_NAMES.SAP_ID,STANDARD_COL_NAMES.RANK)
    constraint match {
      case "det_cogs" =>
        storeWiseCostStats= CSVToDF.getDF(setInputPath("store_wise_cost_stats",taskConfigs),header = true)
      case "num_products" =>
        storeWiseNumProductsStats= CSVToDF.getDF(setInputPath("store_wise_num_prod_stats",taskConfigs),header = true)
      case _ =>
        // Any other constraint fails here, before any transformation runs.
        throw new IllegalArgumentException(s"Unsupported constraint type: $constraint")
    }
    quantityPrediction = ParquetToDF.getDF(setInputPath("quantity_prediction",taskConfigs)).select(STANDARD_COL_NAMES.BR_CODE,STANDARD_COL_NAMES.SAP_ID,"min_qty","max_qty")
    detCogsMaster = ParquetToDF.getDF(setInputPath("det_cogs_master",taskConfigs)).select(STANDARD_COL_NAMES.BR_CODE,STANDARD_COL_NAMES.SAP_ID,"det_cogs_amt")
  }

  override def doTransformations(): Unit = {
    val assortmentWithQuantityPath=tempDir+"assortmentWithQuantity"
    // The left join keeps every ranked product, and products without a prediction get 1 for both
    // min_qty and max_qty.
    var assortmentWithQuantityAndCost = assortment.join(quantityPrediction,Seq(STANDARD_COL_NAMES.BR_CODE,STANDARD_COL_NAMES.SAP_ID),"left").na.fill(1L, Seq("min_qty")).na.fill(1L, Seq("max_qty")).transform(DataFrameUtil.persistToHDFS(assortmentWithQuantityPath))
    val assortmentWithQuantityAndCostPath=tempDir+"assortmentWithQuantityAndCost"
    // A missing cost becomes 0.0, so that product adds nothing to its store's running total.
    assortmentWithQuantityAndCost = assortmentWithQuantityAndCost.join(detCogsMaster,Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID),"left")
      .na.fill(0.0, Seq("det_cogs_amt"))
      .select(
      STANDARD_COL_NAMES.BR_CODE,
        STANDARD_COL_NAMES.SAP_ID,
        STANDARD_COL_NAMES.RANK,
        "max_qty",
        "det_cogs_amt",
        "min_qty")
      .transform(DataFrameUtil.persistToHDFS(assortmentWithQuantityAndCostPath))

    constraint match {
      case "det_cogs" =>
        // running total per store, in rank order
        val rollingCost = Window.partitionBy(STANDARD_COL_NAMES.BR_CODE).
          orderBy(STANDARD_COL_NAMES.RANK).
          rowsBetween(Window.unboundedPreceding, Window.currentRow)

        // Example: ranks 1, 2 and 3 with cost times max_qty of 10×2, 5×4 and 30×1 give totals of
        // 20, 40 and 70.
        assortmentWithQuantityAndCost=assortmentWithQuantityAndCost
          .withColumn("total_cost", sum(col("det_cogs_amt") * col("max_qty")).over(rollingCost))
          .transform(DataFrameUtil.persistToHDFS(tempDir + "assortmentWithQuantityAndCost_2"))

        val constraintColumn = s"${constraintMetric}_stock_value"
        val filteredPath=tempDir + "assortmentWithQuantityAndCost_Filtered"
        // With a limit of 50 in the example, ranks 1 and 2 survive. The inner join drops stores
        // that have no cost stats row.
        assortmentWithQuantityAndCost=assortmentWithQuantityAndCost
          .join(storeWiseCostStats, Seq(STANDARD_COL_NAMES.BR_CODE))
          .filter(col("total_cost") <= col(constraintColumn))
          .transform(DataFrameUtil.persistToHDFS(filteredPath))

        finalAssortment=assortmentWithQuantityAndCost.select(STANDARD_COL_NAMES.BR_CODE,STANDARD_COL_NAMES.SAP_ID,"max_qty","min_qty")
          .withColumn("Algorithm",lit(algorithm))
      case _ =>
    }

    constraint match {
      case "num_products" =>
        val assortmentWithQuantityPath=tempDir+"assortmentWithQuantity"
        // Rebuilds the quantity join on its own, using the same fill rules and temp path as the
        // cost branch.
        val assortmentWithQuantity=assortment.join(quantityPrediction,Seq(STANDARD_COL_NAMES.BR_CODE,STANDARD_COL_NAMES.SAP_ID),"left")
          .na.fill(1L, Seq("min_qty")).na.fill(1L, Seq("max_qty")).transform(DataFrameUtil.persistToHDFS(assortmentWithQuantityPath))

        // For example, the metric "avg" selects the avg_num_meds column from the stats file.
        val constraintColumn = s"${constraintMetric}_num_meds"
        val limitedPath=tempDir+"limitedAssorment"
        // The filter keeps products whose rank is at most the store's limit.
        // The stats join also drops stores not listed.
        val assortmentWithQuantityAndMaxMeds = assortmentWithQuantity.join(storeWiseNumProductsStats, Seq(STANDARD_COL_NAMES.BR_CODE))
          .filter(col(STANDARD_COL_NAMES.RANK) <= col(constraintColumn))
          .transform(DataFrameUtil.persistToHDFS(limitedPath))
        // The output has the same columns as the cost branch, so save writes one schema for either
        // constraint.
        finalAssortment=assortmentWithQuantityAndMaxMeds.select(STANDARD_COL_NAMES.BR_CODE,STANDARD_COL_NAMES.SAP_ID,"max_qty","min_qty")
          .withColumn("Algorithm",lit(algorithm))
      case _ =>
    }

  }

  override def save(): Unit = {
    // Writes the rows kept by whichever branch ran, so this fails if doTransformations has not run
    // first.
    DFToParquet.putDF(setOutputPath("final_assortment_path","MergedAssortment",taskConfigs),finalAssortment)
  }

}
