/*
 * Trims each branch's product predictions to a count derived from how many distinct products that
 * branch stocks, either per L3 category or for the whole branch. setArguments reads the mode flag,
 * the branch threshold and the ranking column, and load reads the product-to-L3 map, the store
 * list, inventory and predictions. doTransformations counts inventory products per branch and per
 * branch/L3, attaches those counts to the predictions, then re-ranks and cuts them. State passes
 * through the object's vars, so load, doTransformations and save must run in that order.
 */
package ai.couture.obelisk.pharma.predict.baseline

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.io.DFToParquet
import ai.couture.obelisk.commons.io.ParquetToDF
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType

/**
 * Redistributes predictions into their constituent L3 at the branch level using inventory
 * proportions as a prior.
 */
object GetPredictionsInInventoryFraction extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Each of these stays null until load or doTransformations assigns it; save reads only res.
   */
  var itemMaster, top100Stores, inventory, predictions, branchL3Fraction, res,
  predictionsWithFraction, branchDistribution: DataFrame = _
  /**
   * If l3 -> branch/L3 level prior (current inventory counts, not sales)
   * else -> branch level prior
   */
  var l3DistributionFlag, criterionCol: String = _
  /**
   * Lower bound applied to a branch's distinct-product count before it is used as a cap.
   */
  var brThreshold: Int = _

  override def setArguments(): Unit = {
    l3DistributionFlag = setArgument("l3_distribution_flag", "l3")(implicitly, taskConfigs)
    brThreshold = setArgument("br_threshold", 6000)(implicitly, taskConfigs)
    criterionCol = setArgument("criterion_col", "pastSales")(implicitly, taskConfigs)
  }

  override def load(): Unit = {
    itemMaster = ParquetToDF.getDF(Constants.PRODUCT_DETAILS)
      .select(Constants.STANDARD_COL_NAMES.SAP_ID, Constants.STANDARD_COL_NAMES.L3)

    //TODO change these store codes to new se store codes
    top100Stores =
      ParquetToDF.getDF(setInputPath("stores_path", taskConfigs))
        .select(
          Constants.STANDARD_COL_NAMES.ZONE,
          Constants.STANDARD_COL_NAMES.STATE,
          Constants.STANDARD_COL_NAMES.CITY,
          Constants.STANDARD_COL_NAMES.PINCODE,
          Constants.STANDARD_COL_NAMES.BR_CODE
        )

    inventory = ParquetToDF.getDF(setInputPath("inventory_path", taskConfigs))

    /**
     * Columns - Algorithm, branchCode, sapID, rank, min_qty, max_qty
     */
    predictions = ParquetToDF.getDF(setInputPath("predictions_file_path", taskConfigs))

  }

  override def doTransformations(): Unit = {

    // The inner joins drop inventory rows whose branch is not in the stores file or whose sapID
    // has no item-master entry, so the counts below cover only those stores and products.
    inventory = inventory.join(top100Stores, Seq(Constants.STANDARD_COL_NAMES.BR_CODE), "inner")
      .join(itemMaster, Seq(Constants.STANDARD_COL_NAMES.SAP_ID), "inner")

    branchL3Fraction = inventory
      .groupBy(Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.L3)
      .agg(countDistinct(Constants.STANDARD_COL_NAMES.SAP_ID).as("total_sap_ids"))

    branchDistribution = inventory.groupBy(Constants.STANDARD_COL_NAMES.BR_CODE)
      .agg(countDistinct(Constants.STANDARD_COL_NAMES.SAP_ID).as("total_sap_ids_branch"))

    // The inner joins drop predictions with no item-master L3 and predictions whose branch/L3 has
    // no inventory. The branch count is floored at brThreshold, fraction is the L3's share of the
    // branch's real count, and new_L3_qty scales that share by the floored count, rounds up and
    // adds 5. Example: 30 of 1200 products, threshold 6000 gives 0.025 × 6000 = 150, so 155.
    predictionsWithFraction = predictions.join(itemMaster, Seq(Constants.STANDARD_COL_NAMES.SAP_ID), "inner")
      .join(branchL3Fraction, Seq(Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.L3), "inner")
      .join(branchDistribution, Seq(Constants.STANDARD_COL_NAMES.BR_CODE), "inner")
      .withColumn("total_sap_ids_branch_max",
        when(col("total_sap_ids_branch") < brThreshold, brThreshold)
        .otherwise(col("total_sap_ids_branch")))
      .withColumn("fraction", col("total_sap_ids").cast(DoubleType) / col("total_sap_ids_branch"))
      .withColumn("new_L3_qty", ceil(col("fraction") * col("total_sap_ids_branch_max")) + lit(5)) //TODO remove this + 5
      .transform(Utils.saveNLoadDF(s"/data/retail/pharma/processed/tmp/1/predictionsWithFraction_$l3DistributionFlag"))

    // For "l3", predictions are renumbered by ascending rank within each branch/L3 and only the
    // first new_L3_qty are kept; distinct then merges identical output rows.
    if (l3DistributionFlag == "l3") {
      res = predictionsWithFraction
        .withColumn("reRank", row_number()
          .over(Window.partitionBy(Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.L3)
            .orderBy("rank"))).drop("rank")
        .withColumnRenamed("reRank", "rank")
        .filter(col("rank") <= col("new_L3_qty"))
        .select("Algorithm", Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.SAP_ID, "min_qty", "max_qty").distinct()

    } else {
      // For any other flag, rows are numbered across the whole branch by criterionCol descending,
      // so that column must exist in the joined data, and at most the floored branch count is
      // kept.
      res = predictionsWithFraction
        .withColumn("reRank", row_number()
          .over(Window.partitionBy(Constants.STANDARD_COL_NAMES.BR_CODE)
            .orderBy(desc(criterionCol)))).drop("rank")
        .withColumnRenamed("reRank", "rank")
        .filter(col("rank") <= col("total_sap_ids_branch_max"))
        .select("Algorithm", Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.SAP_ID, "min_qty", "max_qty").distinct()
    }
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("inventory_based_predictions", "inventory_based_predictions", taskConfigs), res)
  }

}
