/*
 * Reads a raw IQVIA global CSV, keeps nine columns under standard names, trims spacing, casts
 * revenue to double and drops rows with no SAP code, then writes two Parquet datasets: all
 * processed rows and only rows not flagged for exclusion. load fills rawIQVIA, doTransformations
 * fills both processed frames, and save writes them, so the three must run in that order.
 */
package ai.couture.obelisk.pharma.etl.transform.external

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.{Column, DataFrame, functions}
import org.apache.spark.storage.StorageLevel

object TransformIQVIAGlobal extends ArgumentsSetterUtils with BaseBlocks {

  /* raw data */
  private var rawIQVIA: DataFrame = _

  /* processed data */
  private var processedIQVIA: DataFrame = _
  private var processedIQVIANonExcluded: DataFrame = _

  private val IQVIA_REVENUE = "iqvia_revenue"
  private val ASSORTMENT_EXCLUSION = "assortment_exclusion"

  override def load(): Unit = {
    rawIQVIA = CSVToDF.getDF(setInputPath("raw_iqvia_global", taskConfigs))
      .transform(Utils.normalizeColumnNames)
  }

  override def doTransformations(): Unit = {
    val processColumnNames = Array(
      SAP_ID,
      PACK_DESCRIPTION,
      IQVIA_REVENUE,
      COMPANY,
      SUBGROUP,
      GROUP,
      SUPERGROUP,
      NFC_DESCRIPTION,
      ASSORTMENT_EXCLUSION
    )

    // select and toDF pair columns by position, so the nth raw column takes the nth standard name
    // and both lists must keep the same order.
    val dataset = rawIQVIA.select("sap_code", "pack_desc", "total_cumulative_sale", "company",
      "subgroup", "group", "supergroup", "nfc_desc", "assortment_exclusion")
      .toDF(processColumnNames: _*).distinct()

    val removeSpaces = (c: Column) => functions.trim(Utils.removeExtraSpaces(c))

    // Rows with a null SAP id are dropped too, since the negated contains gives null, and the
    // filter treats null as false.
    processedIQVIA = dataset
      .transform(Utils.applyFunction(removeSpaces, processColumnNames))
      .transform(Utils.applyFunction(_.cast(DoubleType), Array(IQVIA_REVENUE)))
      .filter(!functions.lower(functions.col(SAP_ID)).contains("no sap code"))
      .persist(StorageLevel.DISK_ONLY)

    // Rows with a null exclusion flag are kept here, as not excluded.
    processedIQVIANonExcluded = processedIQVIA
      .filter(functions.col(ASSORTMENT_EXCLUSION).isNull ||
        !functions.lower(functions.col(ASSORTMENT_EXCLUSION)).contains("exclude"))

    // The flag is dropped only after the filter above has read it, so both outputs end with the
    // same eight columns.
    processedIQVIA = processedIQVIA.drop(ASSORTMENT_EXCLUSION)
    processedIQVIANonExcluded = processedIQVIANonExcluded.drop(ASSORTMENT_EXCLUSION)
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("processed_iqvia", "ProcessedIQVIA", taskConfigs),
      processedIQVIA)
    DFToParquet.putDF(
      setOutputPath("processed_iqvia_non_excluded",
        "ProcessedIQVIANonExcluded", taskConfigs), processedIQVIANonExcluded)
  }
}
