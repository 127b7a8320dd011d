/*
 * Builds, for each group of distribution-level plus category-level columns, a weighted blend of
 * two product-count fractions: one from the month twelve months before the target month, one from
 * the recent window. setArguments must run first, because it fixes the levels, month bounds and
 * weights that the other steps read. load fills the shared salesM and weightDF fields.
 * doTransformations turns them into categoryHierarchyDistDF, and save writes it and deletes the
 * temp directory.
 */
package ai.couture.obelisk.fmcg.predict.assortment.recommend.model.heuristic

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil, DateTimeUtil}
import ai.couture.obelisk.fmcg.Constants
import ai.couture.obelisk.fmcg.utils.Commons
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SparkSession}

/**
 * For each hierarchy level, say article -> store, sku -> store000 we calculate the distribution of the articles present.
 */
object CalculateHierarchyDistribution extends ArgumentsSetterUtils with BaseBlocks {

  val spark: SparkSession = SparkConfig.getSparkSession

  /**
   * Every intermediate frame is persisted under this directory, and save removes it only after the
   * output is written.
   */
  private val tempDir = Commons.setTempDir(this.getClass)
  private var salesM: DataFrame = _
  private var stores: DataFrame = _
  private var weightDF: DataFrame = _
  private var categoryHierarchyDistDF: DataFrame = _
  private val dateFormat = "yyyy-MM-dd"
  /**
   * Holds the distinct count of productLevel in each group, which is the input to the first
   * getDistribution call.
   */
  private val TOTAL_PRODUCTS = "total_products"

  private var productLevel: String = _
  private var targetMonth: String = _
  private var oyaMonth: String = _
  private var recentMonthStart: String = _
  private var recentMonthEnd: String = _
  private var lastKRecentMonths: Int = _
  private var categoryLevel: Array[String] = _
  private var distributionLevel: Array[String] = _
  private var fractionWeightTypes: Array[String] = _
  private var fractionWeights: Array[Double] = _

  override def setArguments(): Unit = {
    productLevel = setArgument(
      "product_level",
      Constants.STANDARD_COL_NAMES.ARTICLE_ID
    )
    categoryLevel = setArgument(
      "category_level",
      Constants.STANDARD_COL_NAMES.INT_CATEGORY_COLUMNS
    )
    distributionLevel = setArgument(
      "distribution_level",
      Array(Constants.STANDARD_COL_NAMES.STORE_ID)
    )
    targetMonth = setArgument("target_month", "")
    // The recent window starts lastKRecentMonths months before targetMonth and ends one month
    // before it.
    lastKRecentMonths = setArgument("last_k_recent_months", 2, inRange(1, 11))
    // Types are paired with fractionWeights by position, and each must be one of the labels
    // doTransformations assigns ("oya", "recent").
    fractionWeightTypes = setArgument("fraction_weight_type", Array("oya", "recent"))
    fractionWeights = setArgument("fraction_weights", Array(0.5, 0.5))
    // The offsets here are k for the start, 1 for the end and 12 for oyaMonth, so the target month
    // itself is never read.
    recentMonthStart = DateTimeUtil.getOldMonthDateFromHere(lastKRecentMonths, targetMonth, dateFormat, dateFormat)
    recentMonthEnd = DateTimeUtil.getOldMonthDateFromHere(1, targetMonth, dateFormat, dateFormat)
    oyaMonth = DateTimeUtil.getOldMonthDateFromHere(12, targetMonth, dateFormat, dateFormat)

    require(distributionLevel.nonEmpty && categoryLevel.nonEmpty)
    require(fractionWeightTypes.nonEmpty && fractionWeightTypes.length == fractionWeights.length)
    // Only the two article-id columns are accepted as the product level.
    require(Array(
      Constants.STANDARD_COL_NAMES.ARTICLE_ID,
      Constants.STANDARD_COL_NAMES.BASE_ARTICLE_ID)
      .contains(productLevel))
  }

