/*
 * Reads the market research CSV and the store master parquet, turns the wide monthly sales columns
 * into one row per month, cleans and case-normalises the text columns, and gives each market a
 * region. The three steps share state through private vars. load fills the inputs,
 * doTransformations builds processedMResearch from them, and save writes that result, so they must
 * run in that order. setArguments decides whether rows for the whole country are kept.
 */
package ai.couture.obelisk.fmcg.etl.transform.external

import ai.couture.obelisk.Utils.{applyFunction, mapEmptyStringsToNull, normalizeColumnNames, removeExtraSpaces}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.io.SparkConfig.getSparkSession
import ai.couture.obelisk.commons.sql.DataFrameFunctions.unpivot
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.DataFrameUtil.persistToHDFS
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES.{BRANDS, BRAND_NAME, CATEGORY, CHANNEL, COMPANY, DEPT, FACTS, MARKET, MONTH, NET_AMOUNT, REGION, SBU, STORE_ID, SUBCATEGORY}
import ai.couture.obelisk.fmcg.utils.Commons.{cleanBrandName, removeSpaceVariants, setTempDir, generateRegionMarketMap}
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.{broadcast, col, lit, lower, to_date, trim, upper, when}
import org.apache.spark.sql.types.DoubleType

/**
 * Turns the market research master into monthly sales rows with cleaned names and a region per market.
 */
object TransformMarketResearch extends ArgumentsSetterUtils with BaseBlocks {
  private val spark: SparkSession = getSparkSession
  private val tempDir: String = setTempDir(getClass)

  private var mResearchMaster, storeRegionMap, processedMResearch: DataFrame = _
  /**
   * When true, doTransformations ends by removing every row whose region is "All India".
   */
  private var dropGlobalSales: Boolean = _

  override def setArguments(): Unit = {
    dropGlobalSales = setArgument("drop_global_sales", default = true)
  }

  def load(): Unit = {
    // Column names are normalised here, so later lookups by standard names such as FACTS depend on
    // this step.
    mResearchMaster = CSVToDF.getDF(setInputPath("market_research_master"))
      .transform(normalizeColumnNames)
      .repartition(210)
    // distinct drops repeated store/region pairs before generateRegionMarketMap uses them.
    storeRegionMap = ParquetToDF.getDF(setInputPath("store_master"))
      .select(STORE_ID, REGION)
      .distinct()
  }

  def doTransformations(): Unit = {
    import spark.implicits._

    val categoryColumns = Array(FACTS, MARKET, CHANNEL, BRANDS, "mbrand", COMPANY, SUBCATEGORY, CATEGORY, DEPT, SBU)

    // Monthly sales columns are named like "jan21"
    val monthlySalesColumns = mResearchMaster.columns.filter(_.matches("^\\w{3}\\d{2}$"))
    val selectColumns = categoryColumns ++ monthlySalesColumns

    // unpivot turns each month column into a MONTH/NET_AMOUNT pair. A row holding jan21 and feb21
    // becomes two rows.
    processedMResearch = mResearchMaster
      .select(selectColumns.head, selectColumns.tail: _*)
      .withColumnRenamed("mbrand", BRAND_NAME)
      .transform(unpivot(
        MONTH, NET_AMOUNT, monthlySalesColumns
      ))

    // Values are trimmed and empty strings become null before casing and date parsing. "jan21"
    // parses with MMMyy, and an amount of 2.5 is multiplied by 1e7 to give 25,000,000.
    processedMResearch = processedMResearch
      .transform(applyFunction(c => trim(removeExtraSpaces(c)), processedMResearch.columns))
      .transform(mapEmptyStringsToNull(processedMResearch.columns))
      .transform(applyFunction(upper, Seq(CHANNEL)))
      .transform(applyFunction(lower, Seq(FACTS, MARKET, BRANDS, BRAND_NAME, COMPANY, SUBCATEGORY, CATEGORY, DEPT, SBU)))
      .withColumn(MONTH, to_date(col(MONTH), "MMMyy"))
      .withColumn(NET_AMOUNT, col(NET_AMOUNT).cast(DoubleType) * lit(1e7))
      .transform(cleanBrandName())
      .transform(persistToHDFS(tempDir + "processedMResearch_1"))
      .transform(removeSpaceVariants(BRAND_NAME))
      .distinct()
      .transform(persistToHDFS(tempDir + "processedMResearch_2"))

    // Every row must have the single fact "value rs.crs", which the crore scaling above relies on.
    // An empty result also fails, because an empty array never equals the one-element array.
    assert(
      processedMResearch.select(FACTS).distinct().as[String].collect().sameElements(Array("value rs.crs"))
    )

    val regionMarketMap = generateRegionMarketMap(storeRegionMap)
    // Each distinct market must get a region, with "all india" set directly. Otherwise the left
    // join below would leave REGION null without any error.
    assert(
      processedMResearch.select(MARKET)
        .distinct()
        .join(
          regionMarketMap,
          Seq(MARKET),
          "left"
        )
        .withColumn(REGION,
          when(col(MARKET) === "all india", lit("All India"))
            .otherwise(col(REGION))
        )
        .filter(col(REGION).isNull).count() == 0,
      "All markets must be mapped to a region!"
    )

    // The left join keeps every sales row, and the check above means REGION is filled in for each
    // of them.
    processedMResearch = processedMResearch
      .join(
        broadcast(regionMarketMap),
        Seq(MARKET),
        "left"
      )
      .withColumn(REGION,
        when(col(MARKET) === "all india", lit("All India"))
          .otherwise(col(REGION))
      )

    if (dropGlobalSales)
      processedMResearch = processedMResearch
        .filter(col(REGION) =!= "All India")
  }

  def save(): Unit = {
    // The output is repartitioned to 420 partitions before it is written.
    DFToParquet
      .putDF(setOutputPath("processed_market_research", "MarketResearchMaster"))(
        processedMResearch.repartition(420)
      )
  }
}
