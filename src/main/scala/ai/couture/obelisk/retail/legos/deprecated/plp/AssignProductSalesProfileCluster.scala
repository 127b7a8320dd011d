/*
 * Groups products into sales-profile clusters with K-Means, fitting a separate model for each
 * hierarchy value (brick). execute takes outputPath from the first argument. load then reads the
 * time-series feature arrays and a per-brick cluster count table from under that path.
 * doTransformations fits one model per brick and writes each brick's predictions to its own
 * folder, and save writes the combined result. The steps share state through the object's mutable
 * DataFrame fields, so they must run in that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.ml.clustering.KMeans
import org.apache.spark.ml.feature.MinMaxScaler
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{broadcast, col, udf}
import org.apache.spark.sql.DataFrame

/**
 * This code is used for clustering products by their time-seriesness
 *
 * Algorithm used: K-Means
 *
 * Input: Item Level Time Series Features with Product Hierarchy
 * Output: Product Sales Profile Clusters
 *
 */

object AssignProductSalesProfileCluster extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Replaces each NaN element with 0.0 so the scaler and K-Means get finite values; rows with
   * nulls are removed separately by na.drop in load.
   */
  private val replaceNanInArray: UserDefinedFunction = udf((arr: scala.collection.mutable.WrappedArray[Double]) => arr.map(x => if (x.isNaN) 0.0 else x))

  var timeSeriesMeasures: DataFrame = _
  var brickClustersCount: DataFrame = _
  var brickProductsClusters: DataFrame = _
  var maxAllowedAlgoIterations: Int = 40

  /**
   * Caps K-Means iterations per brick and returns the object so the call can be chained before
   * execute.
   */
  def setMaxAllowedAlgoIterations(maxAllowedAlgoIterations:Int): AssignProductSalesProfileCluster.type ={
    this.maxAllowedAlgoIterations = maxAllowedAlgoIterations
    this
  }

  //TODO remove hardcoded values
  def execute(args: Array[String]): Unit = {
    outputPath = args(0)
    load()
    doTransformations()
    save()
  }

  override def load(): Unit = {
    val path = "/data/ecomm/storefront/processed/TimeSeriesMeasures"
    timeSeriesMeasures = ParquetToDF.getDF(s"$path")
      .select(ITEM_ID, ITEM_HIERARCHY, "timeSeriesFeatureValues")
      .na.drop()
      .withColumn("timeSeriesFeatureValues", replaceNanInArray(col("timeSeriesFeatureValues")))

    brickClustersCount = ParquetToDF.getDF(s"$outputPath/BrickWiseOptimalClusterCount2")
  }

  override  def doTransformations(): Unit = {

    // Expects column 0 to hold the hierarchy string and column 1 an Int count; .par makes the loop
    // below fit bricks concurrently.
    val brickAndClusterCount = brickClustersCount
      .collect()
      .map(row => (row.getString(0), row.getInt(1)))
      .par

    // The inner join drops items whose brick has no cluster count, and the result is persisted
    // because every brick filters it again.
    timeSeriesMeasures = timeSeriesMeasures.withColumn("timeSeriesFeatureValues", arrayToDense()(col("timeSeriesFeatureValues")))
      .join(broadcast(brickClustersCount), Seq(ITEM_HIERARCHY), "inner")
      .persist()

    val km = new KMeans()
      .setMaxIter(maxAllowedAlgoIterations)
      .setFeaturesCol(FEATURES)

    for ((brick, numCluster) <- brickAndClusterCount) {
      println(s"brick is: $brick | numCluster is: $numCluster")

      val brickTimeSeriesMeasureData = timeSeriesMeasures.filter(col(ITEM_HIERARCHY) === brick).transform(dataNormalization)

      // each parallel task works on its own copy so that K is not shared between bricks
      val clusterDataModel = km.copy(ParamMap.empty).setK(numCluster).fit(brickTimeSeriesMeasureData)

      val predictions = clusterDataModel.transform(brickTimeSeriesMeasureData)
        .withColumnRenamed("prediction", CLUSTERID)

      DFToParquet.putDF(s"$outputPath/ProductSalesProfileClustersBrickWise/$brick" , predictions)
    }

    // Reads back every brick folder under the output path but keeps only the bricks listed in this
    // run's count table.
    brickProductsClusters = ParquetToDF.getDF(s"$outputPath/ProductSalesProfileClustersBrickWise/*")
      .filter(col(ITEM_HIERARCHY).isin(brickAndClusterCount.map(_._1).seq: _*))
  }

  def arrayToDense(): UserDefinedFunction = udf((arr: scala.collection.mutable.WrappedArray[Double]) => Vectors.dense(arr.toArray))

  /**
   * Scales each feature to [-1, 1] using that brick's own min and max, so values 2, 4 and 6 become
   * -1, 0 and 1.
   */
  def dataNormalization(data: DataFrame): DataFrame = {
    val scalar = new MinMaxScaler().setMax(1.0).setMin(-1.0)
    val scaledData = scalar.setInputCol("timeSeriesFeatureValues")
      .setOutputCol("scaledFeatures")
      .fit(data)
      .transform(data)
      .withColumnRenamed("scaledFeatures", FEATURES)
      .drop("timeSeriesFeatureValues") //TODO Check if this can be dropped outside
    scaledData
  }

  override def save(): Unit = {
    // coalesce(1) writes the combined clusters as a single partition.
    DFToParquet.putDF(s"$outputPath/ProductSalesProfileClusters" , brickProductsClusters.coalesce(1))
  }

}
