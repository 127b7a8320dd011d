/*
 * Builds a forecasting table from sales records, with one row per DATE and per level1 × level2
 * combination (product code × store by default). Each row carries chosen categorical attributes,
 * aggregated numeric features, roll-ups at wider levels, and date and festival embeddings. The job
 * runs setArguments, load, doTransformations and save in that order, passing DataFrames between
 * steps through private fields. doTransformations cleans sales, picks one categorical value per
 * product and per store, aggregates per date and series, adds absent date-series rows, imputes
 * product averages, zero-fills and casts numerics to float. Intermediates are persisted under
 * tempDir, which save deletes.
 */
package ai.couture.obelisk.jewels.forecasting.demand.data

import ai.couture.obelisk.Utils.{applyFunction, getFractionInGroup, getSchemaAsMap, ifNull, keepTopKAttributes}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.ColumnFunctions.renameMultipleColumns
import ai.couture.obelisk.commons.utils.DataFrameUtil.persistToHDFS
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.jewels.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.jewels.Utils.{mapInvoiceDateToId, setTempDir}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{coalesce, col, count, countDistinct, datediff, desc, lit, row_number, sum, avg, broadcast, when}
import org.apache.spark.sql.types.{DataType, DateType, DoubleType, FloatType, IntegerType, LongType}
import org.apache.spark.sql.{Column, DataFrame}

object GenerateForecastingDataset extends ArgumentsSetterUtils with BaseBlocks {

  /* loadables */
  private var sales: DataFrame = _
  /**
   * Pairs of DATE and INVOICE_DATE, used to map invoices to dates and as the full list of dates in
   * fillMissingSeries.
   */
  private var dateIds: DataFrame = _
  private var dateEmbeddings: DataFrame = _
  private var festivalEmbeddings: DataFrame = _

  /* transient */
  private var productFeatures: DataFrame = _
  private var storeFeatures: DataFrame = _
  /**
   * Sales rows whose raw categorical columns are replaced by the single value chosen per product
   * or store, so every row of one product or store agrees.
   */
  private var salesFixedCategorical: DataFrame = _

  /* savable */
  private var forecastingDataset: DataFrame = _

  private val tempDir = setTempDir(this.getClass)

  /* Arguments */
  private var level1: Array[String] = _
  private var level2: Array[String] = _
  /**
   * Key of one series; level1 columns come before level2 columns.
   */
  private var combinedLevels: Array[String] = _
  private var additionalLevels: Array[String] = _
  /**
   * Paired with additionalLevels by position, so setArguments requires equal lengths.
   */
  private var additionalLevelSuffixes: Array[String] = _
  private var level1CategoricalFeatures: Array[String] = _
  private var level2CategoricalFeatures: Array[String] = _
  private var categoricalFeatures: Array[String] = _

  override def setArguments(): Unit = {
    level1 = setArgument("level1", Array(RRL_CODE))
    level2 = setArgument("level2", Array(STORE_ID))
    combinedLevels = level1 ++ level2
    level1CategoricalFeatures = setArgument("level1_categorical_features", Array(PRODUCT_CATEGORY, CATEGORY, METAL_TYPE,
      CONFIG_ID, PRODUCT_CLUSTER, SUB_CLUSTER, ARTICLE, SUB_ARTICLE))
    level2CategoricalFeatures = setArgument("level2_categorical_features", Array(CHANNEL, CLUSTER, REGION))
    additionalLevels = setArgument("additional_levels", Array(GLOBAL, REGION, CLUSTER))
    additionalLevelSuffixes = setArgument("additional_level_suffixes", Array("gb_", "rg_", "cl_"))
    categoricalFeatures = level1CategoricalFeatures ++ level2CategoricalFeatures
    require(additionalLevels.length == additionalLevelSuffixes.length)
  }

  override def load(): Unit = {
    sales = ParquetToDF.getDF(setInputPath("sales_master"))

    dateIds = ParquetToDF.getDF(setInputPath("date_ids")).select(DATE, INVOICE_DATE)
    /* making sure that we have only one row per date */
    dateEmbeddings = ParquetToDF.getDF(setInputPath("date_embeddings"))
      .drop(INVOICE_DATE)
      .distinct()
      .transform(persistToHDFS(tempDir + "dateEmbeddings"))

    festivalEmbeddings = ParquetToDF.getDF(setInputPath("festival_embeddings"))
      .withColumn(DATE, col(DATE).cast(DateType))
      .distinct()
      .transform(persistToHDFS(tempDir + "festivalEmbeddings"))

    // distinct removes only identical rows, so these checks fail if one DATE still has differing
    // embeddings; a duplicate DATE would multiply rows in the later left joins.
    assert(festivalEmbeddings.count() == festivalEmbeddings.dropDuplicates(DATE).count())
    assert(dateEmbeddings.count() == dateEmbeddings.dropDuplicates(DATE).count())
  }

