/*
 * Trains a random forest classifier on parquet training rows and scores the parquet test rows with
 * it, writing the scored rows as parquet partitioned by brick id. setArguments fills the paths and
 * limits, load reads the inputs, doTransformations filters, fits and scores, and save writes
 * predictedTest, so they share state through these vars and must run in that order. Training rows
 * are kept only for brick/cluster pairs ranked within nB on the prediction date, and only cluster0
 * rows are fitted.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised

import org.apache.spark.ml.classification.RandomForestClassifier
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col

object RandomForestPredictions extends ArgumentsSetterUtils with BaseBlocksRevised {
  var trainData: DataFrame = _
  var bricksBookedRev: DataFrame = _
  var clusterBookedRev: DataFrame = _
  var testData: DataFrame = _
  var predictedTest: DataFrame = _
  var trainDataPath: String = _
  var bricksBookedRevPath: String = _
  var clusterBookedRevPath: String = _
  var testDataPath: String = _
  var predictedTestPath: String = _
  var testDate: String = _
  var nB: Int = _
  var nC: Int = _

  override def load(): Unit = {
    trainData = ParquetToDF.getDF(trainDataPath)
    bricksBookedRev = ParquetToDF.getDF(bricksBookedRevPath)
    testData = ParquetToDF.getDF(testDataPath)
  }

  override def setArguments(): Unit = {
    trainDataPath = setInputPath("trainPath", taskConfigs)
    bricksBookedRevPath = setInputPath("bricksBookedRev", taskConfigs)
    testDataPath = setInputPath("testPath", taskConfigs)
    predictedTestPath = setOutputPath("predictedTest", "predictedTest", taskConfigs)
    // nB defaults to 1, so by default only rank-1 bricks stay in training.
    nB = setArgument("topNbricks", 1)
    nC = setArgument("topNclusters", 1)
    testDate = setArgument("testDate", currDate)
  }

  override def doTransformations(): Unit = {
    // Derives the prediction date from testDate with an offset of 1, reading and writing
    // yyyy-MM-dd.
    val predictionDate = DateTimeUtil
      .getOldDateFromHere(1, testDate, "yyyy-MM-dd", "yyyy-MM-dd")
    // The class probability vector lands in the column named prediction and the chosen class in
    // predClass; seed 42 makes fits repeatable on the same data.
    val rf = new RandomForestClassifier()
      .setLabelCol("indexedP_rank_i<j")
      .setFeaturesCol("features")
      .setImpurity("entropy")
      .setPredictionCol("predClass")
      .setProbabilityCol("prediction")
      .setMaxDepth(10)
      .setNumTrees(100)
      .setSeed(42)
      .setSubsamplingRate(0.5)
    // Dropping the date leaves the join below adding only brickrank.
    bricksBookedRev = bricksBookedRev.filter(col(STANDARD_COL_NAMES.DATE) === predictionDate)
        .drop(STANDARD_COL_NAMES.DATE)
    // The inner join drops training rows whose brick/cluster pair has no ranking that day; with nB
    // = 1, rank 2 rows are then removed.
    trainData = trainData
      .join(bricksBookedRev.select(STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.CLUSTERID, "brickrank"),
        Seq(STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.CLUSTERID))
      .filter(col("brickrank") <= nB)
      .drop("brickrank")
    val train = trainData
      .filter(col(STANDARD_COL_NAMES.CLUSTERID) === "cluster0")
    val rfModel = rf.fit(train)
    predictedTest = rfModel.transform(testData)
  }

  override def save(): Unit = {
    // Overwrite mode replaces any earlier output at predictedTestPath.
    predictedTest.write
      .partitionBy(STANDARD_COL_NAMES.BRICKID)
      .format("parquet")
      .mode("overwrite")
      .save(predictedTestPath)
  }
}
