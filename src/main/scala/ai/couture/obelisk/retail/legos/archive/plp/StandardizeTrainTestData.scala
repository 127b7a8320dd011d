/*
 * Builds the PLP model's train and test tables per cluster. It joins each product to its brick and
 * keeps only the feature columns that train and test share. It can standardize the target and
 * every feature within each cluster, then weights each train row by the rank-pair bucket it falls
 * in, and writes the results as parquet. setArguments must run before load, because load and save
 * both branch on getTrainAndTest. load fills the fields that doTransformations reshapes and save
 * writes.
 */
package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{BRICKID, CLUSTERID, PRODUCTID}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

/**
 * Preparing the standardized train and test data by removing the non xcols
 */
object StandardizeTrainTestData extends ArgumentsSetterUtils with BaseBlocksRevised {


  /**
   * Distinct product-to-brick pairs with null rows removed; a product with two bricks yields two
   * pairs.
   */
  var prodBrickMap: DataFrame = _
  var trainData: DataFrame = _
  var testData: DataFrame = _
  var standardizedTrain: DataFrame = _
  var standardizedTest: DataFrame = _
  var targetStatistic: DataFrame = _
  /**
   * Defaults to true; when false, the test set is read from and written to the "current"
   * subfolder, and save writes neither train nor targetStats.
   */
  var getTrainAndTest: Boolean = _

  /**
   * Loads the product to brick map and the train and test data
   */
  override def load(): Unit = {
    prodBrickMap = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
      .selectExpr(s"${STANDARD_COL_NAMES.ITEM_ID} as $PRODUCTID", s"${STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL} as $BRICKID")
      .na.drop.distinct()
    trainData = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/train")

    if (getTrainAndTest)
      testData = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/test")
    else
      testData = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/current/test")
  }

  /**
   * Method to set the arguments to proper vals
   */
  override def setArguments(): Unit = {
    getTrainAndTest = setArgument("getTrainAndTest", true)
  }

