/*
 * Turns a raw regional IQVIA CSV into per-pack revenue rows, each tagged with a SAP id and a place
 * in the zone, state and city hierarchy, and writes them as parquet. load fills the shared mutable
 * DataFrame fields, doTransformations builds processedIQVIA from them, and save writes it and
 * removes the temp directory, so the three must run in that order. The first stage sums six
 * monthly columns, keeps only packs whose normalized description has a SAP id, and rewrites known
 * region spellings. The second stage classifies each region against the store master.
 */
package ai.couture.obelisk.pharma.etl.transform.external

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.pharma.Constants
import ai.couture.obelisk.Utils
import ai.couture.obelisk.Utils.setTempDir
import org.apache.spark.sql.functions.{col, lit}
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.{DataFrame, SparkSession, functions}

object TransformIQVIARegional extends ArgumentsSetterUtils with BaseBlocks {

  val spark: SparkSession = SparkConfig.getSparkSession()
  /**
   * Holds the intermediate persisted in doTransformations; save deletes it after writing the
   * output.
   */
  private val tempDir: String = setTempDir(getClass)

  /**
   * All four are null until load or doTransformations assigns them, so calling doTransformations
   * before load fails on rawIQVIA.
   */
  private var rawIQVIA, packToSapIdMap, storeMaster, processedIQVIA: DataFrame = _

  private val IQVIA_REVENUE = "iqvia_revenue"
  /**
   * Column carrying the canonical spelling from regionVariantMap; the first stage's final select
   * drops it once region has been rewritten.
   */
  private val REGION_VARIANT = s"${Constants.STANDARD_COL_NAMES.REGION}_variant"

  private val stateMap = Constants.STATE_CODE_TO_NAME_MAP.toMap

  import spark.implicits._

  // Region spellings found in the raw data, mapped to the canonical state names
  private val regionVariantMap = Seq(("orissa", stateMap("OR")), ("west bangal", stateMap("WB")), ("chattisgarh", stateMap("CH")))
    .toDF(Constants.STANDARD_COL_NAMES.REGION, REGION_VARIANT)

  override def load(): Unit = {
    rawIQVIA = CSVToDF.getDF(setInputPath("raw_iqvia_regional", taskConfigs))
      .transform(Utils.normalizeColumnNames)

    // SAP id and description are lowercased, trimmed and passed through Utils.removeExtraSpaces so
    // they match the normalized raw descriptions in the join. distinct removes repeated pairs, but
    // a description listed under several SAP ids still yields one output row per id. Rows whose id
    // contains "no sap code" are dropped.
    packToSapIdMap = CSVToDF.getDF(setInputPath("pack_to_sap_id_map", taskConfigs))
      .transform(Utils.normalizeColumnNames)
      .select("sap_code", "pack_desc")
      .toDF(Constants.STANDARD_COL_NAMES.SAP_ID, Constants.STANDARD_COL_NAMES.PACK_DESCRIPTION)
      .distinct()
      .transform(Utils.applyFunction(c => functions.trim(Utils.removeExtraSpaces(functions.lower(c))),
        Array(Constants.STANDARD_COL_NAMES.SAP_ID, Constants.STANDARD_COL_NAMES.PACK_DESCRIPTION)))
      .filter(!col(Constants.STANDARD_COL_NAMES.SAP_ID).contains("no sap code"))

    storeMaster = ParquetToDF.getDF(setInputPath("processed_store_master", taskConfigs))
  }

