/*
 * Merges per-metric product rankings from two clustering algorithms into one weighted ranking per
 * cluster. For each relevance metric it reads stored per-cluster ranks under both algorithm names,
 * plus a "UniqueScreenViews" ranking for the singleton algorithm only. It then scales each rank by
 * a weight keyed on cluster, algorithm and metric, sums the weighted ranks per product and ranks
 * products again. State passes through the fields: setArguments sets the names and dates that load
 * reads, load fills the frames that doTransformations joins, and save writes the result split by
 * algorithm.
 */
package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{BRICKID, CLUSTERID, PREDICTION, PRODUCTID, PRODUCTRANK}
import ai.couture.obelisk.commons.io.HdfsUtils.getObject
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil.getFutureDateFromHere
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql._
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType

object MergeRankings extends ArgumentsSetterUtils with BaseBlocksRevised {

  /**
   * Tags every row with constant metric and algorithm columns so the unioned rows stay
   * distinguishable and can join on weights; the select fixes column order because union matches
   * columns by position.
   */
  def getIndividualRankings(algorithm: String, attr: String): DataFrame = {
    ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath}/${attr}/${algorithm}/perclusterProductRank")
      .withColumn("targetMetric", lit(attr))
      .withColumn(ALGORITHM, lit(algorithm))
      .select(PRODUCTID, BRICKID, ALGORITHM, CLUSTERID, PRODUCTRANK, "targetMetric")
  }

  var clusteringAlgoName: String = _
  var singletonClusteringAlgoName: String = _
  var oneDayBeforePLPRankingIsShownDate: String = _
  var dayWhenPLPRankingIsShown: String = _

  var perAttributeProductRank: DataFrame = _
  var perClusterProductRank: DataFrame = _
  var weights: DataFrame = _

  var relevanceColumns: Array[String] = Array(
    "Revenue", "NumberOfDistinctPurchasers", "NumberOfQuantitySold", "Consideration", "Conversion", "RevenueByPLPClicks"
  )

  override def setArguments(): Unit = {
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    // The history folder is named for the day after testDate, formatted yyyy-MM-dd.
    dayWhenPLPRankingIsShown = getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName", default = "GLRGlobalPLP")
    clusteringAlgoName = setArgument("clusteringAlgoName", default = "PremiumClustering")
  }

  override def load(): Unit = {
    perAttributeProductRank = {
      // Six metrics times two algorithms give twelve frames, plus one screen-view frame, for
      // thirteen reads in all.
      relevanceColumns.map(
        r => getIndividualRankings(singletonClusteringAlgoName, r).union(getIndividualRankings(clusteringAlgoName, r))
      ).reduce(_ union _).union(getIndividualRankings(singletonClusteringAlgoName, "UniqueScreenViews"))
    }
    weights = CSVToDF.getDF(s"${taskConfigs.inputBaseDirPath}/weights").withColumn("weight", col("weight").cast(DoubleType))
  }

  override def doTransformations(): Unit = {
    // The left join keeps rows without a weight, and na.fill then gives them 1.0. For example,
    // ranks 2 and 5 with weights 1.0 and 0.5 sum to 4.5, and the lowest sum gets rank 1.
    perClusterProductRank = perAttributeProductRank.join(weights, Seq(CLUSTERID, ALGORITHM, "targetMetric"), "left")
      .na.fill(1.0)
      .withColumn(PRODUCTRANK, col(PRODUCTRANK).cast(DoubleType) * col("weight"))
      .groupBy(PRODUCTID, BRICKID, CLUSTERID, ALGORITHM)
      .agg(sum(PRODUCTRANK).as(PREDICTION))
      .withColumn(PRODUCTRANK, row_number().over(Window.partitionBy(ALGORITHM, CLUSTERID).orderBy(asc(PREDICTION))))
      .select(PRODUCTID, BRICKID, CLUSTERID, ALGORITHM, PRODUCTRANK, PREDICTION)
  }

  override def save(): Unit = {
    val singletonClusterRank = perClusterProductRank.filter(col(ALGORITHM) === singletonClusteringAlgoName)
    val clusterRank = perClusterProductRank.filter(col(ALGORITHM) === clusteringAlgoName)

    // The history output holds the unweighted per-metric union, not the merged ranking.
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/" +
      s"PLPHistory/${dayWhenPLPRankingIsShown}/TargetMetricLevelRanking",
      perAttributeProductRank)

    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/${singletonClusteringAlgoName}/perclusterProductRank",
      singletonClusterRank)

    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/${clusteringAlgoName}/perclusterProductRank",
      clusterRank)
  }
}
