/*
 * Builds the current PLP test set by adding the latest delta purchase data onto the stored test
 * relevance features. setArguments sets isClustered and clusteringAlgoName, which load and
 * doTransformations both read, so it has to run before them. doTransformations gives each delta
 * row a cluster and totals three measures per product and cluster. It adds those totals onto the
 * "1"-prefixed test columns, then joins GA data, net adjustment and live products into testData,
 * which save writes as parquet.
 */
package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ORCToDF, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

/* Builds the current test data: adds the delta relevance aggregates per product and cluster
   to the test relevance data, joins GA data, net-adjustment and the live products.
 */

object GenerateCurrentTestData extends ArgumentsSetterUtils with BaseBlocksRevised {

  var liveProdStockTest: DataFrame = _
  var liveProds: DataFrame = _
  var userClusterMapping: DataFrame = _
  var deltaRelevanceColXData: DataFrame = _
  var relevanceColXDataTest, gaXDataTest: DataFrame = _
  var testData: DataFrame = _
  var clusteringAlgoName: String = _
  var isClustered: Boolean = _

  override def load(): Unit = {
    liveProdStockTest = ParquetToDF
      .getDF(taskConfigs.inputBaseDirPath.stripSuffix("/") + "/current/ProductWithSizeAdjustmentByProduct")
      .selectExpr(Constants.STANDARD_COL_NAMES.ITEM_ID + " as " + Constants.STANDARD_COL_NAMES.PRODUCTID, "netadjustment")

    liveProds = ORCToDF
      .getDF("/data/fnl-ecomm/apps/fnlmst/raw/R_A_FNL_ARTICLE_HIERARCHY")
      .filter(col("article_live_flag") === "Y")
      .selectExpr("derived_option as " + Constants.STANDARD_COL_NAMES.PRODUCTID)
      .distinct()

    // The cluster mapping is read only for clustered runs; otherwise it stays null and the
    // unclustered branch never touches it.
    if (isClustered)
      userClusterMapping = ParquetToDF
        .getDF(taskConfigs.inputBaseDirPath.stripSuffix("/") + s"/segmentationFiles/$clusteringAlgoName/" + Constants.UserClusterMapping)
        .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.CLUSTERID)
        .na
        .drop()
        .distinct()

    deltaRelevanceColXData = ParquetToDF
      .getDF(taskConfigs.inputBaseDirPath.stripSuffix("/") + "/current/deltaRelevanceColXData")

    relevanceColXDataTest = ParquetToDF
      .getDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/XtestRelevanceCol")
    gaXDataTest = ParquetToDF
      .getDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/XtestGA")

  }

  override def setArguments(): Unit = {
    isClustered = setArgument("isClustered", default = false)
    clusteringAlgoName = setArgument("clusteringAlgoName", default = "GLRGlobalPLP")
  }

  override def doTransformations(): Unit = {

    if (isClustered)
      deltaRelevanceColXData = deltaRelevanceColXData.join(userClusterMapping, usingColumns = Seq(STANDARD_COL_NAMES.USERID))
    else
      // Without clustering, every delta row falls into the single cluster "cluster0".
      deltaRelevanceColXData = deltaRelevanceColXData.withColumn(STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))

    val clusters = relevanceColXDataTest.select(STANDARD_COL_NAMES.CLUSTERID).distinct()

    // The full outer join adds products that appear in the delta data even when they are not
    // flagged live, so they still pass the final inner join on liveProds.
    liveProds = liveProds.join(deltaRelevanceColXData.select(STANDARD_COL_NAMES.PRODUCTID).distinct(),usingColumns = Seq(STANDARD_COL_NAMES.PRODUCTID), joinType = "full_outer")

    // Each aggregate drops pairs whose total is not positive, so a product-cluster pair survives
    // if any one measure is positive, with nulls in the other measures.
    deltaRelevanceColXData = generateDeltaRelevanceColXData("Revenue")
      .join(generateDeltaRelevanceColXData("NumberOfDistinctPurchasers"), usingColumns = Seq(STANDARD_COL_NAMES.PRODUCTID,STANDARD_COL_NAMES.CLUSTERID), joinType = "full_outer")
        .join(generateDeltaRelevanceColXData("NumberOfQuantitySold"),Seq(STANDARD_COL_NAMES.PRODUCTID,STANDARD_COL_NAMES.CLUSTERID),joinType = "full_outer")

    // Filling with 0 keeps the sums below from turning null: a test row with 1Revenue 100 and no
    // delta row gets Revenue 0 and keeps 1Revenue 100.
    relevanceColXDataTest = relevanceColXDataTest.join(deltaRelevanceColXData, usingColumns = Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), joinType = "full_outer").na.fill(0)

    Array("Revenue", "NumberOfDistinctPurchasers", "NumberOfQuantitySold").foreach({ attr =>
      // Expects the test data to carry columns named "1Revenue", "1NumberOfDistinctPurchasers" and
      // "1NumberOfQuantitySold".
      relevanceColXDataTest = relevanceColXDataTest.withColumn("1" + attr, col("1" + attr) + col(attr)).drop(attr)
    })

    // Net adjustment is paired with every distinct cluster in the test data, and missing values
    // take ADJUSTMENT_FACTOR_FOR_NULLS. The final inner join keeps only products in liveProds.
    testData = relevanceColXDataTest
      .join(gaXDataTest,usingColumns = Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID),joinType = "full_outer").na.fill(0)
      .join(liveProdStockTest.crossJoin(broadcast(clusters)), usingColumns = Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), joinType = "left")
      .na
      .fill(PLPRecommendationConstants.ADJUSTMENT_FACTOR_FOR_NULLS, Seq("netadjustment")).join(liveProds.crossJoin(broadcast(clusters)), usingColumns = Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID))

  }

  override def save(): Unit = {
    DFToParquet
      .putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/current/test", testData)
  }

  /*
  GenerateCurrentTestData UTILS
   */

  def generateDeltaRelevanceColXData(attr: String): DataFrame = {
    attr match {
      case "Revenue" => deltaRelevanceColXData
        .groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID)
        .agg(sum("booked_rev").as(attr))
        .filter(col(attr) > 0)

      // Only rows with positive quantity count as a purchase, and each user counts once per
      // product and cluster.
      case "NumberOfDistinctPurchasers" => deltaRelevanceColXData
        .filter(col(STANDARD_COL_NAMES.QUANTITY) > 0)
        .groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID)
        .agg(countDistinct(STANDARD_COL_NAMES.USERID).as(attr))
        .filter(col(attr) > 0)

      case "NumberOfQuantitySold" => deltaRelevanceColXData.groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID).agg(sum(STANDARD_COL_NAMES.QUANTITY).as(attr))
        .filter(col(attr) > 0)

      // Any other attribute name is rejected with an exception.
      case _ => throw new IllegalArgumentException
    }
  }

}