  override def doTransformations(): Unit = {
    // Month columns summed into IQVIA_REVENUE; as strings they go through the same lowercase and
    // trim step as the text columns before the cast to double.
    val aggRevenueColumn = Array("pr_jan", "pr_feb", "pr_mar", "pr_apr", "pr_may", "pr_jun")

    val initSelectColumns = Array("region", "pack_desc", "company", "subgroup", "group", "supergroup", "nfc_desc")
    // These names are applied by position to initSelectColumns, so both arrays must keep the same
    // length and order.
    val initSelectColumnsMap = Array(Constants.STANDARD_COL_NAMES.REGION, Constants.STANDARD_COL_NAMES.PACK_DESCRIPTION,
      Constants.STANDARD_COL_NAMES.COMPANY, Constants.STANDARD_COL_NAMES.SUBGROUP,
      Constants.STANDARD_COL_NAMES.GROUP, Constants.STANDARD_COL_NAMES.SUPERGROUP,
      Constants.STANDARD_COL_NAMES.NFC_DESCRIPTION)

    // Column order of the first-stage output, reused as the tail of the hierarchy stage's final
    // select.
    val finalColumns = Array(Constants.STANDARD_COL_NAMES.REGION, Constants.STANDARD_COL_NAMES.SAP_ID,
      Constants.STANDARD_COL_NAMES.PACK_DESCRIPTION, IQVIA_REVENUE, Constants.STANDARD_COL_NAMES.COMPANY,
      Constants.STANDARD_COL_NAMES.SUBGROUP, Constants.STANDARD_COL_NAMES.GROUP,
      Constants.STANDARD_COL_NAMES.SUPERGROUP, Constants.STANDARD_COL_NAMES.NFC_DESCRIPTION)

    // The pack_desc_2 copy keeps the raw pack description so it can be restored after the join on
    // the lowercased, trimmed one. Revenue is the sum of the six months, e.g. 10 + 20 + 0 + 5 + 5
    // + 10 = 50. A null or non-numeric month counts as 0 in the sum.
    processedIQVIA = rawIQVIA.select((initSelectColumns ++ aggRevenueColumn).map(col): _*)
      .toDF(initSelectColumnsMap ++ aggRevenueColumn: _*)
      .withColumn(s"${Constants.STANDARD_COL_NAMES.PACK_DESCRIPTION}_2", col(Constants.STANDARD_COL_NAMES.PACK_DESCRIPTION))
      .transform(Utils.applyFunction(c => functions.trim(Utils.removeExtraSpaces(functions.lower(c))),
        initSelectColumnsMap ++ aggRevenueColumn))
      .transform(Utils.applyFunction(_.cast(DoubleType), aggRevenueColumn))
      .withColumn(IQVIA_REVENUE, aggRevenueColumn.map(c => functions.coalesce(col(c), lit(0.0))).reduce(_ + _))
      .select(IQVIA_REVENUE, initSelectColumnsMap :+ s"${Constants.STANDARD_COL_NAMES.PACK_DESCRIPTION}_2": _*)
      .distinct()
      .join(packToSapIdMap, Seq(Constants.STANDARD_COL_NAMES.PACK_DESCRIPTION), "inner")
      .drop(Constants.STANDARD_COL_NAMES.PACK_DESCRIPTION)
      .withColumnRenamed(s"${Constants.STANDARD_COL_NAMES.PACK_DESCRIPTION}_2", Constants.STANDARD_COL_NAMES.PACK_DESCRIPTION)
      .join(regionVariantMap, Seq(Constants.STANDARD_COL_NAMES.REGION), "left")
      .withColumn(Constants.STANDARD_COL_NAMES.REGION, functions
        .when(col(REGION_VARIANT).isNotNull, col(REGION_VARIANT))
        .otherwise(col(Constants.STANDARD_COL_NAMES.REGION)))
      .select(finalColumns.head, finalColumns.tail: _*)
      .transform(DataFrameUtil.persistToHDFS(tempDir + "processedIQVIA_inter1"))

    // Any row with a null in the selected columns is dropped by na.drop. These joins compare
    // strings exactly, and the store master values are not normalized here.
    val zoneMapper = storeMaster.select(Constants.STANDARD_COL_NAMES.ZONE)
      .toDF(Constants.STANDARD_COL_NAMES.REGION)
      .na.drop().distinct()
      .withColumn("isZone", lit(true))

    val stateMapper = storeMaster.select(Constants.STANDARD_COL_NAMES.STATE, Constants.STANDARD_COL_NAMES.ZONE)
      .toDF(Constants.STANDARD_COL_NAMES.REGION, Constants.STANDARD_COL_NAMES.ZONE)
      .na.drop().distinct()
      .withColumn("isState", lit(true))

    // The zone is renamed to zone_city so it does not clash with stateMapper's zone; the hierarchy
    // step coalesces the two.
    val cityMapper = storeMaster.select(Constants.STANDARD_COL_NAMES.CITY, Constants.STANDARD_COL_NAMES.STATE,
      Constants.STANDARD_COL_NAMES.ZONE)
      .toDF(Constants.STANDARD_COL_NAMES.REGION, Constants.STANDARD_COL_NAMES.STATE, s"${Constants.STANDARD_COL_NAMES.ZONE}_city")
      .na.drop().distinct()
      .withColumn("isCity", lit(true))

    // Work out whether each region is a zone, a state or a city and fill in the hierarchy
    processedIQVIA = processedIQVIA
      .join(functions.broadcast(zoneMapper), Seq(Constants.STANDARD_COL_NAMES.REGION), "left")
      .join(functions.broadcast(stateMapper), Seq(Constants.STANDARD_COL_NAMES.REGION), "left")
      .join(functions.broadcast(cityMapper), Seq(Constants.STANDARD_COL_NAMES.REGION), "left")
      .withColumn(Constants.STANDARD_COL_NAMES.ZONE,
        functions.coalesce(col(Constants.STANDARD_COL_NAMES.ZONE), col(s"${Constants.STANDARD_COL_NAMES.ZONE}_city")))
      .withColumn(Constants.STANDARD_COL_NAMES.ZONE,
        functions.when(col("isZone"), col(Constants.STANDARD_COL_NAMES.REGION))
          .otherwise(col(Constants.STANDARD_COL_NAMES.ZONE)))
      .withColumn(Constants.STANDARD_COL_NAMES.STATE,
        functions.when(col("isState"), col(Constants.STANDARD_COL_NAMES.REGION))
          .otherwise(col(Constants.STANDARD_COL_NAMES.STATE)))
      .withColumn(Constants.STANDARD_COL_NAMES.CITY,
        functions.when(col("isCity"), col(Constants.STANDARD_COL_NAMES.REGION))
          .otherwise(functions.lit(null)))
      .withColumn(Constants.STANDARD_COL_NAMES.LEVEL, functions.when(col("isZone"), functions.lit(Constants.STANDARD_COL_NAMES.ZONE))
        .when(col("isState"), functions.lit(Constants.STANDARD_COL_NAMES.STATE))
        .when(col("isCity"), functions.lit(Constants.STANDARD_COL_NAMES.CITY))
        .otherwise(functions.lit(null)))
      .select(Array(Constants.STANDARD_COL_NAMES.LEVEL, Constants.STANDARD_COL_NAMES.ZONE,
        Constants.STANDARD_COL_NAMES.STATE, Constants.STANDARD_COL_NAMES.CITY) ++ finalColumns map col: _*)

    // Example: a region found only in cityMapper gets level city, with its state and zone taken
    // from the store row. A region found in both stateMapper and cityMapper gets level state,
    // because the isState check comes before isCity, yet its city is still set to the region. A
    // region matching no mapper keeps null level, zone, state and city. A region matching several
    // mapper rows produces one output row per match. This assert stops the job with an
    // AssertionError if any row resolved to level zone; rdd.isEmpty runs a Spark job to check.
    assert(processedIQVIA.filter(col(Constants.STANDARD_COL_NAMES.LEVEL) === Constants.STANDARD_COL_NAMES.ZONE)
      .rdd.isEmpty())
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("processed_iqvia_regional", "processedIQVIAEast", taskConfigs), processedIQVIA)

    // Runs after the write because processedIQVIA was persisted under tempDir during
    // doTransformations.
    HdfsUtils.delete(tempDir)
  }
}
