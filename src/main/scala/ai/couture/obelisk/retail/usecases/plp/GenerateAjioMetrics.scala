/*
 * Computes evaluation metrics for each algorithm and cluster for the PLP ranking shown on one
 * date, and writes them as one CSV. load reads the user-to-cluster mapping stored with that day's
 * ranking, the day's new checkout purchases, GA PLP views and clicks, and the ranking itself.
 * doTransformations reduces each of these to one row per algorithm and cluster and joins them, and
 * save writes the result. The mutable fields carry frames from load to doTransformations to save,
 * so these must run in that order after setArguments. skipTask, recomputed in load, makes the
 * later steps do nothing when that day's mapping is missing or cannot be read.
 */
package ai.couture.obelisk.retail.usecases.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.usecases.HyperParams._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.DataFrame
import ai.couture.obelisk.retail.usecases.plp.Utils.{gaClusterPathPLP, gaGlobalPathPLP}

import scala.util.Try

object GenerateAjioMetrics extends ArgumentsSetterUtils with BaseBlocks {

  var dateWhenPLPRankingIsShown: String = _
  var baseDir: String = _

  /**
   * interactionsDB and gaData hold row-level data after load and are replaced in doTransformations
   * by their aggregates per algorithm and cluster.
   */
  var interactionsDB, gaCohortInteractions, gaProductInteractions, gaData, rankingDF, userClusterMapping: DataFrame = _

  /**
   * Each name here is cross-joined onto every cluster-level GA row, so each listed algorithm gets
   * its own identical copy of the cohort figures.
   */
  var segmentalgos: Seq[String] = _
  var globalalgos: Seq[String] = _

  var metricsDF: DataFrame = _

  /**
   * load overwrites whatever value setArguments reads here with its own check of the mapping path.
   */
  var skipTask: Boolean = _

  override def setArguments(): Unit = {
    // date when the PLP ranking is shown
    dateWhenPLPRankingIsShown = setArgument(
      "dateWhenPLPRankingIsShown",
      HdfsUtils.getObject(PLPRecommendationConstants.UC_PRODUCT_RELEVANCE_RANKING_INIT_).toString,
      args = taskConfigs
    )

    // The trailing slash is stripped because every path below appends "/..." to baseDir, which
    // would otherwise produce a double slash.
    baseDir = setArgument(
      "baseDir",
      "/data/ecomm/ajio/processed",
      args = taskConfigs
    ).stripSuffix("/")

    skipTask = setArgument(
      "skipTask",
      default = false,
      args = taskConfigs
    )

    segmentalgos = setArgument(
      "segmentalgos",
      Array(""),
      args =  taskConfigs)
      .toSeq

    globalalgos = setArgument(
      "globalalgos",
      Array(""),
      args =  taskConfigs)
      .toSeq

  }

  override def load(): Unit = {

    // True when the mapping path is absent or the Parquet read throws. The existence check comes
    // first and short-circuits, so a missing path never reaches the read.
    skipTask = !HdfsUtils.existPath(s"$baseDir/PLPHistory/$dateWhenPLPRankingIsShown/${Constants.UserClusterMapping}") || !Try(
        ParquetToDF.getDF(s"$baseDir/PLPHistory/$dateWhenPLPRankingIsShown/${Constants.UserClusterMapping}")
      ).isSuccess

    // Purchases are kept only for "new" checkout rows on the ranking date with positive quantity
    // and booked_rev. The inner join drops buyers absent from the mapping and copies a buyer once
    // per algorithm/cluster row, so a user mapped under two algorithms counts toward both.
    if(!skipTask) {

      // load UserClusterMapping from PLPHistory
      userClusterMapping = ParquetToDF.getDF(s"$baseDir/PLPHistory/$dateWhenPLPRankingIsShown/${Constants.UserClusterMapping}")
        .select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.CLUSTERID, STANDARD_COL_NAMES.ALGORITHM).
        distinct()

      // interaction DB
      interactionsDB = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH)
        .filter(col(STANDARD_COL_NAMES.USERID).isNotNull && col(STANDARD_COL_NAMES.PRODUCTID).isNotNull && col(STANDARD_COL_NAMES.DATE).isNotNull)
        .filter(col(STANDARD_COL_NAMES.QUANTITY).isNotNull && col("booked_rev").isNotNull)
        .filter(lower(col(STANDARD_COL_NAMES.EVENT)) === "checkout" && lower(col("purchase")) === "new")
        .filter(col(STANDARD_COL_NAMES.QUANTITY) > 0 && col("booked_rev") > 0 )
        .filter(col(STANDARD_COL_NAMES.DATE) === dateWhenPLPRankingIsShown)
        .join(userClusterMapping, Seq(STANDARD_COL_NAMES.USERID))

