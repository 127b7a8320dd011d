/*
 * Builds product-by-cluster train and test tables from relevance and GA features, daily stock
 * adjustments and live-product lists. The vars carry data between stages: setArguments fixes the
 * two dates, load reads and date-filters the inputs, doTransformations joins them into trainData
 * and testData, and save writes both. load filters on the dates setArguments fills, so
 * setArguments has to run first.
 */
package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.commons.Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{CLUSTERID, DATE, ITEM_ID, PRODUCTID}
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import org.apache.spark.sql.functions.{broadcast, col}

object GenerateTrainTestData extends ArgumentsSetterUtils with BaseBlocksRevised {

  var liveProdStockTrain, liveProdStockTest: org.apache.spark.sql.DataFrame = _
  var relevanceColXDataTrain, relevanceColXDataTest: org.apache.spark.sql.DataFrame = _
  var gaXDataTrain, gaXDataTest: org.apache.spark.sql.DataFrame = _
  var relevanceYDataTrain: org.apache.spark.sql.DataFrame = _
  var liveProdsTrain: org.apache.spark.sql.DataFrame = _
  var liveProdsTest: org.apache.spark.sql.DataFrame = _
  var trainData, testData: org.apache.spark.sql.DataFrame = _
  var oneDayBeforePLPRankingIsShownDate: String = _
  var trainDataDate: String = _

  override def load(): Unit = {
    relevanceColXDataTrain = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/XtrainRelevanceCol")
    relevanceColXDataTest = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/XtestRelevanceCol")
    gaXDataTrain = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/XtrainGA")
    gaXDataTest = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/XtestGA")
    relevanceYDataTrain = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/y_train")
    // Stock for the train date keeps only the product id and its netadjustment. The test block
    // below reads the same source for the test date.
    liveProdStockTrain =
      ParquetToDF.getDF("/data/ecomm/examplestore/processed/ProductWithSizeAdjustmentWithStocksByProduct")
        .filter(col(DATE) === trainDataDate)
        .selectExpr(s"$ITEM_ID as $PRODUCTID", "netadjustment")

    liveProdStockTest =
      ParquetToDF.getDF("/data/ecomm/examplestore/processed/ProductWithSizeAdjustmentWithStocksByProduct")
        .filter(col(DATE) === oneDayBeforePLPRankingIsShownDate) //previous day
        .selectExpr(s"$ITEM_ID as $PRODUCTID", "netadjustment")
    // Distinct, non-null ids keep the final inner join from duplicating rows or matching null
    // products.
    liveProdsTrain =
      ParquetToDF.getDF(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
        .filter(col(DATE) === trainDataDate)
        .selectExpr(s"$ITEM_ID as $PRODUCTID")
        .distinct()
        .na
        .drop()
    liveProdsTest =
      ParquetToDF
        .getDF(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
        .filter(col(DATE) === oneDayBeforePLPRankingIsShownDate)
        .selectExpr(s"$ITEM_ID as $PRODUCTID")
        .distinct()
        .na
        .drop()
  }

  override def setArguments(): Unit = {
    // The test date comes from the testDate argument, falling back to a value read from HDFS.
    oneDayBeforePLPRankingIsShownDate = setArgument(
      "testDate",
      HdfsUtils.getObject(HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString
    )
    // The train date is derived from the test date with an offset of 1 in yyyy-MM-dd form,
    // matching the DATE filters in load.
    trainDataDate = DateTimeUtil.getOldDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")

  }

  override def doTransformations(): Unit = {
    // Clusters come only from the training labels and are reused for the test table, so test rows
    // cover only those clusters.
    val clusters = relevanceYDataTrain.select(CLUSTERID).distinct()
    // The full outer join keeps products seen in either feature set, with missing features set to
    // 0. Pairs with no label also get 0. Stock is crossed with every cluster, and missing
    // netadjustment takes a fixed factor. The last inner join keeps only products live on the
    // train date.
    trainData = relevanceColXDataTrain
      .join(gaXDataTrain, Seq(PRODUCTID, CLUSTERID), "full_outer")
      .na
      .fill(0L)
      .join(relevanceYDataTrain, Seq(PRODUCTID, CLUSTERID), "left")
      .na
      .fill(0L)
      .join(liveProdStockTrain.crossJoin(broadcast(clusters)), Seq(PRODUCTID, CLUSTERID), "left")
      .na
      .fill(HyperParams.PLPRecommendationConstants.ADJUSTMENT_FACTOR_FOR_NULLS, Seq("netadjustment"))
      .join(liveProdsTrain.crossJoin(broadcast(clusters)), Seq(PRODUCTID, CLUSTERID))

    // Same steps as training but without labels, using test-date stock and live products.
    testData = relevanceColXDataTest
      .join(gaXDataTest, Seq(PRODUCTID, CLUSTERID), "full_outer")
      .na
      .fill(0L)
      .join(liveProdStockTest.crossJoin(broadcast(clusters)), Seq(PRODUCTID, CLUSTERID), "left")
      .na
      .fill(HyperParams.PLPRecommendationConstants.ADJUSTMENT_FACTOR_FOR_NULLS, Seq("netadjustment"))
      .join(liveProdsTest.crossJoin(broadcast(clusters)), Seq(PRODUCTID, CLUSTERID))
  }

  override def save(): Unit = {
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/train", trainData)
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/test", testData)
  }
}
