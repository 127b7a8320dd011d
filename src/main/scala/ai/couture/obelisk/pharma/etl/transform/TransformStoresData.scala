/*
 * Builds a store master table from raw stores, extra stores and a closed-stores list, all read as
 * CSV. load shapes the extra and closed inputs, while doTransformations renames and casts raw
 * columns to the same column order, appends the extra rows, adds a status and lowercases zone,
 * state and city. The steps share the var fields, so load must run before doTransformations, and
 * that before save.
 */
package ai.couture.obelisk.pharma.etl.transform

import ai.couture.obelisk.Utils.setTempDir
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.sql.ColumnFunctions.lowerColumnNames
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit, lower}
import org.apache.spark.sql.types.IntegerType

object TransformStoresData extends ArgumentsSetterUtils with BaseBlocks {

  var rawStoresData: DataFrame = _
  var processedStoresData: DataFrame = _
  var additionalStoresData: DataFrame = _
  var closedStores: DataFrame = _

  override def load(): Unit = {

    rawStoresData = CSVToDF.getDF(setInputPath("raw_stores_data", taskConfigs))

    // Extra stores carry no pincode, coordinates or rank, so placeholders fill them, and the final
    // select sets the column order union relies on.
    additionalStoresData = CSVToDF.getDF(setInputPath("additional_stores_data", taskConfigs))
      .transform(lowerColumnNames)
      .select(BR_CODE, CITY, STATE, ZONE)
      .withColumn(PINCODE, lit("NA"))
      .withColumn(RANK, lit(100000))
      .withColumn(LONGITUDE, lit("NA"))
      .withColumn(LATITUDE, lit("NA"))
      .select(BR_CODE, ZONE, STATE, CITY, PINCODE, LATITUDE, LONGITUDE, RANK)

    DFToParquet.putDF(setTempDir(getClass) + "addData", additionalStoresData)

    closedStores = CSVToDF.getDF(setInputPath("closed_stores", taskConfigs))
      .transform(lowerColumnNames)
      .withColumnRenamed("store code", BR_CODE)
      .select(BR_CODE, "status")
  }

  override def doTransformations(): Unit = {

    val columnsToLowerCase = Array(ZONE, CITY, STATE)

    // distinct removes repeats among raw rows only, since it runs before the extra rows are
    // appended.
    processedStoresData = rawStoresData
      .transform(lowerColumnNames)
      .select(ZONE, STATE, CITY, "pin code", LATITUDE, LONGITUDE, "store code", "revised rank")
      .withColumnRenamed("pin code",PINCODE)
      .withColumnRenamed("store code",BR_CODE)
      .withColumnRenamed("revised rank",RANK)
      .withColumn(RANK, col(RANK).cast(IntegerType))
      .select(BR_CODE, ZONE, STATE, CITY, PINCODE, LATITUDE, LONGITUDE, RANK)
      .distinct()

    // union matches columns by position, not name, so both selects must keep the same order.
    processedStoresData = processedStoresData
      .union(additionalStoresData)

    // stores missing from the closed list are marked as open
    processedStoresData = processedStoresData
      .join(closedStores, Seq(BR_CODE), "left")
      .na.fill("Open", Seq("status"))

    // Lowercasing runs last, so extra rows are lowercased too.
    processedStoresData = columnsToLowerCase.foldLeft(processedStoresData) { (memoDF, atts) =>
      memoDF.withColumn(atts, lower(col(atts)))
    }

  }

  override def save(): Unit = DFToParquet.putDF(setOutputPath("stores_master", "StoreMasterData", taskConfigs), processedStoresData)

}