      // GA PLP Impressions and clicks cohort estimates
      val spark = SparkConfig.getSparkSession
      import spark.implicits._
      // A name listed twice in segmentalgos crosses each row twice, which doubles that algorithm's
      // summed views and clicks.
      gaCohortInteractions = ParquetToDF.getDF(gaClusterPathPLP)
        .filter(col(STANDARD_COL_NAMES.DATE) === dateWhenPLPRankingIsShown)
        .crossJoin(broadcast(segmentalgos.toDF(STANDARD_COL_NAMES.ALGORITHM)))
        .groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID)
        .agg(
          sum(STANDARD_COL_NAMES.PLPViewsPerDay).as(STANDARD_COL_NAMES.PLPViewsPerDay),
          sum(STANDARD_COL_NAMES.PLPClicksPerDay).as(STANDARD_COL_NAMES.PLPClicksPerDay)
        )

      // Global GA figures have no cluster, so every row is tagged "cluster0" to share the
      // product/algorithm/cluster key of the cohort rows.
      gaProductInteractions = ParquetToDF.getDF(gaGlobalPathPLP)
        .filter(col(STANDARD_COL_NAMES.DATE) === dateWhenPLPRankingIsShown)
        .crossJoin(broadcast(globalalgos.toDF(STANDARD_COL_NAMES.ALGORITHM)))
        .withColumn(STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
        .groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID)
        .agg(
          sum(STANDARD_COL_NAMES.PLPViewsPerDay).as(STANDARD_COL_NAMES.PLPViewsPerDay),
          sum(STANDARD_COL_NAMES.PLPClicksPerDay).as(STANDARD_COL_NAMES.PLPClicksPerDay)
        )

      gaData = UnionFunctions.union(
        gaCohortInteractions,
        gaProductInteractions
      )

      // The left join keeps every ranked product; na.fill(0.0) replaces null numeric values with
      // zero, so products with no GA match get 0 views and 0 clicks.
      rankingDF = ParquetToDF.getDF(s"$baseDir/PLPHistory/$dateWhenPLPRankingIsShown/PLPRanking")
        .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.PRODUCTRANK)
        .join(gaData, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID), "left")
        .na.fill(0.0)
    }
  }

  /**
   * countDistinct counts each interaction and user once per algorithm and cluster, while revenue
   * and quantity are summed over all matching rows. The top-500 sums include the top-100 products,
   * and the inner join between the two keeps only groups that have at least one product ranked 100
   * or better.
   */
  override def doTransformations(): Unit = {
    // The outer joins keep groups seen in only one source, and na.fill(0.0) turns their missing
    // totals into zeros, which the when(... > 0) guards then map to 0 instead of dividing by zero.
    // For example, revenue 5000 over 20 users gives Revenue_Per_User 250. 30 orders over 1500
    // views gives Conversion_Ratio_Percentage 30/1500*100 = 2.0. 40 top-100 clicks out of 200
    // total clicks gives a share of 0.2.
    if(!skipTask) {

      // Orders, Revenue, Units
      interactionsDB = interactionsDB.groupBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID)
        .agg(
          countDistinct(STANDARD_COL_NAMES.INTERACTIONID).cast(DoubleType).as("total_orders"),
          sum("booked_rev").cast(DoubleType).as("total_revenue"),
          countDistinct(STANDARD_COL_NAMES.USERID).cast(DoubleType).as("total_users"),
          sum(STANDARD_COL_NAMES.QUANTITY).cast(DoubleType).as("total_quantity")
        )

      // Impressions & Clicks
      gaData = gaData.groupBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID)
        .agg(
          sum(STANDARD_COL_NAMES.PLPViewsPerDay).cast(DoubleType).as("total_views"),
          sum(STANDARD_COL_NAMES.PLPClicksPerDay).cast(DoubleType).as("total_clicks")
        )

      // Top 100 and Top 500 products share
      val topProductsClicksDF = rankingDF.filter(col(STANDARD_COL_NAMES.PRODUCTRANK) <= 100)
        .groupBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID)
        .agg(sum(STANDARD_COL_NAMES.PLPClicksPerDay).as("Top_100_Products_PLPClicks"))
        .join(
          rankingDF.filter(col(STANDARD_COL_NAMES.PRODUCTRANK) <= 500)
            .groupBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID)
            .agg(sum(STANDARD_COL_NAMES.PLPClicksPerDay).as("Top_500_Products_PLPClicks")),
          Seq(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID)
        )

      // combine all metrics
      metricsDF = interactionsDB
          .join(gaData, Seq(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID), "outer")
          .join(topProductsClicksDF, Seq(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID), "outer")
          .na.fill(0.0)
          .withColumn("PLP_To_PDP_Conversion", col("total_clicks"))
          .withColumn("Revenue_Per_User",
            when(col("total_users") > 0, col("total_revenue") / col("total_users"))
              .otherwise(lit(0D))
          )
          .withColumn("Revenue_Per_PLP_Impression",
            when(col("total_views") > 0, col("total_revenue") / col("total_views"))
              .otherwise(lit(0D))
          )
          .withColumn("Quantity_Per_PLP_Impression",
            when(col("total_views") > 0, col("total_quantity") / col("total_views"))
              .otherwise(lit(0D))
          )
          .withColumn("Average_Bag_value",
            when(col("total_orders") > 0, col("total_revenue") / col("total_orders"))
              .otherwise(lit(0D))
          )
          .withColumn("Conversion_Ratio_Percentage",
            when(col("total_views") > 0, col("total_orders") / col("total_views") * lit(100D))
              .otherwise(lit(0D))
          )
          .withColumn("Consideration",
            when(col("total_views") > 0, col("total_clicks") / col("total_views"))
              .otherwise(lit(0D))
          )
          .withColumn("Top_100_Products_Click_Share",
            when(col("total_clicks") > 0, col("Top_100_Products_PLPClicks") / col("total_clicks"))
              .otherwise(lit(0D))
          )
          .withColumn("Top_500_Products_Click_Share",
            when(col("total_clicks") > 0, col("Top_500_Products_PLPClicks") / col("total_clicks"))
              .otherwise(lit(0D))
          )
    }
  }

  override def save(): Unit = {

    if(!skipTask) {
      // coalesce(1) merges the rows into one partition, so the output is a single CSV file.
      DFToCSV.putDF(s"$baseDir/PLPResultsEvaluation/$dateWhenPLPRankingIsShown/AjioMetrics", metricsDF.coalesce(1))
    }

  }
}
