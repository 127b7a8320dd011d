/*
 * Builds a combined PLP ranking table for an A/B experiment. It turns per-product Solr score
 * columns into rankings and merges them with stored ranking rows for the couture algorithms.
 * setArguments fixes dates and paths, load reads the inputs, doTransformations merges and ranks,
 * and save writes the result and prunes old history. The steps share state only through this
 * object's mutable fields, so they must run in that order; the isSuccess and solrColsMergeSuccess
 * flags let each later step skip its work when an earlier one did not succeed.
 */
package ai.couture.obelisk.retail.usecases.plp.abExp

import ai.couture.obelisk.commons.Constants.{PRODUCTS_LEGOS_PATH, STANDARD_COL_NAMES => C}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import ai.couture.obelisk.retail.usecases.HyperParams
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.{DataFrame, functions => F}

import scala.util.Try

object DerivePLPRankingABExp extends ArgumentsSetterUtils with BaseBlocks {

  var baseDir: String = _
  var dateWhenPLPRankingIsShown: String = _
  var dateWhenABExpRun: String = _
  var plpRankingPath: String = _
  var solrDataPath: String = _
  var testGrpAlgos: Array[String] = _
  var ctrlGrpAlgos: Array[String] = _
  var globalAlgorithms: Array[String] = _
  var coutureAlgorithms: Array[String] = _
  var plpRanking: DataFrame = _
  var solrData: DataFrame = _
  var prodBrickMap: DataFrame = _
  var plpRankingCombined: DataFrame = _
  var isSuccess = false
  var solrColsMergeSuccess = false

  override def setArguments(): Unit = {
    dateWhenABExpRun = setArgument("testDate", HdfsUtils.getObject(HyperParams.PLPRecommendationConstants.UC_ABEXP_RANKING_METRICS_INIT_).toString)
    // The ranking date is computed from the test date with an offset of 2 in yyyy-MM-dd form, so
    // every input and output path below uses this derived date rather than testDate itself.
    dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(2, dateWhenABExpRun, "yyyy-MM-dd")
    baseDir = setArgument("baseDir", "/data/ecomm/ajio/processed").stripSuffix("/")
    testGrpAlgos = setArgument("coutureRelevancyTestAlgorithms", Array("boostingScore_rilfnl_couture_model"))
    ctrlGrpAlgos = setArgument("coutureRelevancyControlAlgorithms", Array("boostingScore_rilfnl_premiumcustexp"))
    globalAlgorithms = setArgument("globalAlgorithms", Array("boostingScore_rilfnl"))
    coutureAlgorithms = setArgument("coutureAlgorithms",Array("AjioPremiumClusteringlr","AjioPremiumClusteringxgb"))
    plpRankingPath = setArgument("plpRankingPath", "/data/ecomm/ajio/processed/ajioplp")
    solrDataPath = setArgument("solrDataPath", "/data/ecomm/ajio/processed/solrDataRelated/dayWiseData/solrScrapedColumnsData")
  }

  def load(): Unit = {
    val inputFiles = Array(s"$plpRankingPath/PLPHistory/$dateWhenPLPRankingIsShown/PLPRanking", s"$solrDataPath/date=$dateWhenPLPRankingIsShown")
    // Nothing is read unless both inputs pass this check; PRODUCTS_LEGOS_PATH is not part of the
    // check.
    isSuccess = Utils.isSuccessLoadAllInputFiles(inputFiles)
    if (isSuccess) {
      plpRanking = ParquetToDF.getDF(s"$plpRankingPath/PLPHistory/$dateWhenPLPRankingIsShown/PLPRanking")
        .filter(F.col(C.ALGORITHM).isin(coutureAlgorithms: _*))
      solrData = ParquetToDF.getDF(s"$solrDataPath/date=$dateWhenPLPRankingIsShown")

      // Rows with a null id or group are dropped, and each product keeps only its lowest BRICKID,
      // so the later join cannot multiply rows.
      prodBrickMap = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
        .select(F.col(C.ITEM_ID).as(C.PRODUCTID), F.col(C.SIMILAR_GROUP_LEVEL).as(C.BRICKID)).na.drop()
        .withColumn("rank", F.row_number().over(Window.partitionBy(C.PRODUCTID).orderBy(C.BRICKID))).filter(F.col("rank") === 1).drop("rank")
    }
  }

