/*
 * Builds a product assortment for each distribution unit and category from sales of operational
 * stores. Each product's mean sales in the month twelve months before the target and its mean over
 * a recent window are blended with configured weights into a prediction. Products are then ranked
 * within their distribution and category group, and flagged as in the assortment when the rank is
 * within the group's threshold. setArguments must run before load, then doTransformations and
 * save, because they share the DataFrames and dates held in the object's vars. Intermediate
 * results are persisted under a temp directory that save removes.
 */
package ai.couture.obelisk.fmcg.predict.assortment.recommend.model.heuristic

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil, DateTimeUtil}
import ai.couture.obelisk.fmcg.Constants
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.fmcg.utils.Commons
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object GenerateProductAssortment extends ArgumentsSetterUtils with BaseBlocks {
  val spark = SparkConfig.getSparkSession()
 import spark.implicits._
  private val tempDir: String = Commons.setTempDir(getClass)

  // Shared state filled by load and doTransformations; these are null until those methods have
  // run.
  private var salesM, stores, weightDF, assortmentSize, categoryHierarchyDistDF, assortedProducts: DataFrame = _
  private val dateFormat = "yyyy-MM-dd"
  private var lastKRecentMonths: Int = _
  private var productLevel, targetMonth: String = _
  private var oyaMonth, recentMonthStart, recentMonthEnd: String = _

  private var orderCriterion: String = _
  private var categoryLevel, distributionLevel,  orderWeightTypes: Array[String] = _
  private var orderWeights: Array[Double] = _

  override def setArguments(): Unit = {

    //Column in the sales dataset on which product assortment is to be generated
    productLevel = setArgument("product_level", ARTICLE_ID, args = taskConfigs)

    //Month end date, ex: 2019-02-28
    targetMonth = setArgument("target_month", "", args = taskConfigs)

    //Category level of assortment hierarchy, ex: [division,section,department]
    categoryLevel = setArgument("category_level", Constants.STANDARD_COL_NAMES.INT_CATEGORY_COLUMNS, args = taskConfigs)

    //Granularity at which the items are to be assorted, if not store level
    distributionLevel = setArgument("distribution_level", Array(Constants.STANDARD_COL_NAMES.STORE_ID), args = taskConfigs)

    //Number of months to be considered from targetMonth
    lastKRecentMonths = setArgument("last_k_recent_months", 2, inRange(1, 11), taskConfigs)

    //Sales column on which recommendations are to be based on
    orderCriterion = setArgument("order_criterion", NET_AMOUNT, args = taskConfigs)

    //Weights of OYA and recent sales for weighted sales calculation
    orderWeightTypes = setArgument("order_weight_type", Array("oya", "recent"), args = taskConfigs)
    // Weights pair with orderWeightTypes by position, so "oya" gets 0.85 and "recent" gets 0.15 by
    // default; the require below checks the lengths match.
    orderWeights = setArgument("order_weights", Array(0.85, 0.15), args = taskConfigs)

    // All three dates are taken back from targetMonth in the same format: the recent window spans
    // lastKRecentMonths back to one month back, and oyaMonth is twelve months back.
    recentMonthEnd = DateTimeUtil.getOldMonthDateFromHere(1, targetMonth, dateFormat, dateFormat)
    recentMonthStart = DateTimeUtil.getOldMonthDateFromHere(lastKRecentMonths, targetMonth, dateFormat, dateFormat)
    oyaMonth = DateTimeUtil.getOldMonthDateFromHere(12, targetMonth, dateFormat, dateFormat)

    require(orderWeightTypes.nonEmpty && orderWeightTypes.length == orderWeights.length)
    require(distributionLevel.nonEmpty && categoryLevel.nonEmpty)
    require(Array(ARTICLE_ID, BASE_ARTICLE_ID).contains(productLevel))

  }

  def load(): Unit = {

    // The constant "global" column lets distribution_level be ["global"], giving one assortment
    // for all stores.
    assortmentSize = ParquetToDF.getDF(setInputPath("assortment_size", taskConfigs)).withColumn("global", lit("global"))
    categoryHierarchyDistDF = ParquetToDF.getDF(setInputPath("category_hierarchy_distribution", taskConfigs))

    stores = ParquetToDF.getDF(Constants.STANDARD_PATHS.STORE_MASTER)
      .filter(lower(col(STORE_STATUS)) === "operational").withColumn("global", lit("global"))
    val columnsToAdd = distributionLevel ++ categoryLevel :+ productLevel

    // The inner join on operational store ids drops sales rows from stores that are not
    // operational.
    salesM = ParquetToDF.getDF(setInputPath("sales_master", taskConfigs)).transform(Commons.filterNonZeroSales())
      .withColumn("global", lit("global"))
      .transform(Commons.getColumns(columnsToAdd.head, columnsToAdd.tail: _*)(_))
      .join(broadcast(stores.select(STORE_ID)), Seq(STORE_ID))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "salesM"))

    weightDF = orderWeightTypes.zip(orderWeights).toSeq.toDF("type", "weight")

  }

  def doTransformations(): Unit = {
    //OrderPredictionCriterion to be calculated considering OrderPredictionCriterionOneYearAgo and OrderPredictionCriterionRecent
    val groupColumns = distributionLevel ++ categoryLevel :+ productLevel

    // between with equal bounds keeps only rows whose MONTH equals oyaMonth exactly.
    val oyaProductSales = salesM
      .filter(col(MONTH).between(oyaMonth, oyaMonth))
      .groupBy(groupColumns.head, groupColumns.tail: _*)
      .agg(avg(orderCriterion).as(orderCriterion))
      .withColumn("type", lit("oya"))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "oyaProductSales"))

    val recencyBasedProductSales = salesM
      .filter(col(MONTH).between(s"$recentMonthStart", recentMonthEnd))
      .groupBy(groupColumns.head, groupColumns.tail: _*)
      .agg(avg(orderCriterion).as(orderCriterion))
      .withColumn("type", lit("recent"))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "recencyBasedProductSales"))

    val mergedProductSales = oyaProductSales
      .union(recencyBasedProductSales)
      .transform(DataFrameUtil.persistToHDFS(tempDir + "mergedProductSales"))

    // Every configured weight type must appear in the merged sales. If the recent window had no
    // rows, the "recent" weight would be lost silently in the join below, so this check fails
    // instead.
    assert(weightDF.select("type").distinct.intersect(mergedProductSales.select("type").distinct).as[String]
      .collect.toSet == weightDF.select("type").distinct.as[String].collect().toSet, "Weight types in both " +
      "dataframes `weightDF` and `mergedProductSales` must match!")

    // A product present under only one type gets only that type's share. For example, oya sales of
    // 100 with no recent rows gives a prediction of 0.85 × 100 = 85.
    val weightedSales = mergedProductSales.join(weightDF, Seq("type"))
      .groupBy(groupColumns.head, groupColumns.tail: _*)
      .agg(sum(col(orderCriterion) * col("weight")).as(PREDICTION))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "weightedSales"))

    val thresholdProductsPerCategory = Commons.calculateAssortmentMaxThreshold(
        assortmentSize.transform(aggregateAtLevel(distributionLevel)),
        categoryHierarchyDistDF, distributionLevel, categoryLevel)
      .transform(DataFrameUtil.persistToHDFS(tempDir + "thresholdProductsPerCategory"))

    val joinColumns = distributionLevel ++ categoryLevel
    // row_number gives distinct ranks with ties broken arbitrarily, and null predictions rank
    // last. The inner join drops groups that have no threshold row.
    assortedProducts = weightedSales.join(thresholdProductsPerCategory, joinColumns)
      .withColumn(PREDICTED_RANK,
        row_number().over(Window.partitionBy(joinColumns.head, joinColumns.tail: _*).orderBy(desc_nulls_last(PREDICTION))))
      .withColumn(IN_ASSORTMENT, col(PREDICTED_RANK) <= col(MAX_THRESHOLD))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "assortedProducts"))

    // For coarser levels, each assorted row is copied to every store that has those distribution
    // values, and the distribution columns are then dropped.
    if (!distributionLevel.contains(STORE_ID)) {
      val storeToDistributionMap = stores.select(STORE_ID, distributionLevel: _*)

      assortedProducts = assortedProducts
        .join(storeToDistributionMap, distributionLevel, "left")
        .drop(distributionLevel: _*)

      // Fails if any distribution value matched no store in the store master.
      assert(assortedProducts.filter(col(STORE_ID).isNull).rdd.isEmpty())
    }

  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("assorted_products", "AssortedProducts", taskConfigs), assortedProducts)
    // The temp directory is deleted only after the output is written, because the persisted
    // intermediates may still back assortedProducts.
    HdfsUtils.delete(tempDir)
  }

  // Averages TOTAL_PRODUCTS over all rows that share the given level, giving one assortment size
  // per distribution unit.
  private def aggregateAtLevel(level: Array[String])(data: DataFrame): DataFrame = {
    data.groupBy(level.head, level.tail: _*).agg(avg(TOTAL_PRODUCTS).as(TOTAL_PRODUCTS))
  }

}
