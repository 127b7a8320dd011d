/*
 * Builds one monthly online sales table from three differently shaped CSV sources and a
 * SAP-to-NM-code mapping. setArguments records the input paths. load reads each source into the
 * standard columns with a MONTH date, then asserts every source has rows and no two share a month.
 * doTransformations unions the sources, cleans the measures, drops rows without an NM code, sums
 * quantity and amount per month, pincode, code and item, and attaches SAP IDs. Steps share state
 * only through the mutable fields, so they must run setArguments, load, doTransformations, save.
 */
package ai.couture.obelisk.pharma.etl.transform

import ai.couture.obelisk.Utils.{applyFunction, mapEmptyStringsToNull, normalizeColumnNames, removeExtraSpaces, setTempDir}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, HdfsUtils, SparkConfig}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES.{ITEM_NAME, MONTH, NET_AMOUNT, NM_CODE, PINCODE, SAP_ID, TOT_QTY}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.{col, lit, sum, to_date, trim, when}
import org.apache.spark.sql.types.DoubleType

import java.time.Month
import java.time.format.DateTimeFormatter
import scala.util.Try

object TransformOnlineSales extends ArgumentsSetterUtils with BaseBlocks {
  private val tempDir = setTempDir(this.getClass)
  val spark: SparkSession = SparkConfig.getSparkSession()
  /**
   * Null until setArguments runs; the read helpers use them.
   */
  private var onlineSalesV1Path, onlineSalesV2Path, onlineSalesV3Path: String = _
  private var onlineSalesV1, onlineSalesV2, onlineSalesV3, sapToNmCodeMap, processedOnlineSales: DataFrame = _

  override def setArguments(): Unit = {
    onlineSalesV1Path = setInputPath("raw_online_sales_v1")
    onlineSalesV2Path = setInputPath("raw_online_sales_v2")
    onlineSalesV3Path = setInputPath("raw_online_sales_v3")
  }

  override def load(): Unit = {
    import spark.implicits._
    onlineSalesV1 = readOnlineSalesV1.transform(DataFrameUtil.persistToHDFS(tempDir + "onlineSalesV1"))
    onlineSalesV2 = readOnlineSalesV2.transform(DataFrameUtil.persistToHDFS(tempDir + "onlineSalesV2"))
    onlineSalesV3 = readOnlineSalesV3.transform(DataFrameUtil.persistToHDFS(tempDir + "onlineSalesV3"))
    sapToNmCodeMap = CSVToDF.getDF(setInputPath("sap_to_nm_code_map"))
      .select("SAP Article Code2", "c_nmcode")
      .toDF(SAP_ID, NM_CODE)
      .distinct()
      .na.drop()
    // Each isEmpty launches a Spark job; an empty source stops the run here.
    assert(!onlineSalesV1.rdd.isEmpty() && !onlineSalesV2.rdd.isEmpty() && !onlineSalesV3.rdd.isEmpty())
    // One distinct MONTH value per month present in each source, collected to the driver for the
    // overlap check.
    val (monthsV1, monthsV2, monthsV3) = (
      onlineSalesV1.select(MONTH).distinct().as[String].collect(),
      onlineSalesV2.select(MONTH).distinct().as[String].collect(),
      onlineSalesV3.select(MONTH).distinct().as[String].collect()
    )
    // Every pair of sources is checked for shared months, so the union below cannot sum a month
    // from one source together with the same month from another source.
    assert(
      (monthsV1.intersect(monthsV2) union monthsV1.intersect(monthsV3) union monthsV2.intersect(monthsV3)).isEmpty,
      "The three schemas of online sales should not have intersecting months"
    )
  }

