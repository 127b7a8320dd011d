/*
 * Builds one feature table with a row per month, store and category, from item, store and sales
 * parquet inputs. The calls must run in the order setArguments, load, doTransformations, save,
 * because each step reads the mutable fields the previous step filled in. Category rows come from
 * monthly sales aggregates extended with lags, heuristic predictions and region averages, and are
 * joined with each category's article count. Store rows come from store attributes with nulls
 * filled from city or region values. The two sides are joined on store id and written out, and the
 * temporary directory is removed afterwards.
 */
package ai.couture.obelisk.fmcg.predict.assortment.recommend.model.ltr.feature

import ai.couture.obelisk.Utils.{encodeCyclicalFeatures, fillMissingTuples, getColumnsWithPrefix, getModePerKey, lagFeatures}
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.io.{DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.sql.UnionFunctions.union
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.fmcg.Constants.STANDARD_PATHS._
import ai.couture.obelisk.fmcg.predict.assortment.recommend.model.ltr.Utils.{makeHeuristicPrediction, makeSqrtFeat, makeSquaredFeat}
import ai.couture.obelisk.fmcg.utils.Commons.{filterNonZeroSales, setTempDir}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{avg, broadcast, coalesce, col, countDistinct, lit, lower, month, monotonically_increasing_id, split, sum, when, year}
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.{DataFrame, functions}

object StoreCategoryFeatures extends ArgumentsSetterUtils with BaseBlocks {

  // Setting unique id as the name of the object.
  private val tempDir = setTempDir(getClass)

  // Declaring global variables
  private var stores: DataFrame = _
  private var items: DataFrame = _
  private var sales: DataFrame = _
  private var validStores: DataFrame = _
  private var allFeatures: DataFrame = _

  // Declaring class variables
  private var productLevel: String = _
  private var trainStart: String = _
  private var trainEnd: String = _
  private var targetMonth: String = _
  private var dataVersion: String = _
  private var categoryLevel: Array[String] = _
  private var filterOutSBUs: Array[String] = _
  private var futureMonths: Array[String] = _

  /**
   * Months are compared as strings, so the ordering checks are lexicographic and hold only when
   * all months use one fixed-width format.
   */
  override def setArguments(): Unit = {
    this.dataVersion = setArgument("data_version", "v7_test")(implicitly, taskConfigs)
    this.targetMonth = setArgument("target_month", "")(implicitly, taskConfigs)
    this.trainStart = setArgument("train_start", "")(implicitly, taskConfigs)
    this.trainEnd = setArgument("train_end", "")(implicitly, taskConfigs)
    this.futureMonths = setArgument("future_months", Array.empty[String])(implicitly, taskConfigs)
    this.categoryLevel = setArgument("category_level", INT_CATEGORY_COLUMNS)(implicitly, taskConfigs)
    this.filterOutSBUs = setArgument("filter_out_sbus", Array("livesmart fashion", "apparel", "footwear"))(implicitly, taskConfigs)
    this.productLevel = setArgument("product_level", ARTICLE_ID)(implicitly, taskConfigs)
    require(Array(ARTICLE_ID, BASE_ARTICLE_ID) contains this.productLevel)
    require(this.trainEnd.nonEmpty && this.trainStart.nonEmpty)
    require(this.trainStart <= this.trainEnd && this.targetMonth > this.trainEnd)
    // The isEmpty guard keeps reduce from running on an empty array, where it would throw;
    // otherwise every future month must come after trainEnd.
    require(this.futureMonths.isEmpty || this.futureMonths.map(x => x > this.trainEnd).reduce(_ && _))
  }

  def load(): Unit = {
    this.items = ParquetToDF.getDF(ITEM_MASTER)
      .filter(!col(SBU).isin(this.filterOutSBUs: _*)).filter(col(SBU).isNotNull)
      .transform(DataFrameUtil.persistToHDFS(this.tempDir + "items"))

    this.stores = ParquetToDF.getDF(STORE_MASTER).filter(lower(col(STORE_STATUS)) === "operational")

    this.sales = ParquetToDF.getDF(setInputPath("sales_master", taskConfigs))
      .transform(filterNonZeroSales())

    // A store is valid only if it has at least one nonzero sale and is marked operational in the
    // store master.
    this.validStores = this.sales.select(STORE_ID).distinct.intersect(this.stores.select(STORE_ID).distinct)
      .transform(DataFrameUtil.persistToHDFS(this.tempDir + "validStores"))
  }

  def doTransformations(): Unit = {
    // Category Features
    val categoryFeatures = getCategoryFeatures

    // Store Features
    val storeFeatures = getStoreFeatures

    // The inner join drops category rows for any store that is missing from the store features.
    // The ids from monotonically_increasing_id are unique but not consecutive.
    this.allFeatures = categoryFeatures.join(storeFeatures, Seq(STORE_ID))
      .withColumn("instance", monotonically_increasing_id())
  }

  def save(): Unit = {
    DFToParquet
      .putDF(setOutputPath("all_features", "AllFeatures", taskConfigs))(this.allFeatures.coalesce(5))

    // The temporary directory is deleted only after the write call returns.
    HdfsUtils.delete(this.tempDir)
  }

  private def getCategoryFeatures: DataFrame = {
    // Category Static Features
    val catStaticFeatures = getCategoryStaticFeatures
    val catDynamicFeatures = getCategoryDynamicFeatures

    // These checks make sure the static side has one row per category and the dynamic side has one
    // row per month, store and category, so the join below cannot multiply rows.
    assert(catStaticFeatures.dropDuplicates(this.categoryLevel).count() == catStaticFeatures.count())
    assert(catDynamicFeatures.dropDuplicates(Array(MONTH, STORE_ID) ++ this.categoryLevel).count() == catDynamicFeatures.count())

    catDynamicFeatures.join(catStaticFeatures, this.categoryLevel)
      .transform(DataFrameUtil.persistToHDFS(this.tempDir + "mergedCategoryFeatures"))
  }

  private def getCategoryDynamicFeatures = {
    // The inner join with items drops sales of articles whose SBU was filtered out in load.
    // products_sold counts distinct articles per month, store and category.
    val aggSalesFeats = this.sales.join(this.items.select(ARTICLE_ID, this.categoryLevel: _*), Seq(ARTICLE_ID))
      .groupBy(MONTH, STORE_ID +: this.categoryLevel: _*)
      .agg(sum(TOTAL_QUANTITY).as(TOTAL_QUANTITY), sum(NET_AMOUNT).as(NET_AMOUNT),
        sum(MARGIN).as(MARGIN), countDistinct(ARTICLE_ID).as("products_sold"))
      .transform(DataFrameUtil.persistToHDFS(this.tempDir + "aggSalesFeats"))

    // Filling the missing tuples for every category, store id and month.
    // This will be helpful later when creating lagged features
    var aggZeroFSalesFeats = aggSalesFeats.transform(
      fillMissingTuples(Array(MONTH, STORE_ID), this.categoryLevel, true, Option(this.tempDir),
        Option(Map(TOTAL_QUANTITY -> lit(0.0), NET_AMOUNT -> lit(0.0), MARGIN -> lit(0.0), "products_sold" -> lit(0)))))

    // Future rows pair each future month with every valid store and every category combination
    // seen in history. Their measures are set to 1E-6, and they are unioned in so the lag windows
    // reach into those months and the target months get lag features from real history.
    if (this.futureMonths.nonEmpty) {
      val spark = SparkConfig.getSparkSession()
      import spark.implicits._
      val futureSalesFeats = this.futureMonths.toSeq.toDF(MONTH).crossJoin(this.validStores)
        .transform(DataFrameUtil.persistToHDFS(this.tempDir + "futureMonthsStores"))
        .crossJoin(aggZeroFSalesFeats.select(this.categoryLevel.map(col): _*).distinct())
        .withColumn(TOTAL_QUANTITY, lit(1E-6))
        .withColumn(NET_AMOUNT, lit(1E-6))
        .withColumn(MARGIN, lit(1E-6))
        .withColumn("products_sold", lit(1E-6))
        .transform(DataFrameUtil.persistToHDFS(this.tempDir + "futureMonthsStoresCats"))
      aggZeroFSalesFeats = aggZeroFSalesFeats.transform(union(_, futureSalesFeats))
        .transform(DataFrameUtil.persistToHDFS(this.tempDir + "aggZeroFSalesFeatsFuture"))
    }

    // Lag Features
    var salesLagFeats = aggZeroFSalesFeats.transform(
      lagFeatures(Array(1, 2, 12, 13), Array(TOTAL_QUANTITY, NET_AMOUNT, MARGIN, "products_sold"),
        STORE_ID +: this.categoryLevel, Array(functions.asc_nulls_last(MONTH)), fillNulls = false))
      .filter(col(MONTH).between(this.trainStart, this.targetMonth))
      .transform(DataFrameUtil.persistToHDFS(this.tempDir + "salesLagFeats"))

    // The lags were computed over the full history before the month filter, so rows near
    // trainStart still see earlier months. Lags count rows in month order within each store and
    // category, which is why the gap filling above matters. In the blend below, lag1=10, lag2=20
    // and lag12=30 give (10+20)/2*0.2 + 30*0.8 = 27.
    salesLagFeats = salesLagFeats.withColumn("month_date", month(col(MONTH)))
      .withColumn("year_date", year(col(MONTH)))
      .transform(encodeCyclicalFeatures(Array("month_date"), Array(12)))
      .transform(createCatMultiplicationFactor("total_quantity_lag12", "total_quantity_lag13", "mf_total_quantity"))
      .transform(makeHeuristicPrediction("mf_total_quantity", "total_quantity_lag1", "total_quantity_lag12",
        "total_quantity_prediction"))
      .transform(makeSqrtFeat("total_quantity_prediction"))
      .transform(makeSquaredFeat("total_quantity_prediction"))
      .transform(DataFrameUtil.persistToHDFS(this.tempDir + "salesLagFeatsHeurisFeatsAndPred"))
      .withColumn("net_amount_prediction_2",
        col("net_amount_lag1").plus(col("net_amount_lag2")).divide(2.0).multiply(0.2)
          .plus(col("net_amount_lag12").multiply(0.8)))
      .withColumn("total_quantity_prediction_2",
        col("total_quantity_lag1").plus(col("total_quantity_lag2")).divide(2.0).multiply(0.2)
          .plus(col("total_quantity_lag12").multiply(0.8)))
      .withColumn("products_sold_prediction_2",
        col("products_sold_lag1").plus(col("products_sold_lag2")).divide(2.0).multiply(0.2)
          .plus(col("products_sold_lag12").multiply(0.8)))
      .transform(makeSqrtFeat("total_quantity_prediction_2"))
      .transform(DataFrameUtil.persistToHDFS(this.tempDir + "salesLagFeatsHeurisFeatsAndPred_2"))

    // An avg expression is built for every column starting with total_quantity_lag. The results
    // are named with an rg_ prefix.
    val rgAvgLagExprs = getColumnsWithPrefix(salesLagFeats, "total_quantity_lag").map(x => avg(x).as(s"rg_$x"))

    // The lag columns are averaged per month, category and region, and then get the same factor,
    // prediction and square-root steps as the store-level columns. Stores with no region match
    // fall into a null-region group.
    val regionLevelLagFPs = salesLagFeats
      .join(this.stores.select(STORE_ID, REGION).distinct(), Seq(STORE_ID), "left")
      .groupBy(MONTH, this.categoryLevel :+ REGION: _*)
      .agg(rgAvgLagExprs.head, rgAvgLagExprs.tail: _*)
      .transform(createCatMultiplicationFactor("rg_total_quantity_lag12", "rg_total_quantity_lag13", "rg_mf_total_quantity"))
      .transform(makeHeuristicPrediction("rg_mf_total_quantity", "rg_total_quantity_lag1", "rg_total_quantity_lag12",
        "rg_total_quantity_prediction"))
      .transform(makeSqrtFeat("rg_total_quantity_prediction"))
      .transform(DataFrameUtil.persistToHDFS(this.tempDir + "regionLevelLagFPs"))

    // The region aggregates are joined back on month, category and region. A store with a null
    // region matches no group, because null keys never equal each other, so its rg_ columns stay
    // null.
    salesLagFeats = salesLagFeats.join(this.stores.select(STORE_ID, REGION).distinct(), Seq(STORE_ID), "left")
      .join(regionLevelLagFPs, MONTH +: (this.categoryLevel :+ REGION), "left").drop(REGION)

    salesLagFeats = salesLagFeats.columns.diff(Array(MONTH, STORE_ID) ++ categoryLevel)
      .foldLeft(salesLagFeats)((df, e) => df.withColumnRenamed(e, s"c_$e"))
      .transform(DataFrameUtil.persistToHDFS(this.tempDir + "salesLagFeatsRegionFeatures"))

    salesLagFeats
  }

  private def getCategoryStaticFeatures = {
    // categoryLevel must hold at least one column, or head throws.
    this.items.groupBy(this.categoryLevel.head, this.categoryLevel.tail: _*)
      .agg(countDistinct(ARTICLE_ID).as("total_articles"))
      .transform(DataFrameUtil.persistToHDFS(this.tempDir + "categoryFeatures"))
  }

  private def getStoreFeatures = {
    val features = Array(STORE_ID, REGION, CITY, STORE_STATUS, METRO_TAG, FINANCE_STORE_CLASS, AREA_CLASS,
      STORE_CLASS, TOTAL_BAYS)
    // The inner join with validStores keeps only operational stores that have sales. distinct
    // collapses rows that match on all listed columns.
    var storeFeatures = this.stores
      .join(broadcast(this.validStores), Seq("store_id"))
      .select(features.head, features.tail: _*).distinct()
      .transform(DataFrameUtil.persistToHDFS(this.tempDir + "storeFeatures"))

    // Handling null values
    val storeClassCityMode = storeFeatures.transform(getModePerKey(CITY, STORE_CLASS, Option("_store_class_city_mode")))
    // Both mode tables are built from the same unfilled frame. The city mode is used before the
    // region mode in the coalesce below.
    val storeClassRegionMode = storeFeatures.transform(getModePerKey(REGION, STORE_CLASS, Option("_store_class_region_mode")))

    // AREA_CLASS falls back to the first space-separated token of the already filled STORE_CLASS,
    // so a class "X Y" gives "X". The select uses the columns from before the joins, which drops
    // the helper mode columns.
    storeFeatures = storeFeatures.join(broadcast(storeClassRegionMode), Seq(REGION), "left")
      .join(broadcast(storeClassCityMode), Seq(CITY), "left")
      .withColumn(STORE_CLASS, coalesce(col(STORE_CLASS), col("_store_class_city_mode"), col("_store_class_region_mode")))
      .withColumn(AREA_CLASS, coalesce(col(AREA_CLASS), split(col(STORE_CLASS), " ")(0)))
      .select(storeFeatures.columns.map(col): _*)
      .transform(DataFrameUtil.persistToHDFS(this.tempDir + "storeFeatures_mode_filled"))

    // Missing bay counts take the city average first and then the region average. The cast to int
    // truncates, so an average of 12.7 becomes 12. A value stays null if its whole city and region
    // have no bay counts.
    storeFeatures = storeFeatures
      .withColumn("_total_bays_city_avg", avg(TOTAL_BAYS).over(Window.partitionBy(CITY)))
      .withColumn("_total_bays_region_avg", avg(TOTAL_BAYS).over(Window.partitionBy(REGION)))
      .withColumn(TOTAL_BAYS, coalesce(col(TOTAL_BAYS), col("_total_bays_city_avg"), col("_total_bays_region_avg")).cast(IntegerType))
      .select(storeFeatures.columns.map(col): _*)
      .transform(DataFrameUtil.persistToHDFS(this.tempDir + "storeFeatures_avg_filled"))

    // Rows whose FINANCE_STORE_CLASS matches this label, ignoring case, are relabelled "New
    // Stores"; all other rows keep their value.
    storeFeatures = storeFeatures.withColumn(FINANCE_STORE_CLASS, when(
      lower(col(FINANCE_STORE_CLASS)) === "fy 22-23", lit("New Stores")).otherwise(col(FINANCE_STORE_CLASS)))
      .transform(DataFrameUtil.persistToHDFS(this.tempDir + "storeFeatures_rule"))

    // This fails if any store still has more than one distinct attribute row, for example two
    // regions listed for the same store id.
    assert(storeFeatures.dropDuplicates(STORE_ID).count() == storeFeatures.count())
    storeFeatures
  }

  /**
   * Computes the ratio numerator/denominator and then overrides it step by step; later rules see
   * the results of earlier ones. For numerator 80 and denominator 50, the ratio 1.6 is reset to
   * 1.0 because both terms are below 100. For numerator 300 and denominator 20, the ratio stays
   * 15. For numerator 700 and a null denominator, the null ratio becomes 700.
   */
  private def createCatMultiplicationFactor(numerator: String, denominator: String, multFactor: String)(data: DataFrame): DataFrame = {

    val unstableName = multFactor.concat("_is_unstable")

    // The flag starts true and each later rule can only clear it. For 80/50 it ends false because
    // the factor is at most 5. For 300/20 it stays true, since 15 is above 5 and the denominator
    // is below 500. For 700 over null it stays true. If the numerator is null, every override
    // leaves the factor null.
    data
      .withColumn(multFactor, col(numerator).divide(col(denominator)))
      // if both terms are below 100 and the factor is greater than 0, replace it with 1
      .withColumn(multFactor,
        when((col(numerator).lt(100)).and(col(denominator).lt(100)).and(col(multFactor).gt(0)), lit(1.0))
          .otherwise(col(multFactor)))
      //if the factor is null, the numerator is below 500 and the numerator is greater than 0, replace it with 1
      .withColumn(multFactor,
        when(col(multFactor).isNull.and(col(numerator).lt(500)).and(col(numerator).gt(0)), lit(1.0))
          .otherwise(col(multFactor)))
      //if the factor is null and the numerator is at least 500, replace it with the numerator
      .withColumn(multFactor,
        when(col(multFactor).isNull.and(col(numerator).geq(500)), col(numerator))
          .otherwise(col(multFactor)))
      //if both the terms are zero's, populate the mf as 0
      .withColumn(multFactor,
        when((col(denominator).===(0.0)).and(col(numerator).===(0.0)), lit(0.0))
          .otherwise(col(multFactor)))
      .withColumn(unstableName, lit(true))
      //if both the terms are zero's, mark it as stable
      .withColumn(unstableName,
      when((col(denominator).===(0.0)).and(col(numerator).===(0.0)), lit(false))
        .otherwise(col(unstableName)))
      //if the factor is at most 5, then stable
      .withColumn(unstableName,
        when(col(multFactor).leq(5), lit(false))
          .otherwise(col(unstableName)))
      //if both the terms are at least 500, mark it as stable
      .withColumn(unstableName, when((col(numerator).geq(500)).and(col(denominator).geq(500)), lit(false))
        .otherwise(col(unstableName)))
      //if the numerator < 100 and mf is null, replace it with 1
      .withColumn(multFactor, when(col(multFactor).isNull.and(col(numerator).lt(100)), lit(1.0))
        .otherwise(col(multFactor)))
      //if mf is still null, replace it with the numerator
      .withColumn(multFactor, when(col(multFactor).isNull, col(numerator))
        .otherwise(col(multFactor)))
  }
}
