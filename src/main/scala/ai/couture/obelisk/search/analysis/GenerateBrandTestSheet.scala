/*
 * Turns a brands parquet table into a one-file CSV test sheet with one Phrase Checker row for each
 * brand counted more than 10 times. load fills the shared Brands field, doTransformations reshapes
 * it and save writes it, so they must run in that order.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit}

object GenerateBrandTestSheet extends ArgumentsSetterUtils with BaseBlocks {
  var Brands: DataFrame = _

  override def load(): Unit = {
    Brands = ParquetToDF.getDF(setInputPath("brands", taskConfigs))
  }

  override def doTransformations(): Unit = {
    // The filter is strict: a count of 10 is dropped and 11 is kept. brandname fills Group_id,
    // Query and Primary_Parameter and is then dropped.
    Brands = Brands.filter(col("count") > 10)
      .select("brandname")
      .withColumn("Group_id", col("brandname"))
      .withColumn("Query", col("brandname"))
      .withColumn("DeltaIssueType", lit(""))
      .withColumn("Checker_Module", lit("Phrase Checker"))
      .withColumn("Operator", lit("Regex Equal"))
      .withColumn("Primary_Parameter", col("brandname"))
      .withColumn("Secondary_Parameter", lit(""))
      .withColumn("To_be_checked", lit("1"))
      .drop("brandname")
  }

  override def save(): Unit = {
    // coalesce(1) leaves one partition, so the sheet is written as a single file.
    DFToCSV.putDF(setOutputPath("brands_test_sheet", "BrandsTestingSheet", taskConfigs), Brands.coalesce(1))
  }
}