  def doTransformations() = {
    solrColsMergeSuccess = if (isSuccess) {
      val merged = Try {
        val scoreColumnsFromSolr = ctrlGrpAlgos.++(testGrpAlgos).++(globalAlgorithms)
        val reqColsFromSolr = scoreColumnsFromSolr.++(Seq("colorGroup_string"))

        // colorGroup_string serves as the product id, null scores become 0, and one row per
        // product survives; which duplicate is kept is not ordered.
        var solrScoresDf = solrData.select(reqColsFromSolr.head, reqColsFromSolr.tail: _*)
          .withColumnRenamed("colorGroup_string", C.PRODUCTID)
          .na.fill(0L, scoreColumnsFromSolr)
          .dropDuplicates(Seq(C.PRODUCTID))

        // Each score column becomes its own algorithm with prediction = 1 - score, so ascending
        // prediction puts high scores first; scores 0.9 and 0.4 give 0.1 and 0.6, ranking the
        // first product above the second.
        var rankingsByThem = scoreColumnsFromSolr
          .map(score => solrScoresDf.select(F.col(C.PRODUCTID), F.col(score).cast(DoubleType))
            .withColumn("prediction", F.lit(1) - F.col(score))
            .select(C.PRODUCTID, "prediction")
            .withColumn(C.CLUSTERID, F.lit("cluster1"))
            .withColumn(C.ALGORITHM, F.lit(score))
          ).reduce((left, right) => UnionFunctions.union(left, right))

        // Every ranking is copied into cluster0 as well as cluster1. The filter below then leaves
        // global algorithms in cluster0 only, while test and control algorithms stay in both
        // clusters.
        val cluster0Rankings = rankingsByThem.withColumn(C.CLUSTERID, F.lit("cluster0"))
        rankingsByThem = UnionFunctions.union(rankingsByThem, cluster0Rankings)
          .filter(!(F.col(C.ALGORITHM).isin(globalAlgorithms: _*) && F.col(C.CLUSTERID).===("cluster1")))

        // Inner join: products missing from prodBrickMap are dropped here.
        rankingsByThem = rankingsByThem.join(prodBrickMap, Seq(C.PRODUCTID))
        plpRankingCombined = UnionFunctions.unifyDifferentColumnTables(rankingsByThem, plpRanking)

        //take only those products which are have atleast one ranking from all other algos..
        val distinctAlgos = plpRankingCombined.select(C.ALGORITHM, C.CLUSTERID).distinct().count()
        // A product is kept only if it appears under every algorithm and cluster pair; with 5
        // pairs, a product seen in 4 is removed.
        val commonProducts = plpRankingCombined.groupBy(C.PRODUCTID)
          .agg(F.countDistinct(C.ALGORITHM, C.CLUSTERID).as("algosCount")).filter(F.col("algosCount").===(distinctAlgos))

        // Ranks restart at 1 within each algorithm and cluster pair, given to the lowest
        // prediction; ties are ordered arbitrarily.
        plpRankingCombined = plpRankingCombined.join(commonProducts.select(C.PRODUCTID), Seq(C.PRODUCTID))
          .withColumn(C.PRODUCTRANK, F.row_number().over(Window.partitionBy(C.ALGORITHM, C.CLUSTERID).orderBy(F.asc("prediction"))))
      }
      // Any failure inside the block is printed and turned into a false flag instead of being
      // thrown, so save then skips the write.
      merged.failed.foreach(_.printStackTrace())
      merged.isSuccess
    } else false
  }

  def save() = {
    if (solrColsMergeSuccess){
      DFToParquet.putDF(s"$baseDir/PLPHistory/$dateWhenPLPRankingIsShown/PLPRanking", plpRankingCombined)
    }
    // The cleanup runs even when nothing was written, with 15 passed as the retention argument.
    Utils.deleteOldDurationData(s"$baseDir/PLPHistory/", 15)
  }
}
