/*
 * Reads the store master CSV, keeps and renames the columns listed in STORE_MASTER_COL_MAP_1,
 * cleans their text, drops exact duplicate rows and writes the result as Parquet. The two private
 * fields pass the data from load to doTransformations to save, so those steps must run in that
 * order.
 */
package ai.couture.obelisk.fmcg.etl.transform.stores

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.fmcg.etl.TableColumnMaps.STORE_MASTER_COL_MAP_1
import ai.couture.obelisk.Utils._
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{initcap, lower, trim, upper}
import org.apache.spark.sql.types.IntegerType

object TransformStores1 extends ArgumentsSetterUtils with BaseBlocks {
  private var storeMaster: DataFrame = _
  private var processedStoreMaster: DataFrame = _

  override def load(): Unit = {
    storeMaster = CSVToDF.getDF(setInputPath("store_master")(taskConfigs))
      .transform(normalizeColumnNames)
  }

  override def doTransformations(): Unit = {

    // The map's values are the renamed column names, so cleaning touches only the selected
    // columns.
    val processedColumns = STORE_MASTER_COL_MAP_1.values.toSeq
    // Trimming runs before the empty-string step, so a value of only spaces is already empty when
    // empty strings are handled.
    processedStoreMaster = storeMaster
      .transform(selectAndRename(STORE_MASTER_COL_MAP_1))
      .transform(applyFunction(c => trim(removeExtraSpaces(c)), processedColumns))
      .transform(mapEmptyStringsToNull(processedColumns))
      .transform(applyFunction(upper, Array(STORE_ID, REGION_CODE)))
      .transform(applyFunction(c => initcap(lower(c)), Array(STORE_NAME, REGION, CITY, AREA_CLASS, STORE_CLASS, STORE_STATUS)))
      .transform(applyFunction(_.cast(IntegerType), Array(TOTAL_BAYS)))
      .distinct() //all columns are considered while removing duplicates
  }

  override def save(): Unit = {

    DFToParquet.putDF(
      setOutputPath("processed_store_master", "StoreMaster")(taskConfigs),
      processedStoreMaster
    )

  }

}
