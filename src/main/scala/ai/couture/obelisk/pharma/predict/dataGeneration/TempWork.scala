/*
 * Reads widget rows from Parquet, groups them per USER_ID, source and timestamp into a Widgets
 * array of id, optionsCode and store structs, and writes the result as JSON. All the work happens
 * in doTransformations, while the other hooks do nothing.
 */
package ai.couture.obelisk.pharma.predict.dataGeneration

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToJSON, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.functions.{col, collect_list, struct}

object TempWork extends ArgumentsSetterUtils with BaseBlocks {
  override def setArguments(): Unit = {}

  override def load(): Unit = {}

  override def doTransformations(): Unit = {

    val largeFullLoad = ParquetToDF.getDF( "/data/ecomm/storefront/processed/ULW/temp/largeFullLoad")

    val groupedDF = largeFullLoad.groupBy("USER_ID","source","timestamp").agg(collect_list(struct("id","optionsCode","store")).alias("Widgets"))

    val resultDF = groupedDF.select(col("USER_ID"),col("source"),col("timestamp"),col("Widgets"))

    // coalesce(1) merges the data into one partition, so a single JSON part file is written.
    DFToJSON.putDF("/data/ecomm/storefront/processed/ULW/output/testOutput/large/fullLoad" ,resultDF.coalesce(1))

  }

  override def save(): Unit = {}

}
