/*
 * Prepares pairwise product ranking data for a model: reads train and test Parquet, turns the
 * train label "P_rank_i<j" into a numeric index, packs the remaining non-identifier columns into
 * one "features" vector, and writes both sets back as Parquet partitioned by brick id.
 * setArguments, load, doTransformations and save must run in that order, since each fills shared
 * fields that the next one reads.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.ml.feature.{StringIndexer, VectorAssembler}
import org.apache.spark.sql.DataFrame

/**
 * Transform the train and test data to be directly fed into the model.
 */
object TransformForModelInput extends ArgumentsSetterUtils with BaseBlocksRevised {
  var trainData: DataFrame = _
  var valData: DataFrame = _
  var testData: DataFrame = _

  var trainDataPath: String = _
  var valDataPath: String = _
  var testDataPath: String = _

  var transformedTrainPath: String = _
  var transformedValPath: String = _
  var transformedTestPath: String = _

  def load(): Unit = {
    trainData = ParquetToDF.getDF(trainDataPath)
    testData = ParquetToDF.getDF(testDataPath)
  }

  def setArguments(): Unit = {
    trainDataPath = setInputPath("trainPath", taskConfigs)
    testDataPath = setInputPath("testPath", taskConfigs)

    transformedTrainPath = setOutputPath("transformedTrainPath", "transformedTrain", taskConfigs)
    transformedTestPath = setOutputPath("transformedTestPath", "transformedTest", taskConfigs)
  }

  def doTransformations(): Unit = {
    // Feature columns are whatever remains in train after dropping both product ids, brick id, the
    // label and cluster id; test must contain these same columns or the assembler fails on it.
    val XCols: Array[String] = trainData.drop(Constants.STANDARD_COL_NAMES.PRODUCTID+"_i",
      Constants.STANDARD_COL_NAMES.PRODUCTID+"_j",
      Constants.STANDARD_COL_NAMES.BRICKID,
      "P_rank_i<j",
      Constants.STANDARD_COL_NAMES.CLUSTERID).columns

    // The label indexer is fitted on the train data only
    val labelIndexer = new StringIndexer()
      .setInputCol("P_rank_i<j")
      .setOutputCol("indexedP_rank_i<j")
      .fit(trainData)

    val featureAssembler = new VectorAssembler()
      .setInputCols(XCols)
      .setOutputCol("features")

    // Only train gains "indexedP_rank_i<j"; test keeps its raw columns apart from the features.
    trainData = labelIndexer.transform(trainData)
    // Raw feature columns are dropped once packed, leaving ids, brick, cluster, the label and
    // "features".
    trainData = featureAssembler.transform(trainData).drop(XCols:_*)
    testData = featureAssembler.transform(testData).drop(XCols:_*)
  }

  /**
   * Partitioning works because brick id was kept out of the features and survives the drop;
   * "overwrite" replaces any earlier output at these paths.
   */
  def save(): Unit = {
    // Save train
    trainData.write.partitionBy(Constants.STANDARD_COL_NAMES.BRICKID)
      .format("parquet")
      .mode("overwrite")
      .save(transformedTrainPath)

    // Save test
    testData.write.partitionBy(Constants.STANDARD_COL_NAMES.BRICKID)
      .format("parquet")
      .mode("overwrite")
      .save(transformedTestPath)
  }

}
