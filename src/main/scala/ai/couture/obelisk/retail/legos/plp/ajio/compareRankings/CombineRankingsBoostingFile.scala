/*
 * Builds a combined product ranking table from SOLR boosting scores and, when they can be read,
 * the per-experiment PLP rankings for the day after the test date. setArguments derives dates and
 * paths, load reads the experiment rankings and a one-brick-per-product map, doTransformations
 * turns each score column into a ranking and keeps only products every ranking covers, and save
 * writes the result. The mutable vars carry state between these phases, so they must run in that
 * order.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.compareRankings

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType

import scala.util.Try

/**
 * Turns the SOLR boosting score columns into rankings (prediction = 1 - score),
 * combines them with the PLP ranking experiments when available and ranks
 * the common products per algorithm and cluster.
 */
object CombineRankingsBoostingFile extends ArgumentsSetterUtils with BaseBlocksRevised {

  //Argument vals
  var oneDayBeforePLPRankingIsShownDate, PLPRankingHistoryPath, PLPRankingHistoryCombinedPath, rankingNameForAjioRank, baseDir: String = _
  var dateWhenPLPRankingIsShown: String = _

  //Temp vals
  var rankingsByThem, plpRanking, prodBrickMap, plpRankingCombined: DataFrame = _

  var scoreColumnsFromSolr: Array[String] = Array()

  var experiments: Array[String] = Array()

  var plpRankingDiffExperimentsFlag: Boolean = false

  override def setArguments(): Unit = {

    baseDir = setArgument("baseDir", "")

    val defaultTestDate = HdfsUtils.getObject(AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", defaultTestDate)

    rankingNameForAjioRank = setArgument("rankingNameForAjioRank", "RankingByAjio")

    experiments = setArgument("experiments", Array())

    // The shown date is one day after testDate, in yyyy-MM-dd form, and both history paths are
    // keyed by it.
    dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    PLPRankingHistoryPath = s"$baseDir/PLPRankingDiffExperiments/$dateWhenPLPRankingIsShown/"

    // stripSuffix keeps a trailing slash in the configured base path from producing a double
    // slash.
    PLPRankingHistoryCombinedPath = s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/PLPHistory/$dateWhenPLPRankingIsShown/PLPRanking"

    // Each score column becomes its own algorithm in the output.
    scoreColumnsFromSolr = setArgument("scoreColumnsFromSolr", Array[String]("boostingScore_rilfnl_premium_product_ranking", "boostingScore_rilfnl_premiumcustexp"))

  }

  override def load(): Unit = {

    // The flag is true only if every experiment reads and unions without error; an empty
    // experiments array makes reduce throw, so the flag is false and plpRanking stays unset.
    plpRankingDiffExperimentsFlag = Try {

      // Prefixing the experiment name keeps same-named algorithms from different experiments
      // apart.
      plpRanking = experiments.map { exp =>
        ParquetToDF.getDF(s"$PLPRankingHistoryPath/$exp/PLPRanking")
          .withColumn(ALGORITHM, concat(lit(exp), col(ALGORITHM)))
      }.reduce(UnionFunctions.union(_, _))

    }.isSuccess

    //for ajio, a product can belong to only one brick. So we have to pick either of the bricks
    prodBrickMap = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
      .select(col(STANDARD_COL_NAMES.ITEM_ID).as(STANDARD_COL_NAMES.PRODUCTID), col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).as(STANDARD_COL_NAMES.BRICKID))
      .na.drop()
      .withColumn("rank", row_number() over Window.partitionBy(STANDARD_COL_NAMES.PRODUCTID).orderBy(STANDARD_COL_NAMES.BRICKID))
      .filter(col("rank") === 1).drop("rank")

  }

  override def doTransformations(): Unit = {
    val reqColsFromSolr = scoreColumnsFromSolr ++ Seq("colorGroup_string")
    // Missing scores become 0, and dropDuplicates keeps one arbitrary row per product.
    var solrScoresDf = ParquetToDF.getDF(baseDir + "/SOLRInventorySnapshot")
      .select(reqColsFromSolr.head, reqColsFromSolr.tail: _*)
      .withColumnRenamed("colorGroup_string", STANDARD_COL_NAMES.PRODUCTID)
      .na.fill(0L)
      .dropDuplicates(Seq(STANDARD_COL_NAMES.PRODUCTID))

    // Ranking ascends on prediction, so higher boosting ranks first: scores 0.9 and 0.2 give
    // predictions 0.1 and 0.8, ranks 1 and 2. The algorithm name is rankingNameForAjioRank
    // followed by the column name.
    rankingsByThem = scoreColumnsFromSolr
      .map(
        score =>
          solrScoresDf.select(col(STANDARD_COL_NAMES.PRODUCTID), col(score).cast(DoubleType))
            .withColumn("prediction", lit(1) - col(score))
            .select(STANDARD_COL_NAMES.PRODUCTID, "prediction")
            .withColumn(ALGORITHM, lit(rankingNameForAjioRank + score))
            .withColumn(STANDARD_COL_NAMES.CLUSTERID, lit("cluster1"))
      )
      .reduce(UnionFunctions.union(_, _))
      .withColumn("prediction", col("prediction").cast(DoubleType))

    // cluster0 gets an identical copy of the cluster1 rankings.
    rankingsByThem = {
      //keep a copy for cluster0
      val clust0Rankings = rankingsByThem.withColumn(STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
      //create cluster0 rankings
      UnionFunctions.union(rankingsByThem, clust0Rankings)
    }

    // The inner join drops products with no brick and adds the brick column.
    rankingsByThem = rankingsByThem.join(prodBrickMap, Seq(STANDARD_COL_NAMES.PRODUCTID))

    plpRankingCombined = {
      if (plpRankingDiffExperimentsFlag) {
        UnionFunctions.unifyDifferentColumnTables(rankingsByThem, plpRanking)
      }
      else
        rankingsByThem
    }

    //filter out some products which don't have predictions from all rankings
    val distinctAlgos = plpRankingCombined.select(ALGORITHM, STANDARD_COL_NAMES.CLUSTERID).distinct.count
    val commonProducts = plpRankingCombined.groupBy(STANDARD_COL_NAMES.PRODUCTID)
      .agg(countDistinct(ALGORITHM, STANDARD_COL_NAMES.CLUSTERID).as("algosCount"))
      .filter(col("algosCount") === distinctAlgos)
    // row_number numbers each pair from 1 and breaks equal predictions in no fixed order.
    plpRankingCombined = plpRankingCombined.join(commonProducts.select(STANDARD_COL_NAMES.PRODUCTID), Seq(STANDARD_COL_NAMES.PRODUCTID))
      .withColumn(STANDARD_COL_NAMES.PRODUCTRANK, row_number().over(
        Window.partitionBy(ALGORITHM, STANDARD_COL_NAMES.CLUSTERID).orderBy(asc("prediction"))
      ))

  }

  override def save(): Unit = {

    DFToParquet.putDF(PLPRankingHistoryCombinedPath, plpRankingCombined)

  }

}
