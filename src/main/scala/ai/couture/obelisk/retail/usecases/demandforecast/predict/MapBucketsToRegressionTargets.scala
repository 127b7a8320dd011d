/*
 * Turns predicted bucket labels into numeric predictions by summarising the training target per
 * bucket and joining that summary onto the predicted rows. setArguments fixes the column names and
 * the summary kind. load reads the training rows and the predictions and casts both bucket columns
 * to long so they can be joined. doTransformations builds the per-bucket mean or approximate
 * median and attaches it, and save writes the result and removes the temp directory. The object's
 * fields carry state between these steps, so they must run in that order.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.predict

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.retail.usecases.demandforecast.Utils
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, LongType}

/**
* Once we have predicted target buckets, we map those buckets to regression values.
* This is done by taking all the distinct product/day combinations in the training data grouped by target buckets.
* We take the avg/median (configurable) of the sales (or whatever other the target column is)
* Then we sub that value for each predicted bucket.
**/
object MapBucketsToRegressionTargets extends ArgumentsSetterUtils with BaseBlocks {
  private val tempDir: String = Utils.setTempDir(this.getClass)
  private var trainingSales: DataFrame = _
  private var predictedBuckets: DataFrame = _
  private var regressedDF: DataFrame = _
  private var productLevel: String = _
  private var summaryTargetColumn: String = _
  private var targetBucketsColumn: String = _
  private var predictedBucketsColumn: String = _
  private var summaryType: String = _

  override def setArguments(): Unit = {
    productLevel = setArgument("product_level", PRODUCTSKU, inArray(Array(PRODUCTSKU, ITEM_ID)))
    // Restricted to mean or median, the two kinds getBucketSummary handles.
    summaryType = setArgument("summary_level", "mean", inArray(Array("mean", "median")))
    summaryTargetColumn = setArgument("summary_target_column", "sales")
    targetBucketsColumn = setArgument("target_buckets_column", "targetBucket")
    predictedBucketsColumn = setArgument("predicted_buckets_column", "predictedBucket")
  }

  override def load(): Unit = {
    // The distinct after the select keeps one row per date, product, target value and bucket, so
    // repeated training rows do not weigh on the summary. The result is persisted under tempDir,
    // which save deletes.
    trainingSales = ParquetToDF.getDF(setInputPath("train_ds", taskConfigs))
      .select(DATE, productLevel, summaryTargetColumn, targetBucketsColumn)
      .withColumn(targetBucketsColumn, col(targetBucketsColumn).cast(LongType))
      .distinct
      .transform(DataFrameUtil.persistToHDFS(tempDir + "trainingSales"))
    predictedBuckets = ParquetToDF.getDF(setInputPath("predicted_buckets", taskConfigs))
      .withColumn(predictedBucketsColumn, col(predictedBucketsColumn).cast(LongType))
  }

  override def doTransformations(): Unit = {
    val salesBucketSummary = getBucketSummary(trainingSales, summaryType, targetBucketsColumn)
      .withColumnRenamed(targetBucketsColumn, predictedBucketsColumn)
    // The inner join drops any predicted row whose bucket never appears in training. For example,
    // training bucket 3 with sales 2, 4 and 9 gives a mean of 5.0, and every row predicted in
    // bucket 3 gets that value as PREDICTED.
    regressedDF = predictedBuckets.join(salesBucketSummary, Seq(predictedBucketsColumn), "inner")
      .withColumnRenamed("summary", PREDICTED).drop(predictedBucketsColumn)
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("predicted_df", "Predictions", taskConfigs), regressedDF)
    HdfsUtils.delete(tempDir)
  }

  private def getBucketSummary(trainingSales: DataFrame,
                               summaryType: String = "mean",
                               targetBucketsColumn: String = "targetBucket"): DataFrame = {
    summaryType match {
      case "mean" => trainingSales.groupBy(targetBucketsColumn)
        .agg(avg(summaryTargetColumn).cast(DoubleType) as "summary")
      case "median" => trainingSales.groupBy(targetBucketsColumn)
        .agg(expr(s"percentile_approx($summaryTargetColumn, 0.5)").cast(DoubleType) as "summary")
      case x => throw new IllegalArgumentException(s"`summaryType can only be 'mean' or 'median', got $x")
    }
  }
}
