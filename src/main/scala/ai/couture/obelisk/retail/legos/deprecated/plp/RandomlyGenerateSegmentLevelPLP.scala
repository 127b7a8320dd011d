/*
 * Builds a per-cluster product listing ranking by giving every live product a random score in each
 * user cluster and numbering the products within a cluster by descending score. setArguments fixes
 * the date and algorithm names, load reads the global ranking, user-cluster mapping, product
 * attributes and that day's inventory, doTransformations fills perclusterProductRank, and save
 * writes it and rotates dated history copies. When performRankAdjustments is set, products with
 * non-positive scores are moved after the positive ones, ordered by their global rank, and the
 * global ranking rows are appended. All state lives in object vars, so load must follow
 * setArguments and save must follow doTransformations.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object RandomlyGenerateSegmentLevelPLP extends ArgumentsSetterUtils with BaseBlocksRevised {

  val filepath = s"/data/ecomm/retailer/processed/PLPOutputDate/$currDate"
  /**
   * Ranking produced under singletonClusteringAlgoName; it supplies the cluster0rank ordering and
   * is appended to the result when rank adjustments are on.
   */
  var globalPLP : DataFrame = _
  var perclusterProductRank: DataFrame = _
  var clusterRankingDF : DataFrame = _
  var interactionsDB: DataFrame = _
  var productAttributes: DataFrame = _
  var userClusters: DataFrame = _
  var inventoryHistory : DataFrame = _
  /**
   * A yyyy-MM-dd string that selects the inventory snapshot and, plus one day, names the history
   * folder.
   */
  var oneDayBeforePLPRankingIsShownDate = ""
  var historicalDataFirstDate = ""
  var testDate = ""
  var MLPredictedRankWeight : Double = _
  var HeuristicsRankWeight : Double = _
  var weightageSchemeBase : Double = _
  var singletonClusteringAlgoName = ""
  var clusteringAlgoName = ""
  var weightageSchemeType = ""
  var performRankAdjustments : Boolean = _

  override def load(): Unit = {

    globalPLP = ParquetToDF.getDF(s"/data/ecomm/retailer/processed/$singletonClusteringAlgoName/perclusterProductRank")
    // Rows of cluster0 are dropped, so that label never receives random ranks and stays reserved
    // for the global ranking.
    userClusters = ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/$clusteringAlgoName/${Constants.UserClusterMapping}")
      .select(Constants.STANDARD_COL_NAMES.USERID , Constants.STANDARD_COL_NAMES.CLUSTERID)
      .filter(col(Constants.STANDARD_COL_NAMES.CLUSTERID) =!= lit("cluster0"))
    // dropDuplicates keeps one row per productid, so the left join in doTransformations cannot
    // multiply a product's rows.
    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .withColumnRenamed("itemid", "productid")
      .withColumnRenamed("similargrouplevel", "brickid")
      .dropDuplicates(Constants.STANDARD_COL_NAMES.PRODUCTID)
    // Only the snapshot for the chosen date is kept; a date with no rows leaves the whole ranking
    // empty.
    inventoryHistory = ParquetToDF.getDF(Constants.INVENTORY_HISTORY_LEGOS_PATH)
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID , Constants.STANDARD_COL_NAMES.PRODUCTID)
      .where(col(Constants.STANDARD_COL_NAMES.DATE) === lit(oneDayBeforePLPRankingIsShownDate))
  }

  override def setArguments(): Unit = {

    // The argument named testDate is stored here; its default is the HDFS object under the
    // relevance-ranking constant, turned into a string.
    oneDayBeforePLPRankingIsShownDate = setArgument(
      "testDate",
      HdfsUtils.getObject(PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString
    )

    clusteringAlgoName = setArgument("clusteringAlgoName" , "oneDigitPincodeClustering")
    singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName" , "GLRGlobalPLP")
    performRankAdjustments = setArgument("performRankAdjustments" , false)

  }

  override def doTransformations(): Unit = {

    // Products with flag Y, taken once each; the left join keeps products lacking attributes, with
    // a null brickid.
    val liveProductIds = inventoryHistory.where(col("article_live_flag") === lit("Y"))
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID)
      .distinct()
      .join(productAttributes.select(Constants.STANDARD_COL_NAMES.PRODUCTID , Constants.STANDARD_COL_NAMES.BRICKID)
        , Seq(Constants.STANDARD_COL_NAMES.PRODUCTID) , "left")
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID , Constants.STANDARD_COL_NAMES.BRICKID)

    val clusterDF = userClusters.select(Constants.STANDARD_COL_NAMES.CLUSTERID).distinct()

    // Every live product appears once per cluster, for example 1,000 products and 5 clusters give
    // 5,000 rows; the small cluster list is broadcast.
    val liveProductClusterTotal = liveProductIds.crossJoin(broadcast(clusterDF))

    // Random score per product and cluster, ranked within each cluster
    val res = liveProductClusterTotal.withColumn("prediction" , rand())
      .withColumn("productrank" , row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.CLUSTERID)
        .orderBy(desc("prediction"))))
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID , Constants.STANDARD_COL_NAMES.BRICKID ,
        "prediction" , "productrank" , Constants.STANDARD_COL_NAMES.CLUSTERID)


    if (performRankAdjustments) {

      // Products without a positive prediction are placed after the positive ones, ordered by their global rank
      var nonPositivePredictionClusterDF = res
        .where(col("prediction") <= 0
          && col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull
          && col(Constants.STANDARD_COL_NAMES.CLUSTERID) =!= lit("cluster0"))
        .withColumnRenamed("productrank" , "clusterrank")

      val cluster0RankingDF = globalPLP.select(Constants.STANDARD_COL_NAMES.PRODUCTID , "productrank")
        .withColumnRenamed("productrank" , "cluster0rank")

      nonPositivePredictionClusterDF = nonPositivePredictionClusterDF
        .join(cluster0RankingDF , Seq(Constants.STANDARD_COL_NAMES.PRODUCTID) , "left")
        .where(col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull)

      // Products missing from globalPLP have a null cluster0rank, which ascending order places
      // first, so they get the lowest recalculated numbers.
      nonPositivePredictionClusterDF = nonPositivePredictionClusterDF
        .withColumn("recalculatedClusterRank" , row_number()
          .over(Window.partitionBy(Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy("cluster0rank")))

      // The highest rank held by a positive-score row in each cluster marks where the non-positive
      // rows start.
      val maxPositivePredictionRankPerClusterDF = res
        .where(col("prediction") > 0
          && col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull
          && col(Constants.STANDARD_COL_NAMES.CLUSTERID) =!= "cluster0" )
        .groupBy(Constants.STANDARD_COL_NAMES.CLUSTERID)
        .agg(max("productrank").alias("maxPositivePredictionRank"))

      // Offsets the renumbered rows past the positive ones, e.g. a maximum positive rank of 950
      // and recalculatedClusterRank 3 give 953; a cluster with no positive rows gets a null
      // maximum and so a null AdjustedRank.
      nonPositivePredictionClusterDF = nonPositivePredictionClusterDF
        .join(maxPositivePredictionRankPerClusterDF , Seq(Constants.STANDARD_COL_NAMES.CLUSTERID) , "left")
        .where(col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull)
        .withColumn("AdjustedRank" , col("recalculatedClusterRank") + col("maxPositivePredictionRank"))
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID , Constants.STANDARD_COL_NAMES.CLUSTERID ,
          "AdjustedRank")

      // Rows without an AdjustedRank, including the positive-score ones, are filled with 0 and
      // keep their original productrank, e.g. a positive row ranked 12 stays 12.
      val allClusterDF = res.join(nonPositivePredictionClusterDF ,
        Seq(Constants.STANDARD_COL_NAMES.PRODUCTID , Constants.STANDARD_COL_NAMES.CLUSTERID) , "left")
        .na.fill(0 , Seq("AdjustedRank"))
        .withColumn("finalPredictedRank" , when(col("AdjustedRank") =!= 0, col("AdjustedRank")).otherwise(col("productrank")))
        .drop("productrank")
        .withColumnRenamed("finalPredictedRank" , "productrank")
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID , Constants.STANDARD_COL_NAMES.BRICKID ,
          "prediction" , "productrank" , Constants.STANDARD_COL_NAMES.CLUSTERID)
        .where(col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull)
        .where(col("clusterid") =!= lit("cluster0"))

      // Appends the global ranking rows to the adjusted per-cluster rows.
      perclusterProductRank = UnionFunctions.union(allClusterDF , globalPLP)

    } else {

      // Without adjustments the pure random ranking is the output.
      perclusterProductRank = res

    }

  }

  override def save(): Unit = {

    DFToParquet.putDF(s"/data/ecomm/retailer/processed/$clusteringAlgoName/perclusterProductRank" , perclusterProductRank)

    // A second copy is written for analysis, next to the main output.
    HdfsUtils.copy(
      s"/data/ecomm/retailer/processed/$clusteringAlgoName/perclusterProductRank",
      s"/data/ecomm/retailer/processed/$clusteringAlgoName/perclusterProductRankAnalysis"
    )

    // The ranking is filed under the day after the argument date, the day it is shown.
    val dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1 , oneDayBeforePLPRankingIsShownDate ,
      "yyyy-MM-dd" , "yyyy-MM-dd")

    HdfsUtils.copy(
      s"/data/ecomm/retailer/processed/$clusteringAlgoName/perclusterProductRank",
      s"/data/ecomm/retailer/processed/$clusteringAlgoName/PLPHistory/$dateWhenPLPRankingIsShown"
    )

    // Only the folder exactly ten days before the shown date is deleted each run; older folders
    // left by skipped runs are not removed here.
    val deleteDate = DateTimeUtil.getOldDateFromHere(10 , dateWhenPLPRankingIsShown ,
      "yyyy-MM-dd" , "yyyy-MM-dd")

    HdfsUtils.delete(s"/data/ecomm/retailer/processed/$clusteringAlgoName/PLPHistory/$deleteDate")

  }

}
