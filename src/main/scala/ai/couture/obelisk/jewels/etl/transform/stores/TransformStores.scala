/*
 * Reads the store master CSV, renames and cleans its text columns, turns the in-mall flag into a
 * boolean, parses latitude and longitude text into doubles, removes duplicate rows and writes the
 * result as Parquet. The object keeps its data in two private vars, so load, doTransformations and
 * save must run in that order. Before that, rawStores and processedStores are unset. Each
 * transformation step is a curried DataFrame function chained with transform.
 */
package ai.couture.obelisk.jewels.etl.transform.stores

import ai.couture.obelisk.Utils._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.jewels.Constants.STANDARD_COL_NAMES.{ADDRESS, CHANNEL, CITY, CLUSTER, IN_MALL, LATITUDE, LONGITUDE, REGION, STATE, STORE_ID, STORE_NAME, STORE_STATUS}
import ai.couture.obelisk.jewels.etl.TableColumnMaps.STORE_MASTER
import org.apache.spark.sql.functions.{coalesce, col, concat_ws, initcap, lit, regexp_extract, regexp_replace, trim, upper, when}
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.{Column, DataFrame}

object TransformStores extends ArgumentsSetterUtils with BaseBlocks {
  private var rawStores: DataFrame = _
  private var processedStores: DataFrame = _
  /**
   * These are the renamed column names from STORE_MASTER, which is why cleanName runs on every
   * column after selectAndRename.
   */
  private val processedColumns: Seq[String] = STORE_MASTER.values.toSeq

  def load(): Unit = {
    val path = setInputPath("store_master", taskConfigs)
    rawStores = CSVToDF.getDF(path, header = true, quote = "\"").transform(normalizeColumnNames)
  }

  def doTransformations(): Unit = {

    // Underscores become spaces before cleaning and capitalising, so "MG_ROAD" ends up as "Mg
    // Road".
    val withStoreName = rawStores
      .transform(selectAndRename(STORE_MASTER))
      .withColumn(STORE_NAME, regexp_replace(col(STORE_NAME), "_", " "))

    // This removes extra spaces, then trims, then passes the column to mkEmptyStringNull.
    val cleanName = (c: Column) => mkEmptyStringNull(trim(removeExtraSpaces(c)))
    val cleaned = withStoreName
      .transform(applyFunction(cleanName, processedColumns))

    val upperCase = (c: Column) => upper(c)
    val upperColumns = Array(STORE_ID, IN_MALL, CHANNEL, STORE_STATUS, CLUSTER)
    val upperCased = cleaned
      .transform(applyFunction(upperCase, upperColumns))

    val capitalise = (c: Column) => initcap(c)
    val capitalColumns = Array(REGION, STORE_NAME, STATE, CITY)
    // IN_MALL was upper-cased in the step before, so "Mall" and "mall" both match "MALL" and
    // become true. Any other value becomes null.
    val capitalised = upperCased
      .transform(applyFunction(capitalise, capitalColumns))
      .withColumn(IN_MALL, when(col(IN_MALL) === "MALL", lit(true))
        .when(col(IN_MALL) === "NON MALL", lit(false))
        .otherwise(lit(null)))
      .transform(parseGeoCoordinate(LATITUDE))
      .transform(parseGeoCoordinate(LONGITUDE))

    val keyColumns = Seq(STORE_ID, STORE_STATUS, STORE_NAME)
    val addressColumns = Seq(ADDRESS, IN_MALL)
    // distinct only compares the columns that selectInOrder keeps.
    processedStores = capitalised
      .transform(selectInOrder(keyColumns, addressColumns))
      .distinct()

  }

  def save(): Unit = {
    // coalesce(1) writes the output as a single partition.
    DFToParquet.putDF(setOutputPath("processed_stores", "ProcessedStores", taskConfigs), processedStores.coalesce(1))
  }

  /**
   * Each parser writes its own temporary column. coalesce keeps the first non-null value in the
   * order DMS, directional, decimal, and then the temporary columns are dropped.
   */
  private def parseGeoCoordinate(column: String)(data: DataFrame): DataFrame = {

    // Replacing this character with "DEG" lets the DMS regex match its literal DEG.
    data.withColumn(column, regexp_replace(col(column), "\ufffd", "DEG"))
      // Degree
      .transform(parseDMSFormat(column, s"${column}_dms")) // N4024'33.95", W7752'59.00"
      // Directional
      .transform(parseDirFormat(column, s"${column}_dir")) // 4005.57184N
      // Decimal
      .transform(parseDecimalFormat(column, s"${column}_dec")) // 40.713647, -73.908671
      .withColumn(column, coalesce(col(s"${column}_dms"), col(s"${column}_dir"), col(s"${column}_dec")))
      .drop(s"${column}_dms", s"${column}_dir", s"${column}_dec")
  }

  /*
  Parse the input values of following format into Decimal Degree
  Input: 40.713647, -73.908671
   */
  private def parseDecimalFormat(column: String, formattedColumn: String)(data: DataFrame): DataFrame = {
    // The value must be the whole match, so "40.713647" gives 40.713647. A string that doesn't
    // match extracts "" and is cast to null.
    data.withColumn(formattedColumn, regexp_extract(col(column), """^(\d+\.\d+)$""", 1).cast(DoubleType))
  }

  /*
  Parse the input values of following format into Decimal Degree
  Input: N4024'33.95", W7752'59.00"
   */
  private def parseDMSFormat(column: String, formattedColumn: String)(data: DataFrame): DataFrame = {
    // For "40DEG24'33.95\"N" the groups are 40, 24 and 33.95. Seconds are optional.
    val dmsRegex = """(?i)(\d+)(?:\s+)?DEG(?:\s+)?(\d+)[\'|'](\d+[.]\d+)?["]?([NSEW])"""
    data
      .withColumn("degrees", regexp_extract(col(column), dmsRegex, 1).cast(DoubleType))
      .withColumn("minutes", regexp_extract(col(column), dmsRegex, 2).cast(DoubleType))
      .withColumn("seconds", regexp_extract(col(column), dmsRegex, 3).cast(DoubleType))
      .transform(combineCoordinatesColumns(_, "degrees", "minutes", "seconds", Option(formattedColumn)))
      .drop("degrees", "minutes", "seconds")

  }

  /*
  Parse the input values of following format into Decimal Degree
  Input: 4005.57184N
   */
  private def parseDirFormat(column: String, formattedColumn: String)(data: DataFrame): DataFrame = {
    // For "4005.57184N", group 1 is "4005" and group 2 is ".57184". Dropping the dots and
    // rejoining them gives 4005.57184.
    val directionalRegex = """(?i)(\d+)((\.\d+)+)\b?[NO]"""
    data
      .withColumn("degrees", regexp_extract(col(column), directionalRegex, 1))
      .withColumn("part", regexp_extract(col(column), directionalRegex, 2))
      .withColumn("part", regexp_replace(col("part"), "\\.", ""))
      .withColumn(formattedColumn, concat_ws(".", col("degrees"), col("part")).cast(DoubleType))
      .drop("degrees", "part")
  }
}
