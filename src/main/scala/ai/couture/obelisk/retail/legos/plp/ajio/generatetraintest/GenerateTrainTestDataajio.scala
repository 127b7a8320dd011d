/*
 * Builds per-product, per-cluster train and test feature tables and writes them to parquet
 * partitioned by cluster. setArguments fills the configuration fields, load reads the feature,
 * target and live-product inputs, doTransformations joins and scales them, and save writes the
 * results. All of these share the object's mutable fields, so they rely on running in that order.
 * Train rows come from products live on the day before the test date, and test rows from products
 * live on the test date, each crossed with every cluster found in the test relevance data.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest

import ai.couture.obelisk.commons.Constants.{LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH, PRODUCTS_LEGOS_PATH}
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{CLUSTERID, DATE, DISCOUNT, ITEM_ID, PRICE, PRODUCTID, SIMILAR_GROUP_LEVEL}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.DataFrameFunctions.unpivot
import ai.couture.obelisk.commons.utils.DateTimeUtil.getOldDateFromHere
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants.{DISTINCTDAYS_FEATURES_PATH, LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, features}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{broadcast, col, countDistinct, row_number}
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.storage.StorageLevel

import scala.util.Try

object GenerateTrainTestDataajio extends ArgumentsSetterUtils with BaseBlocksRevised {

  override def setArguments(): Unit = {
    // The test date defaults to a value read from HDFS, and trainDataDate is set one day earlier
    // in yyyy-MM-dd form, so a test date of day D trains on products live on day D minus one.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate",
      HdfsUtils.getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    ndaylevelfeatures = setArgument("ndaylevelfeatures",
      HdfsUtils.getObject(DISTINCTDAYS_FEATURES_PATH).toString.toInt)
    trainDataDate = getOldDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    topNproductscluster0 = setArgument("topNproductscluster0", 5000)
    topNproductscluster1 = setArgument("topNproductscluster1", 5000)
    target = setArgument("target", "yDataSalesPerView")
    istest = setArgument(name = "istest", default = "false")
    featurestobeconsidered = setArgument(name = "featurestobeconsidered", default = features)
    considersalesshare = setArgument(name = "considersalesshare", default = true)
    considertargetforsalesshare = setArgument(name = "considertargetforsalesshare", default = true)
    considerAttributeShare = setArgument(name = "considerAttributeShare", default = false)
    attributeFeatures = setArgument(name = "attributeFeatures", default = Array(PRICE, DISCOUNT))
    useRatingFeatures =
      // Try swallows any failure from setInputPath or the empty-path check, so a missing or empty
      // rating_features key disables rating features instead of failing the job; existPath is only
      // checked when the Try succeeds, because && short-circuits.
      Try {
        ratingFeaturesPath = setInputPath(key = "rating_features")
        if (ratingFeaturesPath.isEmpty) throw new IllegalArgumentException("empty path passed for rating feature. " +
          "Rating related features are not considered in making of the dataset.")
      }.isSuccess && HdfsUtils.existPath(ratingFeaturesPath)
  }

  /**
   * These stay null until load and doTransformations assign them.
   */
  var liveProdStockTrain, liveProdStockTest, relevanceColXDataTrain, relevanceColXDataTest, gaXDataTrain, gaXDataTest,
    relevanceYDataTrain, liveProdsTrain, liveProdsTest,
    trainData, testData, productAttrLegosFNL, attributesXTrain, attributesXTest: DataFrame = _
  var oneDayBeforePLPRankingIsShownDate, trainDataDate, istest, target: String = _
  private var topNproductscluster0, topNproductscluster1, ndaylevelfeatures: Int = _
  private var featurestobeconsidered, attributeFeatures: Array[String] = _
  private var considersalesshare, considertargetforsalesshare, considerAttributeShare, useRatingFeatures: Boolean = _
  private var ratingFeaturesPath = ""

  override def load(): Unit = {
    relevanceColXDataTrain = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/XtrainRelevanceCol")
    relevanceColXDataTest = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/XtestRelevanceCol")
    gaXDataTrain = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/XtrainGA")
    gaXDataTest = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/XtestGA")
    relevanceYDataTrain = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/y_train")
    // The attribute inputs are read only under this flag; otherwise those fields stay null, and
    // doTransformations touches them only under the same flag.
    if (considerAttributeShare) {
      attributesXTrain = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/attributeFeatureTrain")
        .drop(SIMILAR_GROUP_LEVEL)
      attributesXTest = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/attributeFeatureTest")
        .drop(SIMILAR_GROUP_LEVEL)
    }
    // ITEM_ID is renamed to PRODUCTID so the result joins with the feature tables; duplicates and
    // null ids are removed.
    liveProdsTrain = ParquetToDF.getDF(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .filter(col(DATE) === trainDataDate)
      .select(col(ITEM_ID).as(PRODUCTID)).distinct().na.drop()
    liveProdsTest = ParquetToDF.getDF(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .filter(col(DATE) === oneDayBeforePLPRankingIsShownDate)
      .select(col(ITEM_ID).as(PRODUCTID)).distinct().na.drop()
    // dropDuplicates keeps one SIMILAR_GROUP_LEVEL per product, with no order given for which row
    // survives. The result is persisted because both train and test join it.
    productAttrLegosFNL = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
      .select(col(ITEM_ID).as(PRODUCTID), col(SIMILAR_GROUP_LEVEL)).na.drop()
      .dropDuplicates(PRODUCTID).persist(StorageLevel.MEMORY_AND_DISK)
  }

  override def doTransformations(): Unit = {
    // The cluster list comes from the test relevance data only and is reused for the train grid.
    val clusters = relevanceColXDataTest.select(CLUSTERID).distinct()
    trainData = relevanceColXDataTrain.join(gaXDataTrain, Seq(PRODUCTID, CLUSTERID), "full_outer")
      .join(relevanceYDataTrain, Seq(PRODUCTID, CLUSTERID), "full_outer")

    if (considerAttributeShare)
      trainData = trainData.join(attributesXTrain, Seq(PRODUCTID, CLUSTERID), "full_outer")

    // The right join keeps exactly the live-product by cluster grid, so feature rows for products
    // not live on the train date are dropped. Grid rows with no features get 0 in their numeric
    // columns.
    trainData = trainData.join(liveProdsTrain.crossJoin(broadcast(clusters)),
      Seq(PRODUCTID, CLUSTERID), "right").na.fill(0)

    val allRequiredColumns: List[String] = {
      // Names are the day number prefixed to each feature, with days varying outermost. For
      // example, ndaylevelfeatures 2 with features views and sales gives 1views, 1sales, 2views,
      // 2sales.
      val requiredDays = List.range(1, ndaylevelfeatures + 1).map(_.toString)
      for (
        days <- requiredDays; eachFeature <- featurestobeconsidered
      ) yield days + eachFeature
    }

    // These are vars because the attribute columns may be appended below; the test list has no
    // target.
    var (allRequiredColumnsTrain, allRequiredColumnsTest) = {
      (allRequiredColumns ++ Array(PRODUCTID, CLUSTERID, target),
        allRequiredColumns ++ Array(PRODUCTID, CLUSTERID))
    }

    if (considerAttributeShare) {
      allRequiredColumnsTrain ++= attributeFeatures
      allRequiredColumnsTest ++= attributeFeatures
    }

    if (considersalesshare) {
      val train_sales_share = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/" +
        s"bricklevelsalesshare/train")
      // Both joins are inner, so train rows whose product lacks a group level, or whose cluster
      // and group have no sales-share row, are dropped.
      trainData = trainData.join(productAttrLegosFNL, Seq(PRODUCTID))
        .join(train_sales_share, Seq(CLUSTERID, SIMILAR_GROUP_LEVEL))
      val requiredColumnsForBrickSalesShare =
        if (considertargetforsalesshare) allRequiredColumns ++ Array(target)
        else allRequiredColumns
      // Each day-level feature, and the target when configured, is scaled by the group's share;
      // for example, 10 views with a share of 0.25 becomes 2.5.
      requiredColumnsForBrickSalesShare
        .foreach(eachTrainFeature =>
          trainData = trainData.withColumn(eachTrainFeature, col(eachTrainFeature) * col("salesshare")))
    }

    // The select drops helper columns such as SIMILAR_GROUP_LEVEL and salesshare, and fails if a
    // required column is absent from the joined data.
    trainData = trainData.select(allRequiredColumnsTrain.head, allRequiredColumnsTrain.tail: _*)
      .transform(combineRatingFeatureWithData(dataset = "train"))

    testData = relevanceColXDataTest.join(gaXDataTest, Seq(PRODUCTID, CLUSTERID), "full_outer")

    if (considerAttributeShare)
      testData = testData.join(attributesXTest, Seq(PRODUCTID, CLUSTERID), "full_outer")

    // The inner join to product attributes runs here even when sales share is off, so test
    // products without a group level are always dropped.
    testData = testData.join(liveProdsTest.crossJoin(broadcast(clusters)),
      Seq(PRODUCTID, CLUSTERID), "right").join(productAttrLegosFNL, Seq(PRODUCTID)).na.fill(0)

    if (considersalesshare) {
      val testSalesShare = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}" +
        s"/bricklevelsalesshare/test")
      // This is a left join, so a missing share becomes 0.0 and zeroes every day-level feature of
      // that row.
      testData = testData.join(testSalesShare, Seq(CLUSTERID, SIMILAR_GROUP_LEVEL), "left")
        .na.fill(0.0)
      allRequiredColumns
        .foreach(eachTestFeature =>
          testData = testData.withColumn(eachTestFeature, col(eachTestFeature) * col("salesshare")))
    }

    testData = testData.select(allRequiredColumnsTest.head, allRequiredColumnsTest.tail: _*)
      .transform(combineRatingFeatureWithData(dataset = "test"))
  }

  /**
   * This is curried so it can be passed to transform. It rereads the rating_features input path
   * and loads its train or test subfolder, and products without ratings get 0 for both columns.
   */
  private def combineRatingFeatureWithData(dataset: String)(df: DataFrame): DataFrame = {
    var finalDF = df
    if (useRatingFeatures) {
      val ratingFeatures =
        ParquetToDF.getDF(setInputPath(key = "rating_features") + s"/$dataset")
          .select(PRODUCTID, "rating", "num_user_ratings")
      finalDF = df.join(ratingFeatures, Seq(PRODUCTID), joinType = "left")
        .na.fill(0, Seq("rating", "num_user_ratings"))
    }
    finalDF
  }

  // This function returns the top N products of each cluster which have the highest number of non zero features
  def filtertopNproducts(df: DataFrame, topNproductscluster0: Int, topNproductscluster1: Int): DataFrame = {
    // Every column except the ids and the two named targets counts as a feature and is cast to
    // double before unpivoting.
    val keyAttributes =
      df.drop(PRODUCTID, CLUSTERID, "yDataSalesPerView", "yDataRevenuePerView").columns
    val unpivoteddf = keyAttributes.foldLeft(df) { (df, eachfeature) =>
      df.withColumn(eachfeature, col(eachfeature).cast(DoubleType))
    }.transform(unpivot(
      "feature",
      "value",
      keyAttributes
    ))
    // countDistinct on feature gives, for each product and cluster, how many features are
    // non-zero.
    var nonzerofeaturescount = unpivoteddf.filter(col("value") =!= 0.0)
      .groupBy(PRODUCTID, CLUSTERID)
      .agg(countDistinct("feature").as("number_of_non_zero_features"))
    val clusterwindow = Window.partitionBy(CLUSTERID)
      .orderBy(col("number_of_non_zero_features").desc)
    // row_number gives distinct ranks, so ties are cut arbitrarily and at most N rows are kept per
    // cluster. Clusters other than the literal cluster0 and cluster1 are removed entirely.
    nonzerofeaturescount = nonzerofeaturescount.withColumn("rank", row_number().over(clusterwindow))
      .filter((col(CLUSTERID) === "cluster0" && col("rank") <= topNproductscluster0) ||
        (col(CLUSTERID) === "cluster1" && col("rank") <= topNproductscluster1))
    nonzerofeaturescount.select(PRODUCTID, CLUSTERID)
  }

  /**
   * The output folder ends with the target name. Test data is written only when istest is exactly
   * the string true.
   */
  override def save(): Unit = {
    val trainPath = s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/train/$target"
    DFToParquet.putDF(path = trainPath, trainData, partitionBy = CLUSTERID)
    if (istest == "true") {
      val testPath = s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/test/$target"
      DFToParquet.putDF(path = testPath, testData, partitionBy = CLUSTERID)
    }
  }
}
