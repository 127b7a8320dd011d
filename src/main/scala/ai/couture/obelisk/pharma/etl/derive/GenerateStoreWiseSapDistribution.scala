/*
 * Counts the distinct SAP_IDs each store (BR_CODE) holds, both overall and within each product
 * category level from L3 down to L0, and writes the five counts to parquet. load reads the
 * inventory and product details into the object's fields, doTransformations builds the five
 * distributions from them, and save writes those, so the three must run in that order.
 */
package ai.couture.obelisk.pharma.etl.derive

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.countDistinct

object GenerateStoreWiseSapDistribution extends ArgumentsSetterUtils with BaseBlocks {
  var inventoryData: DataFrame = _
  var productDetails: DataFrame = _
  var storeWiseSapIdDistribution: DataFrame = _
  var storeL3WiseSapIdDistribution: DataFrame = _
  var storeL2WiseSapIdDistribution: DataFrame = _
  var storeL1WiseSapIdDistribution: DataFrame = _
  var storeL0WiseSapIdDistribution: DataFrame = _

  override def load(): Unit = {
    inventoryData = ParquetToDF.getDF(setInputPath("inventory_data", taskConfigs))
    // Keeping only the key and the category columns stops the join from bringing in any other
    // product columns.
    productDetails = ParquetToDF.getDF(setInputPath("product_details", taskConfigs)).select(SAP_ID, L0, L1, L2, L3)
  }

  override def doTransformations(): Unit = {
    // Repeated inventory rows for a medicine count once, e.g. rows (B1,S1), (B1,S1), (B1,S2) give
    // B1 a num_meds of 2.
    storeWiseSapIdDistribution = inventoryData.groupBy(BR_CODE).agg(countDistinct(SAP_ID).as("num_meds"))

    // The left join keeps inventory SAP_IDs with no product details, so they are counted under a
    // null category in each level.
    val inventoryDataWithCategory = inventoryData.join(productDetails, Seq(SAP_ID), "left")
    storeL3WiseSapIdDistribution = inventoryDataWithCategory.groupBy(BR_CODE, L3).agg(countDistinct(SAP_ID).as("num_meds"))

    storeL2WiseSapIdDistribution = inventoryDataWithCategory.groupBy(BR_CODE, L2).agg(countDistinct(SAP_ID).as("num_meds"))

    storeL1WiseSapIdDistribution = inventoryDataWithCategory.groupBy(BR_CODE, L1).agg(countDistinct(SAP_ID).as("num_meds"))

    storeL0WiseSapIdDistribution = inventoryDataWithCategory.groupBy(BR_CODE, L0).agg(countDistinct(SAP_ID).as("num_meds"))

  }

  override def save(): Unit = {
    // Each distribution field is null until doTransformations has run.
    DFToParquet.putDF(setOutputPath("store_wise_sap_dist", "storeWiseSapIdDistribution", taskConfigs), storeWiseSapIdDistribution)
    DFToParquet.putDF(setOutputPath("store_L3_wise_sap_dist", "storeL3WiseSapIdDistribution", taskConfigs), storeL3WiseSapIdDistribution)
    DFToParquet.putDF(setOutputPath("store_L2_wise_sap_dist", "storeL2WiseSapIdDistribution", taskConfigs), storeL2WiseSapIdDistribution)
    DFToParquet.putDF(setOutputPath("store_L1_wise_sap_dist", "storeL1WiseSapIdDistribution", taskConfigs), storeL1WiseSapIdDistribution)
    DFToParquet.putDF(setOutputPath("store_L0_wise_sap_dist", "storeL0WiseSapIdDistribution", taskConfigs), storeL0WiseSapIdDistribution)

  }
}
