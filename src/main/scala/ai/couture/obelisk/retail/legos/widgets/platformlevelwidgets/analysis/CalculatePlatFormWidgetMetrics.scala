/*
 * Computes catalogue-change metrics and product distributions from a dated product output and
 * writes them as three CSV files. load reads the dated product ids, a date file, product
 * attributes and brick details into shared mutable fields. doTransformations chooses one or two
 * snapshot dates, fills metrics through getTodayMetrics or getDiffMetrics, and builds brick and
 * brand distributions. save then writes metrics, brickDistributions and brandDistribution, so the
 * three methods must run in that order.
 */
package ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.analysis

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.storage.StorageLevel
import org.apache.spark.sql.functions.{col, countDistinct, desc, row_number}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.DataFrame

object CalculatePlatFormWidgetMetrics extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * All fields start as null; metrics is assigned only inside getTodayMetrics or getDiffMetrics.
   */
  var allDateOutput, dateDf, prodAttrs, brickDetails, metrics, productAttributes, latestOutput, brickDistributions, brandDistribution: DataFrame = _
  val spark = SparkConfig.getSparkSession()

  override def load(): Unit = {
    // Only the date and product id columns are kept, so every later join and filter relies on
    // these two.
    allDateOutput = CSVToDF.getDF(setInputPath("allDateOutput", taskConfigs))
    .select(
      STANDARD_COL_NAMES.DATE,
      STANDARD_COL_NAMES.PRODUCTID)
    // Only the first column of the first row is read, in doTransformations, as the cut-off date
    // string.
    dateDf = CSVToDF.getDF(setInputPath("dateDf", taskConfigs))
    // Item id is renamed to product id so it joins with allDateOutput on that column.
    prodAttrs = ParquetToDF.getDF(setInputPath("prodAttrs", taskConfigs))
      .select(
        STANDARD_COL_NAMES.ITEM_ID,
        STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        STANDARD_COL_NAMES.BRANDNAME)
      .withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRODUCTID)
    // Keyed by similar group level, which is the join key used by both metric methods.
    brickDetails = ParquetToDF.getDF(setInputPath("brickDetails", taskConfigs))
      .select(
        STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        STANDARD_COL_NAMES.L1CODE,
        STANDARD_COL_NAMES.L2CODE,
        STANDARD_COL_NAMES.BRICKNAME,
        STANDARD_COL_NAMES.L1NAME,
        STANDARD_COL_NAMES.L2NAME)
  }

  override def doTransformations(): Unit = {
    val dateList = allDateOutput.select(STANDARD_COL_NAMES.DATE).distinct()
    // lastDate is compared against the date column, so it must be in the same date form, such as
    // yyyy-MM-dd.
    val lastDate = dateDf.head.getString(0)
    // Keeps the dates on or before lastDate. With dates d1 < d2 < d3 and lastDate d2, this gives
    // {d1, d2}, which leads to comparing d2 with d1.
    val datesTillLast = dateList.filter(col(STANDARD_COL_NAMES.DATE) <= lastDate)
    // A single available date gives absolute metrics; otherwise the two latest dates are compared
    if (dateList.count == 1) {
      // getDate(0) needs a date-typed column; toString gives the form that getTodayMetrics matches
      // with an equality filter.
      val checkDate = dateList.head.getDate(0).toString
      getTodayMetrics(checkDate)
    }
    else if (datesTillLast.count == 1) {
      val checkDate = datesTillLast.head.getDate(0).toString
      getTodayMetrics(checkDate)
    }
    else if (datesTillLast.count > 1) {
      // row_number over a descending date with no partition ranks every distinct date in one
      // window, so rank 1 is the newest and rank 2 the one before; distinct dates mean no ties.
      val dateRanked = datesTillLast.withColumn("rank", row_number().over(Window.orderBy(desc(STANDARD_COL_NAMES.DATE))))
      val finalDate = dateRanked.filter(col("rank") === 1).head.getDate(0).toString
      val previousDate = dateRanked.filter(col("rank") === 2).head.getDate(0).toString
      getDiffMetrics(finalDate, previousDate)
    }
    else if (dateList.count > 1) {
      val dateRanked = dateList.withColumn("rank", row_number().over(Window.orderBy(desc(STANDARD_COL_NAMES.DATE))))
      val finalDate = dateRanked.filter(col("rank") === 1).head.getDate(0).toString
      val previousDate = dateRanked.filter(col("rank") === 2).head.getDate(0).toString
      getDiffMetrics(finalDate, previousDate)
    }

    // Read from a fixed constant path rather than task configs, and it carries l1 and l2 codes so
    // the later brick join can match on three keys.
    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH).
      select(STANDARD_COL_NAMES.ITEM_ID,
        "l2code",
        "l1code", STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.BRANDNAME).distinct().
      withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRODUCTID)

    // Filters by lastDate directly, not by the date chosen above, so the distributions describe
    // lastDate's snapshot.
    latestOutput = allDateOutput
      .filter(col(STANDARD_COL_NAMES.DATE) === lastDate)
      .drop(STANDARD_COL_NAMES.DATE)

    // Both joins are inner, so products with no attributes or no matching brick row drop out of
    // the distributions.
    val res = latestOutput.join(productAttributes, Seq("productid"), "inner")
      .join(brickDetails, Seq("l2code", "l1code", STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), "inner")

    // Counts distinct products for each l1/l2 pair.
    brickDistributions = res
      .groupBy(STANDARD_COL_NAMES.L1CODE, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2CODE, STANDARD_COL_NAMES.L2NAME)
      .agg(countDistinct(STANDARD_COL_NAMES.PRODUCTID).as("DistinctProductId"))
      .orderBy(STANDARD_COL_NAMES.L1NAME)

    // Counts distinct products for each brand.
    brandDistribution = res
      .groupBy(STANDARD_COL_NAMES.BRANDNAME)
      .agg(countDistinct(STANDARD_COL_NAMES.PRODUCTID).as("DistinctProductId"))
      .orderBy(STANDARD_COL_NAMES.BRANDNAME)

    // An empty aggregate is replaced by an empty frame with these five named columns and an Int
    // count.
    if (brickDistributions.rdd.isEmpty()) {
      import spark.implicits._
      brickDistributions = Seq.empty[(String, String, String, String, Int)].
        toDF(STANDARD_COL_NAMES.L1CODE, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2CODE, STANDARD_COL_NAMES.L2NAME, "DistinctProductId")
    }

    // Same replacement for an empty brand aggregate, with two columns.
    if (brandDistribution.rdd.isEmpty()) {
      import spark.implicits._
      brandDistribution = Seq.empty[(String, Int)].toDF(STANDARD_COL_NAMES.BRANDNAME, "DistinctProductId")
    }

  }

  override def save(): Unit = {
    // Each output goes to the path that setOutputPath builds from the task configs.
    DFToCSV.putDF(setOutputPath("metrics", "metrics", taskConfigs), metrics)
    DFToCSV.putDF(setOutputPath("brick_distribution", "BrickDistribution", taskConfigs), brickDistributions)
    DFToCSV.putDF(setOutputPath("brand_distribution", "BrandDistribution", taskConfigs), brandDistribution)
  }

  /**
   * Builds a two-column description/values frame with one row per argument, in the order the
   * arguments are listed.
   */
  private def getMetricesDataFrame(totalUniqueProducts: Long, commonProductCount: Long, newProducts: Long,
                                   deletedCount: Long, brandCount: Long, brandCommon: Long, newBrandAdded: Long,
                                   deletedBrandCount: Long, brickCount: Long, l1count: Long, l2count: Long,
                                   l1l2count: Long, l1l3count: Long): DataFrame = {
    import spark.implicits._
    val dfSeq = Seq(
      ("Unique product count", totalUniqueProducts),
      ("Product count common in this and  previous output", commonProductCount),
      ("Newly added product count", newProducts),
      ("Deleted product count", deletedCount),
      ("Total brands count", brandCount),
      ("Brand count common in this and  previous output", brandCommon),
      ("Newly added brand count", newBrandAdded),
      ("Deleted brand count", deletedBrandCount),
      ("Total bricks count", brickCount),
      ("Total l1 count", l1count),
      ("Total l2 count", l2count),
      ("Total l1l2 count", l1l2count),
      ("Total l1l3 count", l1l3count)
    )
    dfSeq.toDF("description", "values")
  }

  /**
   * With only one snapshot there is nothing to compare, so the common and deleted counts are 0 and
   * the new counts equal the totals. For example, 120 products and 15 brands give 120 new products
   * and 15 new brands.
   */
  private def getTodayMetrics(today: String): Unit = {
    // Persisted because the seven distinct counts below each rerun the joins otherwise.
    val addDatesToProd = allDateOutput.filter(col("date") === today)
      .join(prodAttrs, STANDARD_COL_NAMES.PRODUCTID)
      .join(brickDetails, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .persist(StorageLevel.MEMORY_AND_DISK)
    val totalCount = addDatesToProd.select(STANDARD_COL_NAMES.PRODUCTID).distinct.count
    val brandCount = addDatesToProd.select(STANDARD_COL_NAMES.BRANDNAME).distinct.count
    val brickCount = addDatesToProd.select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct.count
    val l1count = addDatesToProd.select(STANDARD_COL_NAMES.L1CODE).distinct.count
    val l2count = addDatesToProd.select(STANDARD_COL_NAMES.L2CODE).distinct.count
    val l1l2count = addDatesToProd.select(STANDARD_COL_NAMES.L1CODE, STANDARD_COL_NAMES.L2CODE).distinct.count
    // The l1l3 count pairs l1 code with brick name.
    val l1l3count = addDatesToProd.select(STANDARD_COL_NAMES.L1CODE, STANDARD_COL_NAMES.BRICKNAME).distinct.count

    metrics = getMetricesDataFrame(totalCount, 0, totalCount, 0,
      brandCount, 0, brandCount, 0,
      brickCount, l1count, l2count,
      l1l2count, l1l3count)
  }

  /**
   * Joins every date once and persists the result, then both snapshots are cut from it by filters.
   */
  private def getDiffMetrics(lastdate: String, prevdate: String): Unit = {
    val addDatesToProd = allDateOutput
      .join(prodAttrs, STANDARD_COL_NAMES.PRODUCTID)
      .join(brickDetails, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .persist(StorageLevel.MEMORY_AND_DISK)

    val lastDateOp = addDatesToProd.filter(col(STANDARD_COL_NAMES.DATE) === lastdate)
    val prevDateOp = addDatesToProd.filter(col(STANDARD_COL_NAMES.DATE) === prevdate)

    val totalCount = lastDateOp.select(STANDARD_COL_NAMES.PRODUCTID).distinct.count

    // The products of the two dates are compared as sets. With last {A,B,C} and previous {B,C,D},
    // common is 2 (B,C), new is 1 (A) and deleted is 1 (D).
    val commonProductCount = lastDateOp.select(STANDARD_COL_NAMES.PRODUCTID)
      .join(prevDateOp.select(STANDARD_COL_NAMES.PRODUCTID), STANDARD_COL_NAMES.PRODUCTID)
      .distinct().count

    // A left anti join keeps the last-date products that are absent from the previous date.
    val newProductCount = lastDateOp.select(STANDARD_COL_NAMES.PRODUCTID)
      .join(prevDateOp.select(STANDARD_COL_NAMES.PRODUCTID), Seq(STANDARD_COL_NAMES.PRODUCTID), "leftanti")
      .distinct().count

    // The reverse left anti join keeps the previous-date products that are gone on the last date.
    val delProductCount = prevDateOp.select(STANDARD_COL_NAMES.PRODUCTID)
      .join(lastDateOp.select(STANDARD_COL_NAMES.PRODUCTID), Seq(STANDARD_COL_NAMES.PRODUCTID), "leftanti")
      .distinct().count

    val brandCount = lastDateOp.select(STANDARD_COL_NAMES.BRANDNAME).distinct.count
    // The brands follow the same common, new and deleted set logic as the products.
    val commonBrandCount = lastDateOp.select(STANDARD_COL_NAMES.BRANDNAME).join(prevDateOp.select(STANDARD_COL_NAMES.BRANDNAME), STANDARD_COL_NAMES.BRANDNAME).distinct().count
    val newBrandCount = lastDateOp.select(STANDARD_COL_NAMES.BRANDNAME).join(prevDateOp.select(STANDARD_COL_NAMES.BRANDNAME), Seq(STANDARD_COL_NAMES.BRANDNAME), "leftanti").distinct().count
    val delBrandCount = prevDateOp.select(STANDARD_COL_NAMES.BRANDNAME).join(lastDateOp.select(STANDARD_COL_NAMES.BRANDNAME), Seq(STANDARD_COL_NAMES.BRANDNAME), "leftanti").distinct().count

    // The hierarchy counts use only the last date's snapshot.
    val brickCount = lastDateOp.select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct.count
    val l1count = lastDateOp.select(STANDARD_COL_NAMES.L1CODE).distinct.count
    val l2count = lastDateOp.select(STANDARD_COL_NAMES.L2CODE).distinct.count
    val l1l2count = lastDateOp.select(STANDARD_COL_NAMES.L1CODE, STANDARD_COL_NAMES.L2CODE).distinct.count
    val l1l3count = lastDateOp.select(STANDARD_COL_NAMES.L1CODE, STANDARD_COL_NAMES.BRICKNAME).distinct.count

    metrics = getMetricesDataFrame(totalCount, commonProductCount, newProductCount, delProductCount,
      brandCount, commonBrandCount, newBrandCount, delBrandCount, brickCount,
      l1count, l2count, l1l2count, l1l3count)
  }

}