  override def load(): Unit = {
    import spark.implicits._

    // Lower-casing the status lets any capitalisation of "operational" pass.
    stores = ParquetToDF.getDF(Constants.STANDARD_PATHS.STORE_MASTER)
      .filter(lower(col(Constants.STANDARD_COL_NAMES.STORE_STATUS)) === "operational")

    // distinct drops a column named in both levels, and productLevel is appended so countDistinct
    // can use it.
    val columnsToAdd = (distributionLevel union categoryLevel).distinct :+ productLevel

    // The inner join drops sales rows whose store is not operational, and the constant "global"
    // column lets "global" serve as a level covering all stores.
    salesM = ParquetToDF.getDF(setInputPath("sales_master"))
      .transform(Commons.filterNonZeroSales())
      //for consistency purposes we chose operational stores from store master
      .join(broadcast(stores.select(Constants.STANDARD_COL_NAMES.STORE_ID)), Seq(Constants.STANDARD_COL_NAMES.STORE_ID))
      .withColumn("global", lit("global"))
      .transform(Commons.getColumns(columnsToAdd.head, columnsToAdd.tail: _*)(_))
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}salesM"))

    weightDF = fractionWeightTypes.zip(fractionWeights).toSeq.toDF("type", "weight")
  }

  override def doTransformations(): Unit = {
    import spark.implicits._

    // For the given previous year's month calculate the fraction of `productLevel` under each group of `distributionLevel` +
    // `categoryLevel`
    val groupColumns = distributionLevel ++ categoryLevel
    // between with the same bound on both sides selects that single month; MONTH is compared with
    // the yyyy-MM-dd strings built in setArguments.
    val oyaProductFraction = salesM
      .filter(col(Constants.STANDARD_COL_NAMES.MONTH)
        .between(oyaMonth, oyaMonth))
      .groupBy(groupColumns.head, groupColumns.tail: _*)
      .agg(countDistinct(productLevel).as(TOTAL_PRODUCTS))
      .transform(Utils.getDistribution(TOTAL_PRODUCTS,
        distributionLevel, Constants.STANDARD_COL_NAMES.FRACTION))
      .withColumn("type", lit("oya"))
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}oyaProductFraction"))

    // For the last k months calculate the fraction of `productLevel` under each group of `distributionLevel`+
    // `categoryLevel`
    val recencyBasedProductFraction = salesM
      .filter(col(Constants.STANDARD_COL_NAMES.MONTH)
        .between(s"$recentMonthStart", recentMonthEnd))
      .groupBy(groupColumns.head, groupColumns.tail: _*)
      .agg(countDistinct(productLevel).as(TOTAL_PRODUCTS))
      .transform(Utils.getDistribution(TOTAL_PRODUCTS,
        distributionLevel, Constants.STANDARD_COL_NAMES.FRACTION))
      .withColumn("type", lit("recent"))
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}recencyBasedProductFraction"))

    // Merge both product fractions into one dataframe
    val mergedProductFractions = oyaProductFraction
      .union(recencyBasedProductFraction)
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}mergedProductFractions"))

    // Assert that the weight types match
    assert(weightDF.select("type").distinct().as[String].collect().toSet ==
      weightDF.select("type").distinct()
        .intersect(mergedProductFractions.select("type").distinct()).as[String].collect().toSet,
      "Weight types in both dataframes `weightDF` and `mergedProductFractions` must match!")

    // The assert above fails if any configured weight type has no fraction rows, for example when
    // the recent window holds no sales. Here each fraction is multiplied by its type's weight and
    // summed per group; for example oya 0.4 and recent 0.2 at 0.5 each give 0.3. A group seen in
    // only one window gets just its own term, so the sum goes through getDistribution again over
    // distributionLevel.
    categoryHierarchyDistDF = mergedProductFractions
      //merge different product fractions using weights
      .join(weightDF, Seq("type"))
      .groupBy(groupColumns.head, groupColumns.tail: _*)
      .agg(
        sum(col(Constants.STANDARD_COL_NAMES.FRACTION) * col("weight"))
          .as(Constants.STANDARD_COL_NAMES.FRACTION))
      .transform(Utils.getDistribution(
        Constants.STANDARD_COL_NAMES.FRACTION,
        distributionLevel, Constants.STANDARD_COL_NAMES.FRACTION))
  }

  override def save(): Unit = {
    DFToParquet.putDF(
      setOutputPath("category_hierarchy_distribution", "CategoryHierarchyDistribution"),
      categoryHierarchyDistDF)
    // The temp directory is deleted only after putDF, since the output plan reads the frames
    // persisted there.
    HdfsUtils.delete(tempDir)
  }

}
