/*
 * Reads a store master CSV, cleans it into standard columns and writes the result as Parquet. The
 * two fields carry data between steps, so load, doTransformations and save must run in that order.
 * Cleaning renames columns through the column map, collapses extra spaces, turns empty strings
 * into nulls, normalizes casing, parses dates and areas, and corrects a region spelling before
 * dropping duplicate rows.
 */
package ai.couture.obelisk.fmcg.etl.transform.stores

import ai.couture.obelisk.Utils.{applyFunction, mapEmptyStringsToNull, normalizeColumnNames, removeExtraSpaces, selectAndRename}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES.{CITY, OPENING_DATE, OPERATION_AREA, REGION, REGION_CODE, STORE_ID, STORE_NAME, STORE_STATUS}
import ai.couture.obelisk.fmcg.etl.TableColumnMaps.STORE_MASTER_COL_MAP_2
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.functions.{coalesce, col, initcap, lower, regexp_replace, to_date}
import org.apache.spark.sql.types.DoubleType

object TransformStores2 extends ArgumentsSetterUtils with BaseBlocks {

  private var storeMaster: DataFrame = _
  private var processedStoreMaster: DataFrame = _
  private val fixRegionNameMap = Map("Chhatisgarh" -> "Chhattisgarh")

  def load(): Unit = {
    storeMaster = CSVToDF.getDF(setInputPath("store_master", taskConfigs))
      .transform(normalizeColumnNames)
  }

  def doTransformations(): Unit = {
    // These are the renamed output names, so they can only be used after selectAndRename.
    val processedColumns = STORE_MASTER_COL_MAP_2.values.toSeq

    val dataset = storeMaster
      .transform(selectAndRename(STORE_MASTER_COL_MAP_2))
      .transform(applyFunction(c => functions.trim(removeExtraSpaces(c)), processedColumns))
      .transform(mapEmptyStringsToNull(processedColumns))
      .transform(applyFunction(functions.upper, Array(STORE_ID, REGION_CODE)))
      .transform(applyFunction(c => initcap(lower(c)), Array(STORE_NAME, REGION, CITY, STORE_STATUS)))
      .withColumn(OPENING_DATE, to_date(col(OPENING_DATE), "dd-MMM-yy"))
      .withColumn(OPERATION_AREA, regexp_replace(col(OPERATION_AREA), ",", "").cast(DoubleType))
      // Corrected region name where one is known, else the original value
      .withColumn(REGION, coalesce(functions.typedLit(fixRegionNameMap).apply(col(REGION)), col(REGION)))
      .distinct()

    processedStoreMaster = dataset
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("processed_store_master", "StoreMaster", taskConfigs), processedStoreMaster)
  }
}
