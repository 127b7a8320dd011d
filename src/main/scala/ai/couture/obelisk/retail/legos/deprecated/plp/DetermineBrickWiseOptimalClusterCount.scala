package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.ParquetToDF.getDF
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, SparkConfig}
import ai.couture.obelisk.commons.ml.algorithms.clustering.lowlevel.DensityBasedRegionSegmentationVersion2
import ai.couture.obelisk.commons.utils.ClusterUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.DataFrame

import scala.collection.mutable.ListBuffer

object DetermineBrickWiseOptimalClusterCount extends ArgumentsSetterUtils with BaseBlocks {

  // Runs once when the object is initialised, before execute, so every shuffle uses one partition
  // per available executor core.
  ClusterUtil.setShufflePartitions(ClusterUtil.getMaxNumberOfExecutorCores)

  var timeSeriesMeasures: DataFrame = _
  var brickClusterDF1: DataFrame = _
  var brickClusterDF2: DataFrame = _
  /**
   * This method invokes load(), doTransformations() and save() in that order.
   *
   * @param args : list of arguments; the first one is the output path
   */
  def execute(args: Array[String]): Unit = {

    this.outputPath = args(0)
    load()
    doTransformations()
    save()
  }

  /**
   * This method reads and loads various Dataframes which are used for further processing in doTransformations()
   */
  override def load(): Unit = {
    timeSeriesMeasures = getDF("/data/ecomm/storefront/processed/TimeSeriesMeasures").select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.ITEM_HIERARCHY, "timeSeriesFeatureValues")
  }

  /**
   * This method does transformations on the Dataframes obtained from load and stores the result for using in save()
   */
  override def doTransformations(): Unit = {

    // Collected to the driver: one clustering pass runs per distinct hierarchy value.
    val bricksList = timeSeriesMeasures.select(STANDARD_COL_NAMES.ITEM_HIERARCHY).distinct().collect().map(_.getString(0))
    println("such bricks are: ",bricksList.length)
    println(bricksList.toList)

    timeSeriesMeasures = timeSeriesMeasures.withColumn("timeSeriesFeatureValues", arrayToDense()(col("timeSeriesFeatureValues")))
    // Persisted because the loop below filters this frame once per brick; without it each brick
    // would re-read the parquet and rerun the vector conversion.
    timeSeriesMeasures.persist()

    val x2 = new DensityBasedRegionSegmentationVersion2()
      .setNormalization(true)
      .setInputCol("timeSeriesFeatureValues")

    var clusterCount2List: ListBuffer[(String, Integer)] = ListBuffer[(String, Integer)]()
    bricksList.foreach(brick => {
      val clusterableData = timeSeriesMeasures.filter(col(STANDARD_COL_NAMES.ITEM_HIERARCHY) === brick)
      val clusterCount2DF = x2.subRegionCount(clusterableData)
      // Reads only the first row's count, as a long narrowed to Int.
      val clusterCount2 = clusterCount2DF.select("count").head().getLong(0).toInt
      println(s"brick is : $brick ; clusterCount-2 is : $clusterCount2")
      clusterCount2List ++= List((brick, clusterCount2))

    })
    val spark = SparkConfig.getSparkSession()
    import spark.implicits._
    // toDF on a local collection needs this session's implicits in scope.
    brickClusterDF2 = clusterCount2List.toDF(STANDARD_COL_NAMES.ITEM_HIERARCHY, "numclusters2")

  }

  /**
   * Spark hands an array<double> column to the UDF as a WrappedArray, which is copied into a dense
   * ML vector; a null array in a row fails the job.
   */
  def arrayToDense(): UserDefinedFunction = udf((arr: scala.collection.mutable.WrappedArray[Double]) => Vectors.dense(arr.toArray))

  /**
   * This method persists the Dataframe obtained from doTransformations()
   */
  override def save(): Unit = {
    DFToParquet.putDF(outputPath + "/BrickWiseOptimalClusterCount2", brickClusterDF2)
  }
}
