/*
 * Merges a previously processed store master (Parquet) with a new store master CSV into one record
 * per branch code. load reads both inputs into private vars, doTransformations cleans each side,
 * fills gaps from pincode prefixes and full-outer-joins them, and save writes the merged frame and
 * deletes the temp directory. The three steps share data only through these vars, so they must run
 * in the order load, doTransformations, save.
 */
package ai.couture.obelisk.pharma.etl.transform

import ai.couture.obelisk.Utils._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.ColumnFunctions._
import ai.couture.obelisk.commons.sql.FieldFunctions.lowerColumnValues
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.DataFrameUtil.persistToHDFS
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.pharma.Constants._
import org.apache.spark.sql.{Column, DataFrame, SparkSession}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._

object TransformStoresDataNew extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir = setTempDir(this.getClass)
  private var processedStoreMasterOld: DataFrame = _
  private var storeMaster: DataFrame = _
  private var mergedStoreMaster: DataFrame = _
  /**
   * Collapses each run of whitespace to one space, e.g. "a  \t b" becomes "a b".
   */
  private val removeExtraSpaces = (x: Column) => regexp_replace(x, "\\s+", " ")

  /**
   * Keys are matched against the trimmed, lowercased CSV headers before special characters are
   * stripped, so a key must equal the header as read.
   */
  private val renameStoreMasterMap = Map(
    SITE -> BR_CODE,
    "postalcode" -> PINCODE,
    "reg" -> STATE,
    "city code" -> CITY,
    "lon" -> LONGITUDE,
    "mi" -> "min_long",
    "secon" -> "sec_long",
    "minutes" -> "min_lat",
    "seconds" -> "sec_lat"
  )

  val spark: SparkSession = SparkConfig.getSparkSession

  override def load(): Unit = {
    processedStoreMasterOld = ParquetToDF.getDF(setInputPath("processed_store_master_old", taskConfigs))
    // Headers are lowercased here so they line up with the lowercase keys of renameStoreMasterMap.
    storeMaster = CSVToDF.getDF(setInputPath("store_master", taskConfigs)).transform(lowerColumnNames)
  }

  override def doTransformations(): Unit = {

    //Process processedStoreMasterOld and storeMaster

    //Pre-process processedStoreMasterOld
    val latLongCondition = (c: Column) => when(col(LATITUDE).isNull || col(LONGITUDE).isNull, lit(null)).otherwise(c)
    // Both sides are later cut to BR_CODE plus these columns in this exact order, which the
    // positional toDF renaming before the merge depends on.
    val columnsToMerge: Seq[String] = processedStoreMasterOld.columns.filterNot(_ == BR_CODE) :+ NAME

    // latLongCondition nulls a coordinate when either half is null, so a pair survives only when
    // both latitude and longitude are present.
    processedStoreMasterOld = processedStoreMasterOld
      .transform(applyFunction(c => removeExtraSpaces(trim(c)), processedStoreMasterOld.columns))
      .withColumn(RANK, col(RANK).cast(LongType))
      .transform(applyFunction(c => c.cast(DoubleType), Seq(LATITUDE, LONGITUDE)))
      .withColumn(PINCODE, when(lower(col(PINCODE)) === "na", lit(null)).otherwise(col(PINCODE)))
      .withColumn(LATITUDE, when(lower(col(LATITUDE)) === "na", lit(null)).otherwise(col(LATITUDE)))
      .withColumn(LONGITUDE, when(lower(col(LONGITUDE)) === "na", lit(null)).otherwise(col(LONGITUDE)))
      .transform(applyFunction(latLongCondition, Seq(LATITUDE, LONGITUDE)))
      .transform(persistToHDFS(tempDir + "processedStoreMasterOld1"))

    //Pre-process storeMaster
    storeMaster = storeMaster.toDF(storeMaster.columns.map(_.trim): _*)
      .transform(renameMultipleColumns(renameStoreMasterMap))

    // The rename has already run, so this and the next step only tidy the other headers, e.g.
    // "store code#" becomes "store code" and then "store_code".
    storeMaster = storeMaster.toDF(storeMaster.columns.map(_.replaceAll("(?i)[^a-z0-9_\\s]", "")): _*)
    storeMaster = storeMaster.toDF(storeMaster.columns.map(_.replaceAll("\\s+", "_")): _*)

    // concat_ws skips nulls, so a missing name_2 leaves just name_1, and two missing parts give an
    // empty string. Zero coordinates count as missing before the degree, minute and second columns
    // are combined.
    var processedStoreMasterNew = storeMaster.transform(lowerColumnValues(Seq(CITY)))
      .withColumn(STATE, upper(col(STATE)))
      .transform(applyFunction(c => removeExtraSpaces(trim(c)), storeMaster.columns))
      .transform(mapEmptyStringsToNull(_, storeMaster.columns))
      .withColumn(NAME, concat_ws(" ", col(s"${NAME}_1"), col(s"${NAME}_2")))
      .transform(applyFunction(c => c.cast(DoubleType), Seq(LATITUDE, LONGITUDE, "min_lat", "sec_lat", "min_long", "sec_long")))
      .transform(applyFunction(c => when(c === 0.0, lit(null)).otherwise(c), Seq(LATITUDE, LONGITUDE)))
      .transform(applyFunction(latLongCondition, Seq(LATITUDE, LONGITUDE)))
      .transform(combineCoordinatesColumns(_, LATITUDE, "min_lat", "sec_lat"))
      .transform(combineCoordinatesColumns(_, LONGITUDE, "min_long", "sec_long"))
      .transform(persistToHDFS(tempDir + "processedStoreMasterNew1"))

    // Maps for deriving null values for old data
    val pin2ToZoneMap = processedStoreMasterOld
      .withColumn("pincode_2digit", substring(col(PINCODE), 0, 2))
      .groupBy("pincode_2digit").agg(first(ZONE, ignoreNulls = true).as(ZONE))

    // Works like the zone map but takes a state from the new data for each 3-character pincode
    // prefix, e.g. "560001" gives "560". first(ignoreNulls) picks any non-null value in the group.
    // Old rows get STATE from this map, while their own state is set aside as STATE_full and
    // dropped by the later select.
    val pin3ToSateMap = processedStoreMasterNew
      .withColumn("pincode_3digit", substring(col(PINCODE), 0, 3))
      .groupBy("pincode_3digit").agg(first(STATE, ignoreNulls = true).as(STATE))

    //Find missing details for processedStoreMasterNew from processedStoreMasterOld
    processedStoreMasterNew = processedStoreMasterNew
      .withColumn("pincode_2digit", substring(col(PINCODE), 0, 2))
      .drop(ZONE).join(pin2ToZoneMap, Seq("pincode_2digit"), "left")
      .transform(markColumnsNull(Seq(ZONE, STATE, CITY), testColumn = PINCODE))
      .withColumn(RANK, lit(null).cast(IntegerType))
      .withColumn(STATUS, lit(null).cast(StringType))
      .select(BR_CODE, columnsToMerge: _*)
      .distinct()
      .transform(persistToHDFS(tempDir + "processedStoreMasterNew2"))

    //Pre-process processedStoreMasterOld
    processedStoreMasterOld = processedStoreMasterOld
      .withColumnRenamed(STATE, STATE + "_full")
      .withColumn("pincode_3digit", substring(col(PINCODE), 0, 3))
      .join(pin3ToSateMap, Seq("pincode_3digit"), "left")
      .transform(markColumnsNull(Seq(ZONE, STATE, CITY), testColumn = PINCODE))
      .withColumn(NAME, lit(null).cast(StringType))
      .select(BR_CODE, columnsToMerge: _*)
      .distinct()
      .transform(persistToHDFS(tempDir + "processedStoreMasterOld2"))

    //Merging data
    val columnsToCoalesce = Seq(PINCODE, LATITUDE, LONGITUDE, ZONE, STATE, CITY)

    // New values win and old ones fill the gaps. For example, a null new pincode with an old
    // "560001" gives "560001", and a store on only one side keeps that side's value.
    val mergeCoalesceExprs = for {
      column <- columnsToCoalesce
    } yield (column, coalesce(col(column + "_new"), col(column + "_old")))

    // Only BR_CODE stays unsuffixed, so it is the join key. If a branch code repeats on either
    // side, the full outer join multiplies its rows.
    mergedStoreMaster = processedStoreMasterNew.toDF(BR_CODE +: columnsToMerge.map(_ + "_new"): _*)
      .join(processedStoreMasterOld.toDF(BR_CODE +: columnsToMerge.map(_ + "_old"): _*), Seq(BR_CODE), "full_outer")

    mergedStoreMaster = mergeCoalesceExprs.foldLeft(mergedStoreMaster) {
      case (df, (column, columnExpr)) => df
        .withColumn(column, columnExpr)
    }

    import spark.implicits._
    // The constant map becomes a (code, name) frame, which needs spark.implicits.
    val stateCodeToNameMap = STATE_CODE_TO_NAME_MAP.toDF(s"${STATE}_code", STATE)

    // STATE holds a code at this point. The left join swaps it for the full name, and codes
    // missing from the map give a null state. NAME comes only from the new side and RANK and
    // STATUS only from the old side, since each was nulled on the other side.
    mergedStoreMaster = mergedStoreMaster
      .withColumnRenamed(STATE, s"${STATE}_code")
      .join(stateCodeToNameMap, Seq(s"${STATE}_code"), "left")
      .withColumn(NAME, col(NAME + "_new"))
      .withColumn(RANK, col(RANK + "_old"))
      .withColumn(STATUS, col(STATUS + "_old"))
      .select(BR_CODE, columnsToMerge: _*)
      .distinct()

  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("processed_store_master", "StoreMasterDataNew", taskConfigs), mergedStoreMaster)
    // The temp directory is removed only after the merged result has been written.
    HdfsUtils.delete(tempDir)
  }

  // Sets the given columns to null wherever testColumn is null
  private def markColumnsNull(columnsToMark: Seq[String], testColumn: String)(data: DataFrame): DataFrame = {
    // The second parameter list lets this be passed to transform. Each listed column gets its own
    // withColumn step, so rows with a null pincode lose their zone, state and city.
    columnsToMark.foldLeft(data) {
      (tempDF, colName) =>
        tempDF.withColumn(colName, when(col(testColumn).isNull, lit(null)).otherwise(col(colName)))
    }
  }

}
