/*
 * Builds learning-to-rank training and test data that ranks products within each month, store and
 * category group. load reads items, sales, operational stores and store-category features into
 * shared fields. doTransformations then builds monthly per-store product sales with lag,
 * heuristic-prediction and rolling-window features, joins them to categories and store-category
 * features, and drops single-product categories. It splits rows into the training window and the
 * target month and groups each into padded random slates of instance ids. The framework must call
 * setArguments, load, doTransformations and save in that order, because each step reads fields set
 * by the one before and save deletes the temp directory the intermediates are persisted in.
 */
package ai.couture.obelisk.fmcg.predict.assortment.recommend.model.ltr.feature

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.fmcg.Constants.STANDARD_PATHS._
import ai.couture.obelisk.fmcg.predict.assortment.recommend.model.ltr
import ai.couture.obelisk.fmcg.utils.Commons
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

object ProductFeatures extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Every intermediate DataFrame is persisted under this directory, and save deletes it only after
   * the last output is written.
   */
  private val tempDir = Commons.setTempDir(getClass)

  // DFs which are used multiple times
  private var stores, items, sales, validStores, storeCategoryFeatures, allFeatures,
              singletonCategories, trainRowIdData, trainSlates, testRowIdData, testSlates: DataFrame = _

  // Job arguments
  private var productLevel, trainStart, trainEnd: String = _
  private var targetMonth, dataVersion: String = _
  /**
   * slateSize is checked to be positive; both values are passed to ltr.Utils.padInstances for the
   * train and test slates.
   */
  private var slateSize, padValue: Int = _
  /**
   * categoryLevel must be non-empty: it is split with head and tail for groupBy, and it also
   * serves as join and slate-grouping keys.
   */
  private var categoryLevel, filterOutSBUs: Array[String] = _
  private var futureMonths: Array[String] = _

  /** Set job arguments */
  override def setArguments(): Unit = {
    // Defaults of "" for the month arguments make the requires below fail when those arguments are
    // not supplied.
    dataVersion = setArgument("data_version", "v7_test", args = taskConfigs)
    trainStart = setArgument("train_start", "", args = taskConfigs)
    trainEnd = setArgument("train_end", "", args = taskConfigs)
    targetMonth = setArgument("target_month", "", args = taskConfigs)
    futureMonths = setArgument("future_months", Array.empty[String], args = taskConfigs)
    categoryLevel = setArgument("category_level", INT_CATEGORY_COLUMNS, args = taskConfigs)
    productLevel = setArgument("product_level", ARTICLE_ID, args = taskConfigs)
    filterOutSBUs = setArgument("filter_out_sbus", Array("livesmart fashion", "apparel", "footwear"), args = taskConfigs)
    slateSize = setArgument("slate_size", 64, gt(0), args = taskConfigs)
    padValue = setArgument("pad_value", -1, args = taskConfigs)
    require(trainEnd.nonEmpty && trainStart.nonEmpty)
    // Months are compared as strings, so their format must sort in the same order as time; an
    // empty targetMonth fails because "" is never greater than trainEnd.
    require(trainStart <= trainEnd && targetMonth > trainEnd)
    require(Array(ARTICLE_ID, BASE_ARTICLE_ID).contains(productLevel))
    // The isEmpty guard is needed because reduce throws on an empty array; otherwise every future
    // month must come after trainEnd.
    require(futureMonths.isEmpty || futureMonths.map(_ > trainEnd).reduce(_ && _))
  }

  /** Load all DFs used by the job */
  override def load(): Unit = {
    // Items with a null SBU or a listed SBU are removed here, so their sales disappear at the
    // inner join in getProductDynamicFeatures.
    items = ParquetToDF.getDF(ITEM_MASTER)
      .filter(col(SBU).isNotNull)
      .filter(!col(SBU).isin(filterOutSBUs: _*))
      .transform(data => Commons.getColumns(BASE_ARTICLE_ID)(data))
      .transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}items")(df))

    sales = ParquetToDF.getDF(setInputPath("sales_master", taskConfigs))
      .transform(data => Commons.filterNonZeroSales()(data))

    // Lowercasing makes the match on "operational" case-insensitive.
    stores = ParquetToDF.getDF(STORE_MASTER)
      .filter(lower(col(STORE_STATUS)) === "operational")

    // Only stores that both have sales and are operational are kept; this set filters sales and
    // seeds the future-month rows.
    validStores = sales.select(STORE_ID).distinct()
      .intersect(stores.select(STORE_ID).distinct())
      .transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}validStore")(df))

    storeCategoryFeatures = ParquetToDF.getDF(setInputPath("store_category_feats", taskConfigs))
  }

  /** Transform loaded DFs to get a DF ready to train the model and inference data */
  override def doTransformations(): Unit = {

    // The inner joins drop any row whose product lacks category columns or whose month, store and
    // category key lacks store-category features. The count assertion guards against rows being
    // lost or multiplied by these joins.
    val productDynamicFeatures = getProductDynamicFeatures
    allFeatures = productDynamicFeatures
      .join(items.select(productLevel, categoryLevel: _*), Seq(productLevel))
      .join(storeCategoryFeatures, Array(MONTH, STORE_ID) ++ categoryLevel)
      .withColumn("instance", monotonically_increasing_id())
      .transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}allFeatures")(df))
    assert(allFeatures.count() == productDynamicFeatures.count())
    // Slates refer to rows only through this id, so it must be unique across all persisted rows.
    assert(allFeatures.dropDuplicates("instance").count() == allFeatures.count())

    // A category with one distinct product across all months and stores has nothing to rank; it is
    // removed by the left_anti join and saved separately.
    singletonCategories = allFeatures.groupBy(categoryLevel.head, categoryLevel.tail: _*)
      .agg(countDistinct(productLevel).as("count")).filter(col("count") === 1).drop("count")
      .transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}singletonCategories")(df))
    allFeatures = allFeatures.join(singletonCategories, categoryLevel, "left_anti")

    // Get train and test data as padded slates
    trainRowIdData = allFeatures.filter(col(MONTH).between(trainStart, trainEnd))
    // between is inclusive on both ends, and each slate groups instance ids sharing a month, store
    // and category key.
    trainSlates = trainRowIdData
      .transform(data => ltr.Utils.genRandomSlates(slateSize, Array(MONTH, STORE_ID) ++ categoryLevel, Array("instance"))(data))
      .transform(data => ltr.Utils.padInstances(slateSize, padValue)(data))
      .transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}trainData")(df))

    // between(targetMonth, targetMonth) selects exactly the target month.
    testRowIdData = allFeatures.filter(col(MONTH).between(targetMonth, targetMonth))
    testSlates = testRowIdData
      .transform(data => ltr.Utils.genRandomSlates(slateSize, Array(MONTH, STORE_ID) ++ categoryLevel, Array("instance"))(data))
      .transform(data => ltr.Utils.padInstances(slateSize, padValue)(data))
      .transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}testData")(df))

    // Every product seen in training must also appear in the target month; except yields train
    // products absent from test.
    assert(trainRowIdData.select(productLevel).distinct().except(testRowIdData.select(productLevel).distinct()).count() == 0)
  }

  /** Save all DFs */
  override def save(): Unit = {

    // Save inference data - train and test
    DFToParquet.putDF(setOutputPath("train_row_id_data", "TrainRowIdData", taskConfigs), trainRowIdData.coalesce(5))
    // coalesce(1) writes each of these outputs as a single partition.
    DFToParquet.putDF(setOutputPath("train_slates", "TrainSlates", taskConfigs), trainSlates.coalesce(1))
    DFToParquet.putDF(setOutputPath("test_row_id_data", "TestRowIdData", taskConfigs), testRowIdData.coalesce(1))
    DFToParquet.putDF(setOutputPath("test_slates", "TestSlates", taskConfigs), testSlates.coalesce(1))
    // Save singleton categories and then delete the temp directory
    DFToParquet.putDF(setOutputPath("singleton_categories", "SingletonCategories", taskConfigs), singletonCategories)
    // Runs last because every persisted DataFrame, including singletonCategories just written, is
    // read back from this directory.
    HdfsUtils.delete(tempDir)
  }

  /**
   * Aggregate sales per month, store and product and add the following columns
   *    1. Lag features of columns total quantity, net amount, margin
   *    2. Heuristic prediction features at store and region level
   *    3. Window features of total quantity at store and region level
   * @return A DF having above mentioned columns
   */
  private def getProductDynamicFeatures: DataFrame = {
    // Joining items on ARTICLE_ID supplies BASE_ARTICLE_ID, so the sums can be grouped at either
    // product level.
    val aggSalesFeats = sales
      .join(validStores, Seq(STORE_ID))
      .join(items.select(ARTICLE_ID, BASE_ARTICLE_ID +: categoryLevel: _*), Seq(ARTICLE_ID))
      .groupBy(MONTH, STORE_ID, productLevel)
      .agg(sum(TOTAL_QUANTITY).as(TOTAL_QUANTITY), sum(NET_AMOUNT).as(NET_AMOUNT), sum(MARGIN).as(MARGIN))
      .transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}aggSalesFeats")(df))

    // The zero-fill map gives rows added by fillMissingTuples 0.0 for all three measures, so lags
    // and windows see zeros rather than gaps.
    var aggZeroFSalesFeats = aggSalesFeats
      .transform(data => Utils.fillMissingTuples(Array(MONTH, STORE_ID), Array(productLevel), merge = true,
        Option(tempDir), Option(Map(TOTAL_QUANTITY -> lit(0.0), NET_AMOUNT -> lit(0.0), MARGIN -> lit(0.0))))(data))
      .transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}aggZeroFSalesFeats")(df))

    if (futureMonths.nonEmpty) {
      val spark = SparkConfig.getSparkSession
      import spark.implicits._
      // Every future month is crossed with every valid store and every known product; for example
      // 2 months × 10 stores × 500 products gives 10,000 rows, each with measures of 0.000001.
      val futureSalesFeats = futureMonths.toSeq.toDF(MONTH).crossJoin(validStores)
        .transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}futureMonthsStores")(df))
        .crossJoin(aggZeroFSalesFeats.select(productLevel).distinct())
        .withColumn(TOTAL_QUANTITY, lit(0.000001))
        .withColumn(NET_AMOUNT, lit(0.000001))
        .withColumn(MARGIN, lit(0.000001))
        .transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}futureMonthsStoresCats")(df))
      aggZeroFSalesFeats = aggZeroFSalesFeats
        .transform(UnionFunctions.union(_, futureSalesFeats))
        .transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}aggZeroFSalesFeatsFuture")(df))
    }

    // Lags are taken per store and product in month order before the month filter, so months
    // before trainStart still feed lag values for training rows.
    var salesLagFeats = aggZeroFSalesFeats // from fillMissingTuples
      .transform(data => Utils.lagFeatures(
        Array(1, 2, 12, 13),
        Array(TOTAL_QUANTITY, NET_AMOUNT, MARGIN),
        STORE_ID +: Array(productLevel),
        Array(asc_nulls_last(MONTH)),
        dropAfterLagging = false)(data))
      .filter(col(MONTH).between(trainStart, targetMonth))
      .transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}salesLagFeats")(df))

    // mf_total_quantity is the lag12 over lag13 ratio, which feeds the heuristic prediction. The
    // next block adds a blended forecast: with lag1=10, lag2=20 and lag12=30, it gives 30/2.01×0.2
    // + 30×0.8 ≈ 26.985.
    salesLagFeats = salesLagFeats
      .transform(data => createProductMultiplicationFactor("total_quantity_lag12", "total_quantity_lag13", "mf_total_quantity", data))
      .transform(data => ltr.Utils.makeHeuristicPrediction("mf_total_quantity", "total_quantity_lag1", "total_quantity_lag12", "total_quantity_prediction")(data))
      .transform(data => ltr.Utils.makeSqrtFeat("total_quantity_prediction")(data))
      .transform(data => ltr.Utils.makeSquaredFeat("total_quantity_prediction")(data))
      .transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}salesLagFeatsHeurisFeatsAndPred")(df))

    // Adding custom heuristic prediction
    salesLagFeats = salesLagFeats
      .withColumn("total_quantity_prediction_2",
        (col("total_quantity_lag1") + col("total_quantity_lag2"))/lit(2.01)*lit(0.2)
          + col("total_quantity_lag12")*lit(0.8))
      .withColumn("net_amount_prediction_2",
        (col("net_amount_lag1") + col("net_amount_lag2"))/lit(2.01)*lit(0.2)
          + col("net_amount_lag12")*lit(0.8))
      .transform(data => ltr.Utils.makeSqrtFeat("total_quantity_prediction_2")(data))
      .transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}salesLagFeatsHeurisFeatsAndPred_2")(df))

    // Averages every total_quantity_lag column per region, month and product, giving region-level
    // lags with an rg_ prefix.
    val rgAvgLagExprs = Utils.getColumnsWithPrefix(salesLagFeats, "total_quantity_lag")
      .map(x => avg(x).as(s"rg_$x"))

    // Region lags go through the same multiplication-factor and heuristic steps as the store-level
    // ones.
    val regionLevelLagFPs = salesLagFeats
      .join(stores.select(STORE_ID, REGION).distinct(), Seq(STORE_ID), "left")
      .groupBy(MONTH, productLevel, REGION)
      .agg(rgAvgLagExprs.head, rgAvgLagExprs.tail: _*)
      .transform(data => createProductMultiplicationFactor(
        "rg_total_quantity_lag12", "rg_total_quantity_lag13", "rg_mf_total_quantity", data))
      .transform(data => ltr.Utils.makeHeuristicPrediction(
        "rg_mf_total_quantity", "rg_total_quantity_lag1", "rg_total_quantity_lag12",
        "rg_total_quantity_prediction")(data))
      .transform(data => ltr.Utils.makeSqrtFeat("rg_total_quantity_prediction")(data))
      .transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}regionLevelLagFPs")(df))

    // Each store row receives its region's features through a left join on month, product and
    // region.
    salesLagFeats = salesLagFeats
      .join(stores.select(STORE_ID, REGION).distinct(), Seq(STORE_ID), "left")
      .join(regionLevelLagFPs, Seq(MONTH, productLevel, REGION), "left").drop("region")
      .transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}salesLagFeatsHeurisFeatsAndPred_3")(df))

    // Window features creation
    val aggZeroFRegionalSalesFeats = aggZeroFSalesFeats
      .join(stores.select(STORE_ID, REGION), Seq(STORE_ID), "left")
      .groupBy(MONTH, REGION, productLevel)
      .agg(sum(TOTAL_QUANTITY).as(TOTAL_QUANTITY), sum(NET_AMOUNT).as(NET_AMOUNT), sum(MARGIN).as(MARGIN))
      .transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}aggZeroFRegionalSalesFeats")(df))

    // Rolling averages over windows of 4, 8, 12 and 16 rows are computed on the full history,
    // including future rows, before the month filter.
    var storeProductWindowFeats = aggZeroFSalesFeats
      .transform(data => Utils.windowFeatures(Array(4, 8, 12, 16), Array(TOTAL_QUANTITY), Array(STORE_ID, productLevel),
        Array(asc_nulls_last(MONTH)), avg, "_wavg")(data))
      .filter(col(MONTH).between(trainStart, targetMonth))
    // Keeping only keys and wavg columns stops the later join from adding duplicate measure
    // columns.
    storeProductWindowFeats = storeProductWindowFeats
      .select((Array(MONTH, STORE_ID, productLevel) ++ Utils.getColumnsWithPrefix(storeProductWindowFeats, "total_quantity_wavg"))
        .map(colName => col(colName)): _*)
      .transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}storeProductWindowFeats")(df))

    // Uses regional totals, which are the zero-filled store rows summed per month, region and
    // product.
    var regionProductWindowFeats = aggZeroFRegionalSalesFeats
      .transform(data => Utils.windowFeatures(Array(4, 8, 12, 16), Array(TOTAL_QUANTITY), Array(REGION, productLevel),
        Array(asc_nulls_last(MONTH)), avg, "_wavg")(data))
      .filter(col(MONTH).between(trainStart, targetMonth))
    // The rg_ prefix keeps region window columns apart from the store-level ones of the same name.
    regionProductWindowFeats = regionProductWindowFeats
      .select(Array(MONTH, REGION, productLevel).map(col) ++ Utils.getColumnsWithPrefix(regionProductWindowFeats, "total_quantity_wavg")
        .map(colName => col(colName).as(s"rg_$colName")): _*)
      .transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}regionProductWindowFeats")(df))

    // The outer join plus na.fill(0.0) gives zeros wherever a store or region side is missing.
    // Region-only rows have a null STORE_ID and find no match in the later left join.
    val allSalesWindowFeats = storeProductWindowFeats
      .join(stores.select(STORE_ID, REGION), Seq(STORE_ID), "left")
      .join(regionProductWindowFeats, Seq(MONTH, REGION, productLevel), "outer").drop(REGION).na.fill(0.0)
      .transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}allSalesWindowFeats")(df))

    // The left join keeps every lag row, and the assertion fails if window features duplicate any
    // month, store and product key.
    salesLagFeats = salesLagFeats.join(allSalesWindowFeats, Seq(MONTH, STORE_ID, productLevel), "left")
      .transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}salesLagFeatsMergeWindowFeats")(df))
    assert(salesLagFeats.dropDuplicates(MONTH, STORE_ID, productLevel).count() == salesLagFeats.count())
    salesLagFeats
  }

  /**
   * Ratio of numerator to denominator, replaced by fixed values where the counts are small or
   * the ratio is missing, along with a flag column marking unstable ratios
   */
  private def createProductMultiplicationFactor(numerator: String, denominator: String, multFactor: String,
                                                data: DataFrame): DataFrame = {
    // Ratio rules, traced: 30/20 gives 1.0 because both values are below 50. 80/0 gives null, when
    // division by zero yields null, then 5.0. 300/0 gives 300 and is flagged unstable since it
    // exceeds 5. 600/100 gives 6.0 and is not flagged since both values are at least 100. 0/0
    // gives 0.0 and is not flagged. A null numerator leaves the factor null and the flag true.
    val unstableName = multFactor + "_is_unstable"
    data.withColumn(multFactor, col(numerator) / col(denominator))
      .withColumn(multFactor,
        when(col(numerator) < 50 && col(denominator) < 50 && col(multFactor) > 0, lit(1.0))
          .otherwise(col(multFactor)))
      .withColumn(multFactor,
        when(col(multFactor).isNull && col(numerator) < 50, lit(1.0)).otherwise(col(multFactor)))
      .withColumn(multFactor,
        when(col(multFactor).isNull && col(numerator).between(50, 100), lit(5.0)).otherwise(col(multFactor)))
      .withColumn(multFactor,
        when(col(multFactor).isNull && col(numerator) > 100, col(numerator)).otherwise(col(multFactor)))
      .withColumn(multFactor,
        when(col(denominator) === 0.0 && col(numerator) === 0.0, lit(0.0)).otherwise(col(multFactor)))
      .withColumn(unstableName, lit(true))
      .withColumn(unstableName,
        when(col(denominator) === 0.0 && col(numerator) === 0.0, lit(false)).otherwise(col(unstableName)))
      .withColumn(unstableName,
        when(col(multFactor) <= 5, lit(false)).otherwise(col(unstableName)))
      .withColumn(unstableName,
        when(col(numerator) >= 100 && col(denominator) >= 100, lit(false)).otherwise(col(unstableName)))
  }
}