  override def doTransformations(): Unit = {
    // Values are trimmed and inner spaces collapsed before the Double cast, so " 12 " parses. An
    // NM code of "0" counts as missing, and those rows are filtered out before grouping.
    processedOnlineSales = onlineSalesV1.transform(UnionFunctions.union(_, onlineSalesV2)).transform(UnionFunctions.union(_, onlineSalesV3))
      .transform(
        applyFunction(c => removeExtraSpaces(trim(c)), Seq(PINCODE, NM_CODE, ITEM_NAME, TOT_QTY, NET_AMOUNT))
      )
      .transform(
        applyFunction(c => c.cast(DoubleType), Seq(TOT_QTY, NET_AMOUNT))
      )
      .transform(
        mapEmptyStringsToNull(_, Seq(PINCODE, NM_CODE, ITEM_NAME, TOT_QTY, NET_AMOUNT))
      )
      .withColumn(
        NM_CODE, when(col(NM_CODE).isin("0"), lit(null)).otherwise(col(NM_CODE))
      )
      .filter(col(NM_CODE).isNotNull)
      .groupBy(MONTH, PINCODE, NM_CODE, ITEM_NAME)
      .agg(
        sum(TOT_QTY).as(TOT_QTY),
        sum(NET_AMOUNT).as(NET_AMOUNT)
      )
      .transform(DataFrameUtil.persistToHDFS(tempDir + "processedOnlineSales"))
    // A left join keeps unmapped rows with a null SAP_ID. The map is distinct on the pair only, so
    // an NM code listed with two SAP IDs yields two output rows carrying the same sums.
    processedOnlineSales = processedOnlineSales.join(sapToNmCodeMap, Seq(NM_CODE), "left")
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("processed_online_sales", "OnlineSalesMaster"), processedOnlineSales)
    // processedOnlineSales was persisted under tempDir, so the delete comes only after the write.
    HdfsUtils.delete(tempDir)
  }

  private def readOnlineSalesV1: DataFrame = {
    val (selectColumns, toColumns) = (
      Array("pincode", "nms_code", "product_description", "total_quantity", "total_amount"),
      Array(PINCODE, NM_CODE, ITEM_NAME, TOT_QTY, NET_AMOUNT)
    )
    val basePath = onlineSalesV1Path
    HdfsUtils.getListOfFiles(basePath)
      .map { path =>
        val filePath = path.toString
        // For example "sales-Jan23.csv" splits into "sales", "Jan23" and "csv". Only "Jan23"
        // parses with MMMyy, giving "JANUARY". The year is fixed to 2023 whatever the two digits
        // say.
        val month = getMonthFromFilePath(filePath, pattern = "MMMyy")
        val monthLit = s"01-$month-2023"
        read(filePath, selectColumns, toColumns).withColumn(MONTH, to_date(lit(monthLit), "dd-MMMM-yyy"))
      }
      .reduce(UnionFunctions.union)
  }

  private def readOnlineSalesV2: DataFrame = {
    val (selectColumns, toColumns) = (
      Array("pincode", "nm_code", "product_name", "quantity", "revenue"),
      Array(PINCODE, NM_CODE, ITEM_NAME, TOT_QTY, NET_AMOUNT)
    )
    val basePath = onlineSalesV2Path
    // December files are dated 2022 and every other month 2023, e.g. "DECEMBER" gives
    // "01-DECEMBER-2022".
    val getYear = (month: String) => {if (Array("DECEMBER").contains(month.toUpperCase())) "2022" else "2023"}
    HdfsUtils.getListOfFiles(basePath)
      .map { path =>
        val filePath = path.toString
        // The default pattern "MMM" matches a bare abbreviation token such as "Feb".
        val month = getMonthFromFilePath(filePath)
        val monthLit = s"01-$month-${getYear(month)}"
        read(filePath, selectColumns, toColumns).withColumn(MONTH, to_date(lit(monthLit), "dd-MMMM-yyy"))
      }
      .reduce(UnionFunctions.union)
  }

  /**
   * This source carries its own month column, such as "Jan-23", so no file name parsing is needed.
   */
  private def readOnlineSalesV3: DataFrame = {
    val (selectColumns, toColumns) = (
      Array("order_month", "pincode", "drug_id", "drug_name", "qty_sold", "amount"),
      Array(MONTH, PINCODE, NM_CODE, ITEM_NAME, TOT_QTY, NET_AMOUNT)
    )
    val basePath = onlineSalesV3Path
    read(basePath, selectColumns, toColumns)
      .withColumn(MONTH, to_date(col(MONTH), "MMM-yy"))
  }

  private def read(path: String, columnsToRead: Array[String], renameToColumns: Array[String]): DataFrame =
    CSVToDF.getDF(path)
      .transform(normalizeColumnNames)
      .select(columnsToRead.head, columnsToRead.tail: _*) // to throw error if a column does not exist
      .toDF(renameToColumns: _*)

  private def getMonthFromFilePath(filePath: String, regex: String = "\\s|\\.|-", pattern: String = "MMM"): String = {
    // Only the last path segment is tokenised. The first token that parses as a month wins.
    val month = filePath.split("/").last.split(regex).flatMap(extractMonth(_, pattern))
    assert(month.nonEmpty, s"Failed to extract month from path $filePath")
    month.head
  }

  private def extractMonth(str: String, pattern: String = "MMM"): Option[String] = {
    val formatter = DateTimeFormatter.ofPattern(pattern)
    // Parse failures become None. Month.toString gives the full upper-case name, such as "MARCH",
    // which the "MMMM" part of the to_date pattern reads.
    Try(Some(Month.from(formatter.parse(str)).toString)).getOrElse(None)
  }
}
