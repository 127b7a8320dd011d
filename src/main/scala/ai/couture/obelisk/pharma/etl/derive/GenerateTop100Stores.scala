/*
 * Loads store records from parquet, keeps rows ranked at most 100 with their location, branch code
 * and rank columns, and writes them as CSV and parquet. The storeData field carries data from load
 * through doTransformations to save, so they must run in that order.
 */
package ai.couture.obelisk.pharma.etl.derive

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col

object GenerateTop100Stores extends ArgumentsSetterUtils with BaseBlocks {

  var storeData: DataFrame = _

  override def load(): Unit = {
    storeData = ParquetToDF.getDF(Constants.STORE_DATA_PATH)
  }

  override def doTransformations(): Unit = {
    // A null rank fails the comparison, so that row is dropped.
    storeData = storeData
      .filter(col(STANDARD_COL_NAMES.RANK) <= 100)
      .select(STANDARD_COL_NAMES.ZONE, STANDARD_COL_NAMES.STATE, STANDARD_COL_NAMES.CITY,
        STANDARD_COL_NAMES.PINCODE, STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.RANK)
  }

  override def save(): Unit = {
    // coalesce(1) yields a single CSV part file; the parquet copy keeps the existing partitioning.
    DFToCSV.putDF(Constants.TOP100_STORE_DATA_PATH, storeData.coalesce(1))
    DFToParquet.putDF(Constants.TOP100_STORE_DATA_PATH_PARQUET, storeData)
  }
}
