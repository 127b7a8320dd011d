/*
 * Computes one center per cluster by averaging users' weighted l, a and b values per prediction
 * label, and writes each center to Parquet as a dense ML vector. load fills clustersoutput,
 * doTransformations derives clusterCentersdf from it, and save writes it, so they must run in that
 * order.
 */
package ai.couture.obelisk.retail.legos.deprecated.usersclusters

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{PREDICTION, USERID}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{udf, _}

object GenerateClusterCenters extends ArgumentsSetterUtils with BaseBlocks {

  var clustersoutput: DataFrame = _
  var clusterCentersdf: DataFrame = _
  /**
   * Turns an array of doubles into a dense ML vector, keeping the array's element order as the
   * vector's order.
   */
  val udfBuildFeatureVector = udf((arr: scala.collection.mutable.WrappedArray[Double]) => org.apache.spark.ml.linalg.Vectors.dense(arr.toArray))

  /**
   * Reads the input data required for processing in the execute function
   */
  override def load(): Unit = {
    clustersoutput = ParquetToDF.getDF(setInputPath("clustersoutput", taskConfigs)).
      select(USERID
        , "weightedlvalue","weightedavalue","weightedbvalue"
        , PREDICTION)
  }

  /**
   * Performs all the data transformations on the input dataset
   */
  override def doTransformations(): Unit = {

    val featuresList = Seq(
      "clusterlvalue",
      "clusteravalue",
      "clusterbvalue"
    )

    // Yields one row per distinct prediction; for example, two users in cluster 3 with
    // weightedlvalue 40 and 60 give clusterlvalue 50, and avg skips null values.
    clusterCentersdf = clustersoutput.groupBy(PREDICTION).
      agg(
        avg("weightedlvalue").as("clusterlvalue")
        , avg("weightedavalue").as("clusteravalue")
        , avg("weightedbvalue").as("clusterbvalue")
      )

    // featuresList fixes the vector order as l, a, b; the values are packed into one array column
    // first because the UDF takes a single array argument.
    clusterCentersdf = clusterCentersdf.
      withColumn("features", array(featuresList.map(x => clusterCentersdf(x)): _*)).
      withColumn("features", udfBuildFeatureVector(col("features"))).
      select(PREDICTION,"features")
  }

  /**
   * Writes the resultant data.
   */
  override def save(): Unit = {

    DFToParquet.putDF(setOutputPath("clusterCentersdf", "clusterCentersdf", taskConfigs)
      , clusterCentersdf)
  }
}
