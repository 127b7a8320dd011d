/*
 * Ranks every product that is live on the run date by its recent customer rating and writes the
 * ranking out as parquet. The rating window is set in setArguments and is used by load. load keeps
 * each product's ratings from its latest date inside that window and persists both inputs to a
 * temp directory. doTransformations applies the minimum-ratings threshold and the default rating,
 * then builds a single global dense rank. save writes the result and then deletes the temp
 * directory, so the methods must run in that order.
 */
package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil, DateTimeUtil}
import ai.couture.obelisk.retail.legos.HyperParams
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object DeriveRatingsBasedRank extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir = Utils.setTempDir(this.getClass)
  private var liveProducts: DataFrame = _
  private var productRatingsDF: DataFrame = _
  private var ratingBasedRankDF: DataFrame = _
  private var replaceNullRatingsWith: Double = _
  private var minRatedByUsers: Long = _
  private var currDagRunDate: String = _
  private var minDate: String = _
  private val productRatings = "averageRatings"
  private val productRatedByUsers = "ratedByUsers"
  private val solrItemId = "colorGroup_string"

  val spark = SparkConfig.getSparkSession()
  spark.conf.set("spark.sql.parquet.mergeSchema", "true")
  import spark.implicits._

  override def setArguments(): Unit = {
    val DEFAULT_DAG_RUN_DATE: String = HdfsUtils.getObject(HyperParams.B2CSimilars.SimilarsINIT).toString()
    currDagRunDate = setArgument("dag_run_date", DEFAULT_DAG_RUN_DATE)
    minRatedByUsers = setArgument("min_rated_by_users", 0, gtEq(0))
    replaceNullRatingsWith = setArgument("replace_null_ratings_with", 2.99, inRange(0, 5))
    val numDaysData: Int = setArgument("num_days_solr_data", 7)
    // The inclusive filter in load runs from minDate to the run date, so going back numDaysData-1
    // days makes the window span numDaysData dates.
    minDate = DateTimeUtil.getOldDateFromHere(numDaysData-1,currDagRunDate,"yyyy-MM-dd", "yyyy-MM-dd")
  }

  override def load(): Unit = {
    val liveProductsPath = tempDir + "LiveProducts"
    // Keeps only the distinct item ids flagged live on the run date; these products decide which
    // rows appear in the output.
    liveProducts = ParquetToDF.getDF(setInputPath("inventory_history_legos"))
      .filter(col(STANDARD_COL_NAMES.DATE) === currDagRunDate &&
        lower(col("article_live_flag")) === "y")
      .select(STANDARD_COL_NAMES.ITEM_ID).distinct()
      .transform(df => DataFrameUtil.persistToHDFS(liveProductsPath, df))

    val productRatingsPath = tempDir + "productRatingsDF"
    productRatingsDF = ParquetToDF.getDF(setInputPath("product_ratings"))
      .withColumnRenamed(solrItemId, STANDARD_COL_NAMES.ITEM_ID)
      .withColumnRenamed("averageRating_double", productRatings)
      .withColumnRenamed("numUserRatings_int", productRatedByUsers)
      .filter(col(STANDARD_COL_NAMES.DATE).between(minDate,currDagRunDate))
      .select(STANDARD_COL_NAMES.DATE, STANDARD_COL_NAMES.ITEM_ID, productRatings, productRatedByUsers)
      .na.drop
      .withColumn("maxDate", max(STANDARD_COL_NAMES.DATE).over(Window.partitionBy(STANDARD_COL_NAMES.ITEM_ID)))
      .filter(col(STANDARD_COL_NAMES.DATE) === col("maxDate"))
      .groupBy(STANDARD_COL_NAMES.ITEM_ID)
      .agg(avg(productRatings).as(productRatings),
        avg(productRatedByUsers).as(productRatedByUsers))
      .transform(df => DataFrameUtil.persistToHDFS(productRatingsPath, df))
  }

  override def doTransformations(): Unit = {
    // With a minimum of 5 users, an item rated 4.5 by 3 users becomes null here and is later
    // filled with the default, for example 2.99.
    productRatingsDF = productRatingsDF.withColumn(
      productRatings, when(col(productRatedByUsers) < minRatedByUsers, lit(null)).otherwise(col(productRatings))
    )

    // The window has no partition, so all rows are ranked together. Equal rating and count get the
    // same dense rank, with no gaps.
    val rankWindow = Window.orderBy(
      desc_nulls_last(productRatings),
      desc_nulls_last(productRatedByUsers)
    )

    ratingBasedRankDF = liveProducts
      .join(productRatingsDF, Seq(STANDARD_COL_NAMES.ITEM_ID), "left")
      .na.fill(replaceNullRatingsWith, Seq(productRatings))
      .withColumn("ratingBasedRank", dense_rank().over(rankWindow))
      .select(STANDARD_COL_NAMES.ITEM_ID, productRatings, productRatedByUsers, "ratingBasedRank").distinct()
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("rating_based_rank", "RatingBasedRank"), ratingBasedRankDF)
    // The temp directory is removed only after the output has been written.
    HdfsUtils.delete(tempDir)
  }
}
