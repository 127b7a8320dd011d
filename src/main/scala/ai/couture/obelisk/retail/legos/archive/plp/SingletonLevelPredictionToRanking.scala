/*
 * Builds a per-cluster product ranking from model predictions, limited to products that are
 * currently live. setArguments sets the date and mode flag that load reads. load picks the
 * live-product source by that flag: a dated inventory snapshot, or an article table filtered on a
 * live flag. doTransformations joins live products to bricks, restores predictions to the target's
 * scale and ranks them. save writes the result under the algorithm name, with the fields carrying
 * the data between steps.
 */
package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ORCToDF, ParquetToDF}
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{broadcast, col, desc, lit, row_number}

object SingletonLevelPredictionToRanking extends ArgumentsSetterUtils with BaseBlocksRevised {

    var inventoryHistory: DataFrame = _
    var prodBrickMap: DataFrame = _
    var predictionsGlobal: DataFrame = _
    var targetStatsGlobal: DataFrame = _
    var globalPLP: DataFrame = _

    var oneDayBeforePLPRankingIsShownDate: String = _
    var singletonClusteringAlgoName: String = _
    var isDayBeforePLPRankingIsShown: Boolean = _

    override def load(): Unit = {
        if (isDayBeforePLPRankingIsShown) {
            inventoryHistory = ParquetToDF.getDF(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH).
              filter(col(Constants.STANDARD_COL_NAMES.DATE) === oneDayBeforePLPRankingIsShownDate).
              selectExpr(s"${Constants.STANDARD_COL_NAMES.ITEM_ID} as ${Constants.STANDARD_COL_NAMES.PRODUCTID}").distinct.na.drop
        } else {
            // Fallback source of live products: every article flagged "Y" is taken as live, with
            // no date filter.
            inventoryHistory = ORCToDF.getDF("/data/fnl-ecomm/apps/fnlmst/raw/R_A_FNL_ARTICLE_HIERARCHY").
              filter(col("article_live_flag") === "Y").
              selectExpr(s"derived_option as ${Constants.STANDARD_COL_NAMES.PRODUCTID}").
              distinct
        }

        prodBrickMap = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
          .selectExpr(s"${Constants.STANDARD_COL_NAMES.ITEM_ID} as ${Constants.STANDARD_COL_NAMES.PRODUCTID}",
              s"${Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL} as ${Constants.STANDARD_COL_NAMES.BRICKID}").na.drop.distinct

        if(isDayBeforePLPRankingIsShown)
            // The two modes read predictions from different subfolders: "predictions" or
            // "current/predictions".
            predictionsGlobal = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/predictions")
        else
            predictionsGlobal = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/current/predictions")

        targetStatsGlobal = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/targetStats")
    }

    override def setArguments(): Unit = {
        // The default date comes from an object stored on HDFS and is kept as a string so it can
        // be compared with the DATE column.
        val defaultDate = HdfsUtils.getObject(HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString
        oneDayBeforePLPRankingIsShownDate = setArgument("testDate", defaultDate) // one day before PLP Ranking is shown
        isDayBeforePLPRankingIsShown = setArgument("isDayBeforePLPRankingIsShown", true)
        singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName", "GLRGlobalPLP")
    }

    override def doTransformations(): Unit = {

        // Every live product gets the same cluster id, "cluster0", so the ranking has one cluster.
        // The inner join drops live products that have no brick mapping.
        val liveProdBricks = inventoryHistory.join(prodBrickMap, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))
          .withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))

        // The right join keeps every live product, even one without a prediction. na.fill(0) sets
        // such a prediction to 0, so it becomes the mean after rescaling. With stdDev 2 and mean
        // 10, a prediction of 1.5 becomes 13 and a missing one becomes 10. row_number gives rank 1
        // to the highest value and breaks ties in no fixed order.
        globalPLP = predictionsGlobal.select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PREDICTION)
          .join(liveProdBricks,
              Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.CLUSTERID),"right")
          .na.fill(0)
          .join(broadcast(targetStatsGlobal), Seq(Constants.STANDARD_COL_NAMES.CLUSTERID))
          .withColumn(Constants.STANDARD_COL_NAMES.PREDICTION, col(Constants.STANDARD_COL_NAMES.PREDICTION) * col(s"${HyperParams.PLPRecommendationConstants.TARGET}stdDev") + col(s"${HyperParams.PLPRecommendationConstants.TARGET}mean"))
          .withColumn(ALGORITHM, lit(singletonClusteringAlgoName))
          .withColumn(Constants.STANDARD_COL_NAMES.PRODUCTRANK, row_number().over(Window.partitionBy(ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(desc(Constants.STANDARD_COL_NAMES.PREDICTION))))
          .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID, ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PREDICTION, Constants.STANDARD_COL_NAMES.PRODUCTRANK)
    }

    override def save(): Unit = {
        // Output is grouped by algorithm name, so runs with different names write to separate
        // folders.
        DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/$singletonClusteringAlgoName/perclusterProductRank", globalPLP)
    }
}
