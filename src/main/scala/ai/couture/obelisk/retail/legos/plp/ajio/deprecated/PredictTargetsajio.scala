/*
 * Trains one linear regression per cluster and writes each cluster's fitted model and test-set
 * predictions under the output base directory. load only builds the standardized train and test
 * input paths. doTransformations lists the cluster partitions under the train path, reads the
 * matching train and test partitions, assembles every non-id, non-target column into a feature
 * vector, then fits and writes.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.deprecated

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.ml.feature.VectorAssembler
import org.apache.spark.ml.regression.LinearRegression
import org.apache.spark.sql.{DataFrame, functions}

object PredictTargetsajio extends ArgumentsSetterUtils with BaseBlocksRevised {
  var trainData: DataFrame = _
  var testData: DataFrame = _
  var target: String = _
  var trainPath: String = _
  var testPath: String = _
  var mlmodel: String = _

  override def setArguments() = {
    // The target is the label column and is also appended to the prediction column's name.
    target = setArgument("target", "yDataSalesPerView")
    mlmodel = setArgument("mlmodel", "lr")
  }

  override def load() = {
    trainPath = s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/standardizedTrain"
    testPath = s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/standardizedTest"

  }

  override def doTransformations() = {

    val notrequiredtargets = scala.collection.mutable.ArrayBuffer("yDataSalesPerView", "yDataRevenuePerView")
    // Both targets are kept out of the features whichever one is chosen, so the other target never
    // becomes an input.
    var notrequiredcolumnsforfeatures = Array(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID) ++ notrequiredtargets

    // cluster ids taken from the partition directory names of the training data
    val clusters = HdfsUtils.getListOfFiles(trainPath).map(_.getName).map(_.split("[/=]").reverse.head).filter(_ != "_SUCCESS")
    // A cluster id such as 7, taken from a directory name ending in "=7", selects the partition of
    // the same name in both train and test.
    for (i <- clusters.indices) {
      val train = ParquetToDF.getDF(s"${trainPath}/${Constants.STANDARD_COL_NAMES.CLUSTERID}=${clusters(i)}")
      val test = ParquetToDF.getDF(s"${testPath}/${Constants.STANDARD_COL_NAMES.CLUSTERID}=${clusters(i)}")
      //VECTORASSEMBLER
      val assembler = new VectorAssembler().
        setInputCols(train.drop(notrequiredcolumnsforfeatures: _*).columns).
        setOutputCol("features")

      val traindata = assembler.transform(train).select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.FEATURES, target)
      // Test rows carry no target, since only predictions are wanted from them.
      val testdata = assembler.transform(test).select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.FEATURES)

      // Only "lr" has a case here.
      mlmodel match {
        case "lr" => {

          val lr = new LinearRegression()
            .setFeaturesCol(Constants.STANDARD_COL_NAMES.FEATURES)
            .setPredictionCol(s"${Constants.STANDARD_COL_NAMES.PREDICTION}${target}")
            .setLabelCol(target)

          val model = lr.fit(traindata)
          // overwrite lets a rerun replace the saved model for the same model, target and cluster.
          model.write.overwrite.save(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}" +
            s"/model/${mlmodel}/${target}/${Constants.STANDARD_COL_NAMES.CLUSTERID}=${clusters(i)}")

          val prediction = model.transform(testdata)
            .withColumn("mlmodel", functions.lit(mlmodel))

          DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}" +
            s"/predictions/${mlmodel}/${target}/${Constants.STANDARD_COL_NAMES.CLUSTERID}=${clusters(i)}", prediction)

        }

      }

    }

  }

  /**
   * All output is already written during doTransformations.
   */
  override def save() = {}
}