  override def doTransformations(): Unit = {
    // Zero costs become null, so avg ignores them and imputeMissingValues replaces them with
    // product means; for example, a METAL_COST of 0.0 becomes null.
    val fillNull = (c: Column) => when(c === 0.0, lit(null)).otherwise(c)
    // Rows with a null invoice date or series key are dropped; days_in_store falls back to
    // days_in_stock and then to 130. For example, a null STORE_IN_DATE with stock taken in 40 days
    // before the invoice gives 40.
    sales = sales
      .withColumn(GLOBAL, lit(GLOBAL))
      .transform(applyFunction(fillNull, Array(DIAMOND_VALUE, METAL_COST, NON_METAL_COST, MK_VALUE))).na
      .drop(INVOICE_DATE +: combinedLevels)
      .withColumn("days_in_store", datediff(col(INVOICE_DATE), col(STORE_IN_DATE)))
      .withColumn("days_in_stock", datediff(col(INVOICE_DATE), col(STOCK_IN_DATE)))
      .withColumn("days_in_store", coalesce(col("days_in_store"), col("days_in_stock"), lit(130)))
      .withColumn("days_in_stock", coalesce(col("days_in_stock"), lit(130)))
      .transform(mapInvoiceDateToId(dateIds, false))
      .transform(persistToHDFS(tempDir + "sales"))

    val temp = generateCategoricalFeatures(sales)
    productFeatures = temp._1
    storeFeatures = temp._2
    // The left joins below must not multiply sales rows, so each product and each store must
    // appear once.
    assert(productFeatures.count() == productFeatures.dropDuplicates(level1).count())
    assert(storeFeatures.count() == storeFeatures.dropDuplicates(level2).count())

    salesFixedCategorical = sales
      .drop(categoricalFeatures: _*)
      .join(productFeatures, level1, "left")
      .join(storeFeatures, level2, "left")
      .transform(persistToHDFS(tempDir + "salesFixedCategorical"))

    // The groupBy in generateNumericalFeatures discards categorical columns (REGION and CLUSTER
    // are dropped there too), so product and store features are joined again. na.fill(0.0) runs
    // before the embedding joins, so dates without embeddings stay null.
    forecastingDataset = salesFixedCategorical
      .transform(generateNumericalFeatures)
      .transform(fillMissingSeries)
      .transform(imputeMissingValues)
      .join(productFeatures, level1, "left")
      .join(storeFeatures, level2, "left")
      .na.fill(0.0)
      .transform(persistToHDFS(tempDir + "IntermediateDataset1"))
      .join(broadcast(dateEmbeddings), Seq(DATE), "left")
      .join(broadcast(festivalEmbeddings), Seq(DATE), "left")
      .transform(typeCastColumns(Array(IntegerType, LongType, DoubleType), FloatType))
      .drop("days_in_store", "days_in_stock", GLOBAL)
  }

