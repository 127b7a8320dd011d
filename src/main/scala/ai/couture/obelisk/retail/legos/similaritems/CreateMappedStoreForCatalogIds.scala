/*
 * Groups each catalog ID's stores under mapped store labels and writes the result as Parquet.
 * setArguments, load, doTransformations and save must run in that order, since each reads fields
 * the one before sets; doTransformations overwrites catalogIDStoreDF, which save writes.
 */
package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{CATALOGID, STORE}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object CreateMappedStoreForCatalogIds extends ArgumentsSetterUtils with BaseBlocks {

  var catalogIDStoreDF: DataFrame = _
  var staticStoreMapDF: DataFrame = _
  var storeMapKeys: Array[String] = _
  var storeMapValues: Array[String] = _
  private val spark = SparkConfig.getSparkSession()

  override def setArguments(): Unit = {
    storeMapKeys = setArgument("store_map_keys", Array("ajioStreet", "gap", "jiopoint","muji","avantra"))
    storeMapValues = setArgument("store_map_values", Array("street", "rilfnl", "rilfnl", "rilfnl", "rilfnl"))
  }

  def load(): Unit = {
    import spark.implicits._
    // zip pairs keys with values by position and drops any extra entries of the longer array.
    staticStoreMapDF = (storeMapKeys zip storeMapValues).toSeq.toDF(STORE, "mapped_store")
    catalogIDStoreDF = ParquetToDF.getDF(setInputPath("store_catalog"))
  }

  /**
   * A catalog ID sold in gap and muji gets one row with mapped_store rilfnl and a store_list
   * holding both; collect_set drops repeated stores.
   */
  def doTransformations(): Unit = {
    // Stores without a mapping keep their own name as the mapped store
    catalogIDStoreDF = catalogIDStoreDF
      .join(staticStoreMapDF,Seq(STORE),"left")
      .withColumn("mapped_store",when(col("mapped_store").isNull, col(STORE)).otherwise(col("mapped_store")))
      .groupBy(CATALOGID, "mapped_store")
      .agg(collect_set(col(STORE)).as("store_list"))
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("catalogid_mapped_store_path", "catalogIdMappedStorePath"), catalogIDStoreDF)
  }
}
