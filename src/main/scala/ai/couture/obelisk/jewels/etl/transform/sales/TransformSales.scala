/*
 * Reads the sales master CSV, cleans its columns and writes them to Parquet, following the load,
 * doTransformations and save steps from BaseBlocks. Header names are normalized first, then the
 * columns are selected and renamed through SALES_MASTER and every renamed column is
 * whitespace-cleaned. Private helpers parse coordinate strings in several notations into doubles.
 */
package ai.couture.obelisk.jewels.etl.transform.sales

import ai.couture.obelisk.Utils._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.jewels.etl.TableColumnMaps.SALES_MASTER
import org.apache.spark.sql.functions.{col, concat_ws, regexp_extract, regexp_replace}
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.{DataFrame, functions}

object TransformSales extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Set by load and read by doTransformations, while processedSales is set there and written by
   * save, so the three steps must run in that order.
   */
  private var rawSales: DataFrame = _
  private var processedSales: DataFrame = _

  /**
   * These are the output names after renaming, so the cleanup below covers every selected column.
   */
  private val processedColumns = SALES_MASTER.values.toSeq

  override def load(): Unit = {
    rawSales =
      CSVToDF.getDF(setInputPath("sales_master", taskConfigs), header = true, quote = "\"")
        .transform(normalizeColumnNames())
  }

  override def doTransformations(): Unit = {
    processedSales =
      // Each column has extra spaces removed, then is trimmed, and a string left empty becomes
      // null.
      rawSales
        .transform(selectAndRename(SALES_MASTER))
        .transform(applyFunction(c => mkEmptyStringNull(functions.trim(removeExtraSpaces(c))), processedColumns: _*))
  }

  override def save(): Unit =
    DFToParquet.putDF(setOutputPath("processed_sales", "ProcessedSales", taskConfigs), processedSales)

  // Tries DMS, directional and decimal notations and keeps the first that parses
  private def parseGeoCoordinate(column: String)(data: DataFrame): DataFrame = {

    // U+FFFD is swapped for DEG so that a garbled degree sign still matches the DMS pattern, and
    // coalesce keeps DMS over directional over decimal.
    data
      .withColumn(column, regexp_replace(col(column), "\uFFFD", "DEG"))
      .transform(parseDMSFormat(column, s"${column}_dms"))
      .transform(parseDirFormat(column, s"${column}_dir"))
      .transform(parseDecimalFormat(column, s"${column}_dec"))
      .withColumn(column,
        functions.coalesce(col(s"${column}_dms"),col(s"${column}_dir"), col(s"${column}_dec"))
      )
      .drop(s"${column}_dms", s"${column}_dir", s"${column}_dec")
  }

  private def parseDecimalFormat(column: String, formattedColumn: String)(data: DataFrame): DataFrame = {
    // Only unsigned digits-dot-digits match, e.g. "12.97" gives 12.97, while "12" or "-12.5" do
    // not.
    data
      .withColumn(formattedColumn, regexp_extract(col(column),"^(\\d+\\.\\d+)$",1).cast(DoubleType))
  }

  private def parseDMSFormat(column: String, formattedColumn: String )(data: DataFrame): DataFrame = {
    val dmsRegex = """(?i)(\d+)DEG(\d+)[\'|'](\d+[.]\d+)?["]?([NSEW])"""

    // The seconds group is optional, e.g. 12DEG58'30.5"N yields 12, 58 and 30.5.
    data
      .withColumn("degrees", regexp_extract(col(column), dmsRegex, 1).cast(DoubleType))
      .withColumn("minutes", regexp_extract(col(column), dmsRegex, 2).cast(DoubleType))
      .withColumn("seconds", regexp_extract(col(column), dmsRegex, 3).cast(DoubleType))
      .transform(combineCoordinatesColumns(_, "degrees", "minutes", "seconds", Option(formattedColumn)))
      .drop("degrees", "minutes", "seconds")
  }

  private def parseDirFormat(column: String, formattedColumn: String )(data: DataFrame): DataFrame = {
    val directionalRegex = """(?i)(\d+)((\.\d+)+)\b?[NO]"""

    // E.g. "77.59.46N" gives degrees 77 and part ".59.46", whose dots are stripped to "5946",
    // yielding 77.5946.
    data
      .withColumn("degrees", regexp_extract(col(column), directionalRegex, 1))
      .withColumn("part", regexp_extract(col(column), directionalRegex, 2))
      .withColumn("part", regexp_replace(col("part"), "\\.", ""))
      .withColumn(formattedColumn, concat_ws(".", col("degrees"), col("part")).cast(DoubleType))
      .drop("degrees", "part")

  }

}
