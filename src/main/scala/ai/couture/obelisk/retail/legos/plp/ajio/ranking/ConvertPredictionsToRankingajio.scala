/*
 * Turns model predictions into product rankings within each cluster. setArguments fills the shared
 * vars, which load uses to read predictions, the products live on the test date, and a single
 * brick per product. doTransformations keeps only predictions for live products that have a brick
 * and ranks them. save writes the result, so the four methods must run in that order.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.ranking

import ai.couture.obelisk.commons.Constants.{LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH, PRODUCTS_LEGOS_PATH, STANDARD_COL_NAMES}
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, desc, lit, row_number}
import org.apache.spark.sql.expressions.Window

object ConvertPredictionsToRankingajio
  extends ArgumentsSetterUtils
    with BaseBlocksRevised {

  var mlmodel: String = _
  var algoname: String = _
  var target: String = _
  var level: String = _
  var oneDayBeforePLPRankingIsShownDate: String = _

  var predicteddata: DataFrame = _
  var prodBrickMap: DataFrame = _
  var livetest: DataFrame = _

  override def setArguments(): Unit = {

    val initDate = HdfsUtils.getObject(AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString
    // The test date defaults to a value read from HDFS.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", initDate)
    mlmodel = setArgument("mlmodel", "xgb")
    algoname = setArgument("algoname", "AjioGlobalRanking")
    target = setArgument("target", "yDataRevenuePerView")
    level = setArgument("level", "global")

  }

  override def load(): Unit = {

    // With the defaults and an input base of "/in/", this reads
    // "/in/global/predictions/xgb/yDataRevenuePerView".
    predicteddata = ParquetToDF.getDF(s"${this.taskConfigs.inputBaseDirPath.stripSuffix("/")}/${level}/predictions/${mlmodel}/${target}")
    livetest = ParquetToDF
      .getDF(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .filter(col(STANDARD_COL_NAMES.DATE) === oneDayBeforePLPRankingIsShownDate)
      .select(col(STANDARD_COL_NAMES.ITEM_ID).as(STANDARD_COL_NAMES.PRODUCTID))
      .distinct()
      .na.drop()

    // keep a single brick per product
    prodBrickMap = ParquetToDF
      .getDF(PRODUCTS_LEGOS_PATH)
      .select(
        col(STANDARD_COL_NAMES.ITEM_ID).as(STANDARD_COL_NAMES.PRODUCTID),
        col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).as(STANDARD_COL_NAMES.BRICKID)
      )
      .na.drop()
      .withColumn("rank",
        row_number().over(Window.partitionBy(STANDARD_COL_NAMES.PRODUCTID).orderBy(STANDARD_COL_NAMES.BRICKID)))
      .filter(col("rank") === 1)
      .drop("rank")

  }

  override def doTransformations(): Unit = {

    // The inner join drops live products with no brick.
    val liveProdBricks = livetest.join(prodBrickMap, Seq(STANDARD_COL_NAMES.PRODUCTID))

    // The inner join keeps only predictions for live, bricked products. na.fill puts negative
    // infinity into null numeric columns, so a missing prediction ranks last.
    predicteddata = predicteddata
      .join(liveProdBricks, Seq(STANDARD_COL_NAMES.PRODUCTID))
      .select(
        STANDARD_COL_NAMES.PRODUCTID,
        STANDARD_COL_NAMES.BRICKID,
        STANDARD_COL_NAMES.CLUSTERID,
        s"${STANDARD_COL_NAMES.PREDICTION}${target}"
      )
      .na.fill(Double.NegativeInfinity)

    // ALGORITHM is one constant per run, so ranks restart per cluster. row_number gives ties
    // distinct ranks, e.g. scores 0.9, 0.9, 0.5 become 1, 2, 3.
    predicteddata = predicteddata
      .withColumn(ALGORITHM, lit(s"${algoname}${mlmodel}"))
      .withColumn(STANDARD_COL_NAMES.PRODUCTRANK, row_number().over(Window.partitionBy(ALGORITHM, STANDARD_COL_NAMES.CLUSTERID).orderBy(desc(s"${STANDARD_COL_NAMES.PREDICTION}${target}"))))
      .select(
        STANDARD_COL_NAMES.PRODUCTID,
        STANDARD_COL_NAMES.BRICKID,
        ALGORITHM,
        STANDARD_COL_NAMES.CLUSTERID,
        STANDARD_COL_NAMES.PRODUCTRANK
      )

  }

  override def save(): Unit = {
    // Written under "rankings", mirroring the input predictions path.
    DFToParquet.putDF(s"${this.taskConfigs.outputBaseDirPath.stripSuffix("/")}/rankings/${mlmodel}/${target}", predicteddata)
  }
}