  /**
   * tempDir is deleted only after the output has been written, since forecastingDataset is read
   * from persisted temp data.
   */
  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("forecasting_dataset", "ForecastingDataset"), forecastingDataset)
    HdfsUtils.delete(tempDir)
  }

  /**
   * Collects the columns whose schema type is one of fromDtypes, then casts them one by one to
   * toDtype.
   */
  private def typeCastColumns(fromDtypes: Array[DataType], toDtype: DataType)(data: DataFrame): DataFrame = {
    val columnsToTypeCast = getSchemaAsMap(data).filter(e => fromDtypes.contains(e._2)).keys.toArray
    columnsToTypeCast.foldLeft(data) {
      case (data, column) => data.withColumn(column, col(column).cast(toDtype))
    }
  }

  /**
   * Means are taken per level1 over all dates and stores of the cleaned sales, not over data. A
   * product with no non-null value stays null here and later becomes 0.
   */
  private def imputeMissingValues(data: DataFrame): DataFrame = {
    val productLevelAvgs = sales
      .groupBy(level1.head, level1.tail: _*)
      .agg(
        avg(SET_OF).as(SET_OF),
        avg(GROSS_WEIGHT).as(GROSS_WEIGHT),
        avg(DIAMOND_VALUE).as(DIAMOND_VALUE),
        avg(DIAMOND_PCS).as(DIAMOND_PCS),
        avg(STONE_VALUE).as(STONE_VALUE),
        avg(STONE_QUANTITY).as(STONE_QUANTITY),
        avg(STONE_PCS).as(STONE_PCS),
        avg(METAL_COST).as(METAL_COST),
        avg(NON_METAL_COST).as(NON_METAL_COST),
        avg(MK_VALUE).as(MK_VALUE)
      ).transform(persistToHDFS(tempDir + "productLevelAvgs"))
    data.transform(replaceIfNull(productLevelAvgs, level1))
      .transform(persistToHDFS(tempDir + "seriesFixed3"))
  }

  /**
   * Takes the non-key columns of fillBy that also exist in data and suffixes them with _missing,
   * so that the join yields no ambiguous names. Each column then falls back to its suffixed twin,
   * and the twins are dropped.
   */
  private def replaceIfNull(fillBy: DataFrame, joinBy: Array[String])(data: DataFrame): DataFrame = {
    val columns = fillBy.columns.diff(joinBy).intersect(data.columns)
    val renamedColumns = columns.map(_ + "_missing")

    val renamedMissingDF: DataFrame = fillBy
      .transform(renameMultipleColumns(columns.map(e => (e, e + "_missing")).toMap))
      .select((joinBy ++ renamedColumns).map(col): _*)

    data.join(renamedMissingDF, joinBy, "left")
      .transform(applyFunction((c: Column) => ifNull(c, col(c.toString() + "_missing"), c), columns))
      .drop(columns.map(_ + "_missing"): _*)
  }

  /**
   * Cross-joins every distinct DATE in dateIds with every series key present in data. For example,
   * 3 dates × 2 series gives 6 rows even if only 4 had sales; the left join leaves the others
   * null. coalesce caps partitions after the cross join.
   */
  private def fillMissingSeries(data: DataFrame): DataFrame = {
    val allSeries = dateIds.select(DATE).distinct()
      .crossJoin(data.select(combinedLevels.head, combinedLevels.tail: _*).distinct())
      .coalesce(2048)
      .transform(persistToHDFS(tempDir + "allPossibleSeries"))
    allSeries.join(data, DATE +: combinedLevels, "left")
      .transform(persistToHDFS(tempDir + "CompleteSeries"))
  }

  /**
   * Prefixes every column not listed in except, leaving join keys unchanged.
   */
  private def addPrefix(prefix: String, except: Array[String] = Array.empty)(data: DataFrame): DataFrame = {
    val renameMap = data.columns.diff(except).map(e => (e, prefix + e)).toMap
    data.transform(renameMultipleColumns(renameMap))
  }

  /**
   * Per date and series, counts distinct customers, invoices and selling days, averages item
   * attributes, and sums discount and sales amount.
   */
  private def generateNumericalFeatures(data: DataFrame): DataFrame = {
    val storeProductSeries = data
      .groupBy(DATE, additionalLevels ++ level2 ++ level1: _*)
      .agg(
        countDistinct(CUSTOMER_ACCOUNT).as("total_customers"),
        countDistinct(INVOICE_ID).as("total_invoices"),
        countDistinct(INVOICE_DATE).as("total_selling_days"),
        avg(SET_OF).as(SET_OF),
        avg(GROSS_WEIGHT).as(GROSS_WEIGHT),
        avg("days_in_store").as("days_in_store"),
        avg("days_in_stock").as("days_in_stock"),
        avg(DIAMOND_PCS).as(DIAMOND_PCS),
        avg(DIAMOND_VALUE).as(DIAMOND_VALUE),
        avg(STONE_PCS).as(STONE_PCS),
        avg(STONE_QUANTITY).as(STONE_QUANTITY),
        avg(STONE_VALUE).as(STONE_VALUE),
        avg(METAL_COST).as(METAL_COST),
        avg(NON_METAL_COST).as(NON_METAL_COST),
        avg(MK_VALUE).as(MK_VALUE),
        sum(DISCOUNT).as(DISCOUNT),
        sum(TOTAL_SALES_AMOUNT).as(TOTAL_SALES_AMOUNT)
      ).transform(persistToHDFS(tempDir + "storeProductSeries"))

    // categoryLevelFraction loses ARTICLE but is joined on DATE, level2 and level1, so one key
    // must never span several articles.
    assert(data.groupBy(DATE, combinedLevels: _*).agg(countDistinct(ARTICLE).as("count"))
      .filter(col("count") > 1).rdd.isEmpty())

    // Computes sales_fraction_in_article with getFractionInGroup, grouping by DATE, level2 and
    // ARTICLE, over level1 and TOTAL_SALES_AMOUNT.
    val categoryLevelFraction = data.transform(getFractionInGroup((DATE +: level2) :+ ARTICLE, level1, TOTAL_SALES_AMOUNT, "sales_fraction_in_article"))
      .drop(ARTICLE)
      .transform(persistToHDFS(tempDir + "categoryLevelFraction"))

    // Each additional level is aggregated per DATE, level value and level1, and its metrics are
    // prefixed (for example REGION with rg_ gives rg_total_customers). The right join keeps every
    // row of the running table, and the groupBy keys are unique. Because GLOBAL is a constant
    // column, gb_ metrics span all stores.
    additionalLevels.zip(additionalLevelSuffixes).foldLeft(storeProductSeries) {
      case (df, (level, suffix)) =>
        val groupLevel = Array(DATE, level) ++ level1
        data.groupBy(groupLevel.head, groupLevel.tail: _*)
          .agg(
            countDistinct(STORE_ID).as("total_selling_stores"),
            countDistinct(INVOICE_DATE).as("total_selling_days"),
            countDistinct(CUSTOMER_ACCOUNT).as("total_customers"),
            countDistinct(INVOICE_ID).as("total_invoices"),
            sum(TOTAL_SALES_AMOUNT).as(TOTAL_SALES_AMOUNT)
          ).transform(addPrefix(suffix, groupLevel))
          .join(df, groupLevel, "right")
          .transform(persistToHDFS(tempDir + s"additionalLevelSeriesMerged/level=$level"))
      }.drop(additionalLevels: _*)
      .join(categoryLevelFraction, DATE +: (level2 ++ level1), "left")
      .transform(persistToHDFS(tempDir + "mergedSeries"))
  }

  /**
   * Null categoricals become "__missing" so they count as a value of their own. Rare values are
   * cut to the top K per attribute, then products get their most frequent value and stores their
   * most recent value.
   */
  private def generateCategoricalFeatures(data: DataFrame): (DataFrame, DataFrame) = {

    val featuresByFrequency = data
      .select((DATE +: (level2 ++ level1 ++ categoricalFeatures)).map(col): _*)
      .transform(applyFunction((c: Column) => ifNull(c, lit("__missing"), c), categoricalFeatures))
      .transform(persistToHDFS(tempDir + "nullFilledCategorical"))
      /* keep only the top K values of each attribute */
      .transform(keepTopKAttributes(PRODUCT_CATEGORY, 4))
      .transform(keepTopKAttributes(CATEGORY, 5))
      .transform(keepTopKAttributes(METAL_TYPE, 2))
      .transform(keepTopKAttributes(CONFIG_ID, 7))
      .transform(keepTopKAttributes(ARTICLE, 10))
      .transform(keepTopKAttributes(SUB_ARTICLE, 10))
      .transform(keepTopKAttributes(CHANNEL, 3))
      .transform(persistToHDFS(tempDir + "salesNullFilledCategorical"))

    val productFeatures = featuresByFrequency
      .select(level1.head, level1.tail ++ level1CategoricalFeatures: _*)
      .transform(select1PerGroup(level1CategoricalFeatures, level1))
      .distinct()
      .transform(persistToHDFS(tempDir + "productFeatures"))

    // DATE is kept only so that recency can order store values; it is dropped before distinct.
    val storeColumns = DATE +: (level2 ++ level2CategoricalFeatures)
    val storeFeatures = featuresByFrequency
      .select(storeColumns.head, storeColumns.tail: _*)
      .transform(select1PerGroup(level2CategoricalFeatures, level2, "recency", Option(DATE)))
      .drop(DATE)
      .distinct()
      .transform(persistToHDFS(tempDir + "storeFeatures"))

    (productFeatures, storeFeatures)
  }

  /* for each column, keeps a single value per group: the most frequent or the most recent one */
  private def select1PerGroup(columnsToMerge: Array[String], group: Array[String], selectionCriterion: String = "frequency", dateCol: Option[String] = None)(data: DataFrame): DataFrame = {
    val dateColumn = dateCol.getOrElse("")
    // Recency needs a date column; frequency ignores it.
    require(dateColumn.nonEmpty || selectionCriterion != "recency")
    columnsToMerge.foldLeft(data) {
      case (data, column) =>
        // For example, if store S had channel A on 3 dates and B on the latest one, frequency
        // picks A and recency picks B.
        val dataModified = selectionCriterion match {
          // Counts rows per value and group, then keeps the top-ranked value; among equal counts,
          // row_number picks an unspecified one.
          case "frequency" => data.groupBy(column, group: _*)
            .agg(count("*").as("__frequency"))
            .withColumn("__frequency_rank", row_number().over(Window.partitionBy(group.head, group.tail: _*).orderBy(desc("__frequency"))))
            .filter(col("__frequency_rank") === 1)
            .select(column, group: _*)
          // distinct drops repeated date-value rows; if two values share the latest date, either
          // may be kept.
          case "recency" => data.select(dateColumn, group :+ column: _*)
            .distinct
            .withColumn("__recency", row_number().over(Window.partitionBy(group.head, group.tail: _*).orderBy(desc(dateColumn))))
            .filter(col("__recency") === 1)
            .select(column, group: _*)
          case _ => throw new IllegalArgumentException(s"selectionCriterion `$selectionCriterion` not supported")
        }
        // Replaces the column with the chosen value for its group. Row count is unchanged, since
        // each group has one chosen row; duplicates are removed later by the caller's distinct.
        data.drop(column).join(broadcast(dataModified), group, "left")
    }
  }
}
