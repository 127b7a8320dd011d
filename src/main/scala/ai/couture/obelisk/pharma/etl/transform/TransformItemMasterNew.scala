/*
 * Builds a cleaned product-details table by merging a raw item master CSV with an already
 * processed older item master in Parquet. load reads both inputs into the shared mutable fields,
 * doTransformations rewrites those fields in place, and save writes the result, so the three must
 * run in that order. The new data gets cleaned column names, renamed fields, normalised values,
 * parsed dates and numeric casts before a full outer join on SAP_ID. An intermediate result is
 * persisted under a temporary directory that save removes.
 */
package ai.couture.obelisk.pharma.etl.transform

import ai.couture.obelisk.Utils.{applyFunction, mapEmptyStringsToNull, setTempDir}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.ColumnFunctions.{renameMultipleColumns, lowerColumnNames}
import ai.couture.obelisk.commons.sql.FieldFunctions.lowerColumnValues
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.functions.{col, coalesce, lower, regexp_replace, to_date, trim}
import org.apache.spark.sql.types.DoubleType

object TransformItemMasterNew extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir = setTempDir(getClass)

  /**
   * Null until load runs; doTransformations reassigns these fields step by step, and save reads
   * the final value of processedProductDetails.
   */
  private var processedOldItemMaster, processedProductDetails: DataFrame = _
  private var itemMaster: DataFrame = _

  /**
   * Collapses any run of whitespace into one space, so "a \t  b" becomes "a b".
   */
  private val removeExtraSpaces: Column => Column = (c: Column) => regexp_replace(c, "\\s+", " ")

  /**
   * Keys are the cleaned CSV column names and values are the standard names used downstream and in
   * the join.
   */
  private val renameItemMasterMap = Map(ARTICLE -> SAP_ID,
    "rshli" -> R_SH_LI,
    "slife" -> S_LIFE,
    "brand" -> BRAND_CODE,
    "manufacturer_of_article" -> MFAC_CODE,
    "article_description" -> ITEM_NAME)

  override def load(): Unit = {
    processedOldItemMaster = ParquetToDF.getDF(setInputPath("processed_item_master_old", taskConfigs))
    itemMaster = CSVToDF.getDF(setInputPath("item_master", taskConfigs)).transform(lowerColumnNames)
  }

  override def doTransformations(): Unit = {

    //below three lines is to handle bad(dirty) data
    itemMaster = itemMaster.toDF(itemMaster.columns.map(_.trim): _*)
    // Column names are already lowercased on load, so "net weight (kg)" becomes "net weight kg"
    // here and "net_weight_kg" on the next line.
    itemMaster = itemMaster.toDF(itemMaster.columns.map(x => x.replaceAll("(?i)[^a-z0-9_\\s]", " ").trim.replaceAll("\\s+", " ")): _*)
    itemMaster = itemMaster.toDF(itemMaster.columns.map(_.replaceAll("\\s+", "_")): _*)

    processedProductDetails = itemMaster.select(ARTICLE, NET_WEIGHT, VALID_FROM, VALID_TO, OLD_ARTICLE_NO,
      LENGTH, WIDTH, HEIGHT, UNIT_OF_DIMENSION, "rshli", "slife", "brand", "manufacturer_of_article", "article_description")
      .transform(renameMultipleColumns(renameItemMasterMap))

    // Brand and manufacturer codes keep their case while every other column is lowercased. Commas
    // are stripped from R_SH_LI and S_LIFE so that "1,200" casts to 1200.0.
    processedProductDetails = processedProductDetails
      .transform(lowerColumnValues(processedProductDetails.columns.filterNot(Seq(BRAND_CODE, MFAC_CODE).contains(_))))
      .transform(applyFunction(c => removeExtraSpaces(trim(c)), processedProductDetails.columns))
      .transform(mapEmptyStringsToNull(_, processedProductDetails.columns))
      .transform(applyFunction(c => to_date(c, "dd.MM.yyyy"), Seq(VALID_FROM, VALID_TO)))
      .transform(applyFunction(c => regexp_replace(c, ",", ""), Seq(R_SH_LI, S_LIFE)))
      .transform(applyFunction(c => c.cast(DoubleType), Seq(NET_WEIGHT, LENGTH, WIDTH, HEIGHT, R_SH_LI, S_LIFE)))
      .distinct()
      .transform(DataFrameUtil.persistToHDFS(tempDir + "processedProductDetails1"))

    processedOldItemMaster = processedOldItemMaster
      .transform(lowerColumnValues(Seq(SAP_ID, ITEM_NAME, STATUS)))
      .transform(applyFunction(c => removeExtraSpaces(trim(c)), processedOldItemMaster.columns))

    // The full outer join keeps SAP_IDs found on only one side, and ITEM_NAME falls back to the
    // old name only where the new one is null. The zone filter that follows keeps null zones.
    processedProductDetails = processedProductDetails.withColumnRenamed(ITEM_NAME, ITEM_NAME + "_1")
      .join(processedOldItemMaster, Seq(SAP_ID), "full_outer")
      .withColumn(ITEM_NAME, coalesce(col(ITEM_NAME + "_1"), col(ITEM_NAME))).drop(ITEM_NAME + "_1")

    //Data cleaning
    processedProductDetails = processedProductDetails
      .filter(lower(col(ZONE)).isin("north", "south", "east", "west") || col(ZONE).isNull)
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("processed_product_details", "ProductDetailsNew", taskConfigs),
      processedProductDetails)
    // Runs after the write because the output still reads from the data persisted in the temporary
    // directory.
    HdfsUtils.delete(tempDir)
  }

}
