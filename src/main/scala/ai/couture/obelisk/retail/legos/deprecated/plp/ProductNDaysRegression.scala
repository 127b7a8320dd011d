package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants._
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ml.dmlc.xgboost4j.scala.spark.XGBoostRegressor

/**
  * Given the data, We are running XgboostRegressor in this code. You can fine tune the regressor by modifying hyperparams.
  */
object ProductNDaysRegression extends ArgumentsSetterUtils with BaseBlocksRevised {

  var trainPath: String = _
  var testPath: String = _
  var predictionPath: String = _

  override def load(): Unit = {

  }

  /**
    * Sets the object's variables using arguments that were passed to the task.
    */
  override def setArguments(): Unit = {
    // Path of the location of the train df
    trainPath = s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/standardizedTrain"
    // Path of the location of the test df
    testPath = s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/standardizedTest"
  }

  /**
    * Trains a model per cluster partition, computes predictions on the matching test partition and writes them out.
    */
  override def doTransformations(): Unit = {
    // The same estimator settings are reused for every cluster, and each fit produces a separate
    // model.
    val xgbClass = new XGBoostRegressor()
      .setFeaturesCol(STANDARD_COL_NAMES.FEATURES)
      .setPredictionCol(STANDARD_COL_NAMES.PREDICTION)
      .setLabelCol(TARGET)
      .setMaxDepth(5)
      .setEta(0.1)
      .setWeightCol(WEIGHTCOL)

    // Cluster ids taken from the partition directory names, skipping the success marker
    val clusters = HdfsUtils.getListOfFiles(trainPath).map(_.getName)
      .map(x => x.split("[/=]").reverse(0))
      .filter(_ != "_SUCCESS")

    // Clusters are listed from the train directory only, so each needs a matching partition under
    // the test path. A directory named "x=7" gives id "7" by taking the text after the last "=".
    for (i <- clusters.indices) {
      val train = ParquetToDF.getDF(s"$trainPath/${STANDARD_COL_NAMES.CLUSTERID}=${clusters(i)}")
      val test = ParquetToDF.getDF(s"$testPath/${STANDARD_COL_NAMES.CLUSTERID}=${clusters(i)}")
      val model = xgbClass.fit(train)
      val prediction = model.transform(test)
      // Predictions keep the cluster partition layout, so each cluster's output lands in its own
      // directory.
      DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/predictions/${STANDARD_COL_NAMES.CLUSTERID}=${clusters(i)}", prediction)
    }
  }

  /**
   * Nothing is written here because predictions are written per cluster inside the loop.
   */
  override def save(): Unit = {

  }
}
