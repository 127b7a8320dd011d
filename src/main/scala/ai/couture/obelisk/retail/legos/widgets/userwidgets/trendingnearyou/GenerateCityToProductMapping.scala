/*
 * Ranks trending products per city from recent new-purchase checkout events. load reads the
 * purchase events, a product-to-brick mapping and a pincode-to-city map; doTransformations joins
 * them, counts rows per city, brick, product and week over the last monthOld months, and derives
 * each combination's weekly mean and standard deviation. It then scores the last week's counts as
 * z-scores and keeps the top products within the top bricks of each city. The fields are shared
 * mutable state filled in the order setArguments, load, doTransformations, save, and intermediate
 * frames go through a tmp folder under baseDir that save deletes.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.trendingnearyou

import java.time.LocalDate
import java.time.temporal.ChronoUnit

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, count, desc, explode, lit, lower, max, mean, row_number, stddev, sum, udf, when}
import org.apache.spark.sql.types.StringType
import org.apache.spark.storage.StorageLevel

object GenerateCityToProductMapping extends ArgumentsSetterUtils with BaseBlocks {


  /**
   * Null until load or doTransformations assigns them, so running doTransformations before load
   * fails.
   */
  var interactionsDb, productAttr, cityPinCodeMap, rankedDf: DataFrame = _
  var latestDate, xMonthOldDate, oneWeekOldDate, baseDir: String = _
  var monthOld, topKProducts, topKBricks: Int = _

  override def setArguments(): Unit = {
    monthOld = setArgument("monthOld", 6)
    baseDir = setArgument("baseDir", "/data/ecomm/shopco/processed/ProspectWidgets")
    topKProducts = setArgument("topKProducts", 5)
    topKBricks = setArgument("topKBricks", 5)
  }

  override def load(): Unit = {
    // Keeps only rows whose event is "checkout" and purchase is "new" (case-insensitive), with
    // non-null ids, pincode, quantity and date, and a quantity above zero.
    interactionsDb = ParquetToDF.getDF(setInputPath("interactionsDbPath", taskConfigs))
      .filter(col(STANDARD_COL_NAMES.USERID).isNotNull && col(STANDARD_COL_NAMES.PRODUCTID).isNotNull && col("pincode").isNotNull && col(STANDARD_COL_NAMES.QUANTITY).isNotNull && col(STANDARD_COL_NAMES.DATE).isNotNull && lower(col(STANDARD_COL_NAMES.EVENT)) === "checkout" && lower(col("purchase")) === "new")
      .where(col(STANDARD_COL_NAMES.QUANTITY) > 0)
      .select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.DATE, "pincode")
      .persist(StorageLevel.MEMORY_AND_DISK)

    productAttr = ParquetToDF.getDF(setInputPath("productAttributeFnlPath", taskConfigs))
      .withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRODUCTID)
      .withColumnRenamed(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.BRICKID)
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID)

    // The later join on pincode is inner, so events whose pincode has no row here are dropped.
    cityPinCodeMap = CSVToDF.getDF(setInputPath("cityPinCodeMapPath", taskConfigs)).select("pincode","City")
  }

  /**
   * Counts whole weeks, truncated, so 13 days gives 1 and 6 days gives 0; the result is negative
   * when endDate precedes startDate, and both strings must be ISO yyyy-MM-dd or parse throws.
   */
  def getNumOfWeeksBetweenTwoDates(startDate: String, endDate: String): Long = {

    val start: LocalDate = LocalDate.parse(startDate)
    val end: LocalDate = LocalDate.parse(endDate)
    ChronoUnit.WEEKS.between(start, end)
  }

  override def doTransformations(): Unit = {
    // The inner join drops products with no brick, and the date is cast to string so it can be
    // compared with the yyyy-MM-dd bound strings below.
    interactionsDb = interactionsDb.join(productAttr, Seq(STANDARD_COL_NAMES.PRODUCTID), "inner")
      .withColumn(STANDARD_COL_NAMES.DATE, col(STANDARD_COL_NAMES.DATE).cast(StringType))
      .join(cityPinCodeMap,Seq("pincode")).persist(StorageLevel.MEMORY_AND_DISK)

    // Writing and rereading the parquet replaces the joined frame with a plain file read, cutting
    // its lineage before the repeated aggregations.
    DFToParquet.putDF(s"$baseDir/TrendingNearYou/tmp/interactionsDb", interactionsDb)
    interactionsDb = ParquetToDF.getDF(s"$baseDir/TrendingNearYou/tmp/interactionsDb")

    latestDate = interactionsDb.select(max(STANDARD_COL_NAMES.DATE)).head().getString(0)

    xMonthOldDate = DateTimeUtil.getOldMonthDateFromHere(monthOld, latestDate, "yyyy-MM-dd", "yyyy-MM-dd")
    oneWeekOldDate = DateTimeUtil.getOldDateFromHere(7, latestDate, "yyyy-MM-dd", "yyyy-MM-dd")

    // Gives each event its week index counted from xMonthOldDate; only events strictly after that
    // date are counted, and count on the user id counts rows, not distinct users.
    val numOfWeeksUDF = udf(getNumOfWeeksBetweenTwoDates(_: String, _: String))

    val userCountXMonthData = interactionsDb.where(col(STANDARD_COL_NAMES.DATE) > xMonthOldDate)
      .withColumn("start_date", lit(xMonthOldDate))
      .withColumn("noOfWeeks", numOfWeeksUDF(col("start_date"), col(STANDARD_COL_NAMES.DATE)))
      .groupBy("City", STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.PRODUCTID, "noOfWeeks")
      .agg(count(STANDARD_COL_NAMES.USERID).as("totalUsers"))
      .persist(StorageLevel.MEMORY_AND_DISK)

    /*
      ----------------------------------------------------------------------------
      Calculating weekly mean and std dev of users count for each product and brick
      ----------------------------------------------------------------------------
    */

    val makeArray = udf((n: Int) => (0 to n).toArray)
    // Every city, brick and product seen gets week indexes 0 through totalWeeks inclusive, e.g.
    // totalWeeks 26 gives 27 rows, so weeks with no sales enter the mean and deviation as 0 via
    // the left join below.
    val totalWeeks = getNumOfWeeksBetweenTwoDates(xMonthOldDate, latestDate)

    val allWeeksDf = userCountXMonthData.select("City", STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.PRODUCTID).distinct()
      .withColumn("noOfWeeks", explode(makeArray(lit(totalWeeks))))

    var meanStdDevDf = allWeeksDf.join(userCountXMonthData, Seq("City", STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.PRODUCTID,
      "noOfWeeks"), "left")
      .withColumn("totalUsers", when(col("totalUsers").isNull, 0).otherwise(col("totalUsers")))
      .groupBy("City", STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.PRODUCTID)
      .agg(mean("totalUsers").as("meanUsers"), stddev("totalUsers").as("stdDevUsers")).persist(StorageLevel.MEMORY_AND_DISK)

    DFToParquet.putDF(s"$baseDir/TrendingNearYou/tmp/meanStdDevDf", meanStdDevDf)
    meanStdDevDf = ParquetToDF.getDF(s"$baseDir/TrendingNearYou/tmp/meanStdDevDf")

    /*
      -----------------------------------------------------------------------------
      Calculating Zscore for last 1 Week data for each product
      -----------------------------------------------------------------------------
    */

    var zScoreDf = interactionsDb.where(col(STANDARD_COL_NAMES.DATE) > oneWeekOldDate && col(STANDARD_COL_NAMES.DATE) <= latestDate)
      .groupBy("City", STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.PRODUCTID)
      .agg(count(STANDARD_COL_NAMES.USERID).as("totalUsers")).join(meanStdDevDf, Seq("City",
      STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.PRODUCTID))
      .withColumn("z_score", (col("totalUsers") - col("meanUsers")) / (col("stdDevUsers")))
      .where(col("z_score") >= 0)

    // The z-score compares last week's count with the weekly mean; only combinations sold in the
    // last week survive the inner join, and rows with a negative or null score are dropped by the
    // filter.
    DFToParquet.putDF(s"$baseDir/TrendingNearYou/tmp/zScoreDf", zScoreDf)
    zScoreDf = ParquetToDF.getDF(s"$baseDir/TrendingNearYou/tmp/zScoreDf")

    // row_number ranks products within a city and brick by last week's count, breaking ties in no
    // fixed order, and keeps topKProducts of them.
    zScoreDf = zScoreDf.withColumn("rank", row_number().over(Window.partitionBy("City", STANDARD_COL_NAMES.BRICKID)
      .orderBy(desc("totalUsers"))))
      .where(col("rank") <= topKProducts)

    /*
      -----------------------------------------------------------------------------
      Calculating Absolute score for last 1 Week data for each product
      -----------------------------------------------------------------------------
    */

    val cityBrickLevelTotalUsers = zScoreDf.groupBy("City", STANDARD_COL_NAMES.BRICKID)
      .agg(sum("totalUsers").as("SumOfUsers"))
      .withColumn("brickRank", row_number().over(Window.partitionBy("City").orderBy(desc("SumOfUsers"))))
      .where(col("brickRank") <= topKBricks)

    // Bricks are ranked per city by the summed counts of their kept products, and the inner join
    // keeps only the topKBricks bricks; absScore weights the z-score by the product's share, e.g.
    // 30 users, z-score 2 and a brick sum of 60 give 1.0.
    rankedDf = zScoreDf
      .join(cityBrickLevelTotalUsers, Seq("City", STANDARD_COL_NAMES.BRICKID))
      .withColumn("absScore", col("totalUsers") * col("z_score") / col("SumOfUsers"))
      .withColumn("rank_AbsScore", row_number().over(Window.partitionBy("City", STANDARD_COL_NAMES.BRICKID)
        .orderBy(desc("absScore"))))
  }

  /**
   * Must run after doTransformations, since it writes rankedDf and then removes the tmp folder
   * that held the intermediate frames.
   */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("outputPath","outputPath", taskConfigs), rankedDf)
    HdfsUtils.delete(s"$baseDir/TrendingNearYou/tmp")
  }
}
