/*
 * Reads the unified catalogue parquet, keeps a fixed column subset, and writes one row per
 * distinct L1 name found in l1l2l3_category, partitioned by vertical_code. load, doTransformations
 * and save share the catalogueAttributesData var, so they must run in that order.
 */
package ai.couture.obelisk.search.etl.fetch

import ai.couture.obelisk.commons.io.{ParquetToDF, ArgumentsSetterUtils}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, explode, udf}

object DeriveL1LevelCatalogueData extends ArgumentsSetterUtils with BaseBlocks {
  var catalogueAttributesData: DataFrame = _
  var L1_LEVEL_CATALOGUE_COLUMNS = Array("vertical_code", "objectID", "display_name", "key_features", "designed_for",
    "manufacturer_name", "brand", "primary_author_name", "design", "vehicle_model_name", "color", "l1l2l4_category",
    "generic_name", "vehicle_brand", "size", "suitable_for", "material", "product_type", "color_family", "style",
    "ingredients", "shape", "body_design", "l1l2l3_category", "free_char")

  // Distinct L1 names: the part of each category entry before the first ':'
  val getL1Names = udf((arr: Seq[String]) => arr.map(x => x.split(":")(0)).toSet.toSeq)

  override def load(): Unit = {
    catalogueAttributesData = ParquetToDF.getDF(setInputPath("unified_catalogue", taskConfigs))
  }

  override def doTransformations(): Unit = {
    catalogueAttributesData = catalogueAttributesData.select(L1_LEVEL_CATALOGUE_COLUMNS.map(colName => col(colName)): _*)
    // For example, ["A:x:y", "A:z", "B:q"] becomes ["A", "B"].
    catalogueAttributesData = catalogueAttributesData.withColumn("l1_name", getL1Names(col("l1l2l3_category")))
    // Rows whose l1_name array is empty or null are dropped here.
    catalogueAttributesData = catalogueAttributesData.withColumn("l1_name", explode(col("l1_name")))
  }

  override def save(): Unit = {
    // Repartitioning by vertical_code puts each vertical's rows in one task, so each output
    // directory gets few files, each capped at 100000 rows.
    catalogueAttributesData.repartition(col("vertical_code")).write
      .partitionBy("vertical_code")
      .option("maxRecordsPerFile", 100000L)
      .parquet(setOutputPath("split_l1_level_catalogue", taskConfigs))
  }
}
