/*
 * Reads cross-sell interaction data from parquet, scores each product pairing by how often it
 * occurs together, and writes the scores back to parquet. load fills crossData and
 * doTransformations reads it to build outputDF. save then writes outputDF, so the three must run
 * in that order.
 */
package ai.couture.obelisk.retail.legos.archive.crosssell

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, countDistinct}

object GenerateCrossSellRecommendation extends ArgumentsSetterUtils with BaseBlocks {

  var crossData: DataFrame = _

  var outputDF: DataFrame = _

  var o2: DataFrame = _
  
  override def load(): Unit = {
    this.crossData = ParquetToDF.getDF(setInputPath("cross_data_input", taskConfigs))
  }

  override def doTransformations(): Unit = {

 val od = crossData.groupBy("interactionid")
    .agg(countDistinct(STANDARD_COL_NAMES.PRODUCTID)
    .as("ordercount")).filter(col("ordercount")>1)
    .select("interactionid")

    // Distinct interactions per product within each sp_brickid; this is the denominator of conf.
    val orderCount = crossData
      .groupBy(STANDARD_COL_NAMES.PRODUCTID,"sp_brickid")
      .agg(countDistinct("interactionid").as("count"))

    // Distinct interactions per product; after the rename below it becomes sp_count for the paired
    // product.
    val uniqueorderCount = crossData
      .groupBy(STANDARD_COL_NAMES.PRODUCTID)
      .agg(countDistinct("interactionid").as("count"))

    val paircount = crossData
      .groupBy(STANDARD_COL_NAMES.BRICKID,"sp_brickid","brickrank",
        STANDARD_COL_NAMES.PRODUCTID,"sp_productid")
      .agg(countDistinct("interactionid").as("paircount"))

    // Inner joins drop pairs that lack either count. Example: paircount 4 and count 8 give conf
    // 0.5, sp_count 10 gives lift 0.05, and netscore is 0.025.
    outputDF = paircount
      .join(orderCount,Seq(STANDARD_COL_NAMES.PRODUCTID,"sp_brickid"))
      .join(uniqueorderCount.withColumnRenamed(STANDARD_COL_NAMES.PRODUCTID,"sp_productid")
      .withColumnRenamed("count","sp_count"),"sp_productid")
      .withColumn("conf",col("paircount").cast("float")/col("count"))
      .withColumn("lift",col("conf")/col("sp_count"))
      .withColumn("netscore",col("conf")*col("lift"))
      .select(STANDARD_COL_NAMES.PRODUCTID,STANDARD_COL_NAMES.BRICKID,
        "brickrank","sp_productid","sp_brickid","netscore","conf","lift").distinct()
  }

  override def save(): Unit = {
    // Writes to the output path configured under "recommended_products".
    DFToParquet.putDF(setOutputPath("recommended_products", "recommended_products", taskConfigs), outputDF)
  }

}
