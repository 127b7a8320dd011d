/*
 * Scales the "features" vector of each distinct brick and cluster pair to zero mean and unit
 * standard deviation, fitting one StandardScaler per pair and writing each scaled slice to its own
 * Parquet directory. setArguments fills the paths, load reads the train and test sets, and
 * doTransformations runs normalizeData on each. The scaler for a slice is fit on that same set's
 * rows, so test data is scaled with its own statistics.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import org.apache.spark.ml.feature.StandardScaler
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.StringType

/**
 * Standardizes the features of each brick and cluster to zero mean and unit standard deviation.
 * Required Input - Data which has BrickId, ClusterId and a "features" vector column
 * Output - Standardized data points, written per cluster and brick
 */
object StandardizeData extends ArgumentsSetterUtils with BaseBlocksRevised {

  var trainData: DataFrame = _
  var valData: DataFrame = _
  var testData: DataFrame = _
  var standardizedTrain: DataFrame = _
  var standardizedVal: DataFrame = _
  var standardizedTest: DataFrame = _
  var trainPath: String = _
  var valPath: String = _
  var testPath: String = _
  var standardizedTrainPath: String = _
  var standardizedValPath: String = _
  var standardizedTestPath: String = _

  override def load(): Unit = {
    // Brick ids are cast to string so the filters in normalizeData, which compare against
    // part(0).toString, match whatever type was stored.
    trainData = ParquetToDF.getDF(trainPath)
      .withColumn(BRICKID, col(BRICKID).cast(StringType))
    testData = ParquetToDF.getDF(testPath)
      .withColumn(BRICKID, col(BRICKID).cast(StringType))
  }

  override def setArguments(): Unit = {
    trainPath = setInputPath("trainPath")
    testPath = setInputPath("testPath")

    standardizedTrainPath = setOutputPath("standardizedTrainPath", "standardizedTrain")
    standardizedTestPath = setOutputPath("standardizedTestPath", "standardizedTest")
  }

  override def doTransformations(): Unit = {

    normalizeData(trainData, "train")
    normalizeData(testData, "test")
  }

  // Output is written inside normalizeData
  override def save(): Unit = {
  }

  /**
   * The label in on picks the output root: "train" and "test" use their configured paths, and any
   * other label goes under a temp folder.
   */
  def normalizeData(data : DataFrame, on: String): Unit = {

    // The distinct pairs are collected to the driver; part(0) is the brick and part(1) the
    // cluster, and each pair triggers its own fit and write.
    val parts = data.select(BRICKID, Constants.STANDARD_COL_NAMES.CLUSTERID).distinct().collect().toSeq.map(r => r.toSeq)

    parts.foreach(part => {
      // With mean and std both on, feature values 2, 4 and 6 have mean 4 and sample std 2, so they
      // become -1, 0 and 1.
      val scaler = new StandardScaler()
        .setInputCol("features")
        .setOutputCol("scaledFeatures")
        .setWithStd(true)
        .setWithMean(true)

      // Compute summary statistics by fitting the StandardScaler
      val normalizer = scaler.fit(data.filter(col((BRICKID)) === part(0).toString && col((Constants.STANDARD_COL_NAMES.CLUSTERID)) === part(1).toString))

      if(on == "train") {
        // Cluster is the outer folder and brick the inner one, in key=value form, and each output
        // keeps the input columns plus scaledFeatures.
        DFToParquet.putDF(standardizedTrainPath.stripSuffix("/") +s"/${Constants.STANDARD_COL_NAMES.CLUSTERID}=${part(1).toString}/${BRICKID}=${part(0).toString}",
          normalizer.transform(data.filter(col((BRICKID)) === part(0).toString && col((Constants.STANDARD_COL_NAMES.CLUSTERID)) === part(1).toString)))
      }

      else if(on == "test"){
        DFToParquet.putDF(standardizedTestPath.stripSuffix("/") +s"/${Constants.STANDARD_COL_NAMES.CLUSTERID}=${part(1).toString}/${BRICKID}=${part(0).toString}",
          normalizer.transform(data.filter(col((BRICKID)) === part(0).toString && col((Constants.STANDARD_COL_NAMES.CLUSTERID)) === part(1).toString)))
      }

      else {
        DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") +s"/temp/standardizedData/${Constants.STANDARD_COL_NAMES.CLUSTERID}=${part(1).toString}/${BRICKID}=${part(0).toString}",
          normalizer.transform(data.filter(col((BRICKID)) === part(0).toString && col((Constants.STANDARD_COL_NAMES.CLUSTERID)) === part(1).toString)))
      }
    })
  }
}