  override def doTransformations(): Unit = {
    // Inner joins, so products missing from prodBrickMap are dropped, and a product with several
    // bricks is repeated once per brick.
    trainData = trainData.join(prodBrickMap, Seq(PRODUCTID))
    testData = testData.join(prodBrickMap, Seq(PRODUCTID))

    val trainDataXCols = trainData.drop(PRODUCTID, BRICKID, CLUSTERID, TARGET).columns
    // Test has no TARGET column, so only the id columns are dropped here.
    val testDataXCols = testData.drop(PRODUCTID, BRICKID, CLUSTERID).columns
    val commonXCols = trainDataXCols.toSet.intersect(testDataXCols.toSet).toArray
    if (commonXCols.size < trainDataXCols.size || commonXCols.size < testDataXCols.size)
      logManager.warn(s"Some of the data from train or testData was dropped due to it not being present in the other")

    // The id and target columns are appended after the shared features, so both selects stay
    // non-empty even when no feature is shared.
    val trainCols = commonXCols ++ Array(PRODUCTID, BRICKID, CLUSTERID, TARGET)
    val testCols = commonXCols ++ Array(PRODUCTID, BRICKID, CLUSTERID)

    trainData = trainData.select(trainCols.head, trainCols.tail: _*)
    testData = testData.select(testCols.head, testCols.tail: _*)

    if (HyperParams.PLPRecommendationConstants.DO_STANDARDIZATION) {
      val targetMean = trainData.groupBy(CLUSTERID).agg(mean(TARGET).as(s"${TARGET}mean"))
      // Spark's stddev is the sample deviation, which is null for a one-row cluster and 0 for a
      // constant one; both become 1, so such targets are only centred. For example, targets 2 and
      // 4 give a mean of 3, a deviation of about 1.414, and results of about -0.707 and 0.707.
      val targetStdDev = trainData.groupBy(CLUSTERID).agg(stddev(TARGET).as(s"${TARGET}stdDev"))
        .withColumn(s"${TARGET}stdDev",
          when(col(s"${TARGET}stdDev") > 0 && !col(s"${TARGET}stdDev").isNaN && !col(s"${TARGET}stdDev").isNull, col(s"${TARGET}stdDev")).
            otherwise(lit(1.0))
        )

      // Saved as targetStats, keyed by CLUSTERID.
      targetStatistic = targetMean.join(targetStdDev, Seq(CLUSTERID))
      trainData = trainData.join(broadcast(targetStatistic), Seq(CLUSTERID))
        .withColumn(TARGET, (col(TARGET) - col(s"${TARGET}mean")) / col(s"${TARGET}stdDev"))
        .drop(s"${TARGET}mean", s"${TARGET}stdDev")

      standardizedTrain = trainData.drop(PRODUCTID, BRICKID, CLUSTERID, TARGET).columns.
        foldLeft(trainData)((memoDF, colName) => standardizeData(memoDF, colName, standardizeByRank = STANDARDIZE_BY_RANK))

      // Test features are scaled with test's own per-cluster statistics, not train's.
      standardizedTest = testData.drop(PRODUCTID, BRICKID, CLUSTERID).columns.
        foldLeft(testData)((memoDF, colName) => standardizeData(memoDF, colName, standardizeByRank = STANDARDIZE_BY_RANK))

    } else {
      standardizedTrain = trainData
      standardizedTest = testData
      // Mean 0 and stdDev 1 give targetStats the same columns as the standardized branch while
      // leaving targets as they are.
      targetStatistic = trainData.select(CLUSTERID).distinct()
        .withColumn(s"${TARGET}mean", lit(0))
        .withColumn(s"${TARGET}stdDev", lit(1))
    }
    // Rows of a cluster, ranked by target, are bucketed in pairs
    standardizedTrain = standardizedTrain.withColumn("rn",
      floor((row_number().over(Window.orderBy(desc(TARGET)).partitionBy(CLUSTERID)) - 1) / 2))

    // Weight per bucket: summed target min-max scaled within the cluster into [1, 2]
    val weights = standardizedTrain.select(TARGET, "rn", CLUSTERID).groupBy("rn", CLUSTERID).agg(sum(TARGET).as(WEIGHTCOL))
      .withColumn("maxWeight", max(col(WEIGHTCOL)).over(Window.partitionBy(CLUSTERID)))
      .withColumn("minWeight", min(col(WEIGHTCOL)).over(Window.partitionBy(CLUSTERID)))
      .withColumn(WEIGHTCOL, lit(1) + ((col(WEIGHTCOL) - col("minWeight")) / (col("maxWeight") - col("minWeight"))))
      .na.fill(1L, Seq(WEIGHTCOL)).select(WEIGHTCOL, "rn", CLUSTERID)

    // Ranks 1 to 5 give buckets 0, 0, 1, 1 and 2. If a cluster's bucket sums are 10, 6 and 2, the
    // weights are 2, 1.5 and 1. Any null weight is filled with 1. Each train row gets its bucket's
    // weight.
    standardizedTrain = standardizedTrain.join(weights, Seq("rn", CLUSTERID)).drop("rn")
  }

  /**
   * Method to save the transformed data
   */
  override def save(): Unit = {
    if (getTrainAndTest) {
      DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/standardizedTrain", standardizedTrain, partitionBy = CLUSTERID)
      DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/targetStats", targetStatistic)
      DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/standardizedTest", standardizedTest, partitionBy = CLUSTERID)
    } else DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/current/standardizedTest", standardizedTest, partitionBy = CLUSTERID)
  }

  def standardizeData(df: DataFrame, byCol: String, standardizeByRank: Boolean = false): DataFrame = {
    var dataset: DataFrame = null

    if (standardizeByRank) {
      // The highest value gets rank 1 and ties share a rank, so 9, 9, 5 becomes 1, 1, 2.
      dataset = df.withColumn(byCol, dense_rank().over(Window.partitionBy(CLUSTERID).orderBy(desc(byCol))))
    } else {
      val meanDF = df.groupBy(CLUSTERID).agg(mean(byCol).as("mean"))
      // A null or non-positive deviation becomes 1, as for the target above.
      val stdDevDF = df.groupBy(CLUSTERID).agg(stddev(byCol).as("stdDev"))
        .withColumn("stdDev",
          when(col("stdDev") > 0 && !col("stdDev").isNaN && !col("stdDev").isNull, col("stdDev")).otherwise(lit(1D))
        )
      // Both inner joins are on CLUSTERID, and the helper mean and stdDev columns are dropped so
      // the next column in the fold starts clean.
      dataset = df
        .join(broadcast(meanDF), Seq(CLUSTERID))
        .join(broadcast(stdDevDF), Seq(CLUSTERID))
        .withColumn(byCol, (col(byCol) - col("mean")) / col("stdDev"))
        .drop("mean", "stdDev")
    }
    dataset
  }
}
