/*
 * Builds churn-classification inputs by reading training, test and validation tables plus per-user
 * embeddings, and writing each split as a feature vector with an indexed label. Call load, then
 * doTransformations, then save; they pass data only through the shared vars below. Every indexer
 * and assembler is fitted on the training split alone and then applied unchanged to the test and
 * validation splits, so all three use the same encodings.
 */
package ai.couture.obelisk.retail.legos.churnprediction

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.archive.churnandclvpreprocessing.HyperParams._
import org.apache.spark.ml.Pipeline
import org.apache.spark.ml.feature.{StringIndexer, VectorAssembler}
import org.apache.spark.ml.linalg.DenseVector
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType

object PreProcessClassificationData extends ArgumentsSetterUtils with BaseBlocks {

  var data: DataFrame = _
  var dataTransformed: DataFrame = _

  var testData: DataFrame = _
  var testDataTransformed: DataFrame = _

  var userEmbeddings: DataFrame = _

  var validationData: DataFrame = _
  var validationDataTransformed: DataFrame = _

  def load(): Unit = {
    // userid is cast to Double to match the type of the embeddings' join key.
    data = ParquetToDF.getDF("/Archive/analyst/smoteTest").drop("row_number")
      .withColumn("userid", col("userid").cast(DoubleType))
    testData = ParquetToDF.getDF("/Archive/analyst/RetailPL2017-06-15_2018-02-15_2018-10-15_Test").drop("row_number")
    validationData = ParquetToDF.getDF("/Archive/analyst/RetailPL2018-02-15_2018-10-15_2019-06-15_Validation").drop("row_number")
      .withColumn("userid", col("userid").cast(DoubleType))
    userEmbeddings = ParquetToDF.getDF("/Archive/analyst/modelVectors")
      .withColumn("userid", col("userid").cast(DoubleType))

  }

  def doTransformations(): Unit = {

    //Preprocess userEmbeddings

    val toArr: Any => Double = _.asInstanceOf[DenseVector].toArray.head
    val toArrUdf = udf(toArr)
    userEmbeddings = userEmbeddings.withColumn("vector", toArrUdf(col("vector"))).withColumn("userid", col("userid").cast(DoubleType))
    val userEmbCount = userEmbeddings.count()
    // Mean of those first components across all embedding rows; for 1.0, 2.0 and 3.0 it is 6.0 / 3
    // = 2.0.
    val getAverage = userEmbeddings.agg(sum("vector")).head.getDouble(0) / userEmbCount

    //merge
    dataTransformed = data.join(userEmbeddings, Seq("userid"), "left").na.fill(getAverage, Seq("vector"))
    testDataTransformed = testData.join(userEmbeddings, Seq("userid"), "left").na.fill(getAverage, Seq("vector"))
    validationDataTransformed = validationData.join(userEmbeddings, Seq("userid"), "left").na.fill(getAverage, Seq("vector"))

    //Categorical to numerical
    var categoricalColumns = CATEGORICAL_COlUMNS

    val oldColumns = data.columns

    var avoidCols = PRIMARY_COLUMNS ++ LABEL_COLUMN

    // With no categorical columns configured, no _Index columns are made and only the numeric
    // columns become features.
    if (categoricalColumns != null) {
      avoidCols = avoidCols ++ categoricalColumns

      // One StringIndexer per column writes column_Index; "keep" puts labels unseen at fit time
      // into one extra index rather than failing.
      val encodedFeatures = categoricalColumns.flatMap {
        column =>
          val indexer = new StringIndexer()
            .setInputCol(column)
            .setOutputCol(column + "_Index")
            .setHandleInvalid("keep")
          Array(indexer)
      }

      val catePipeline = new Pipeline().setStages(encodedFeatures)
      // Fitted on the raw training data, whose categorical columns are unchanged by the join.
      val indexerModel = catePipeline.fit(data)
      indexerModel.write.overwrite.save(outputPath + "/CategoricalIndexerModel")
      dataTransformed = indexerModel.transform(dataTransformed)
      testDataTransformed = indexerModel.transform(testDataTransformed)
      validationDataTransformed = indexerModel.transform(validationDataTransformed)
    }

    // Taken from the columns before the join, so vector and the _Index columns are not re-cast
    // here.
    val NUMERIC_COLUMNS = oldColumns.filterNot(c => avoidCols.contains(c))

    // Values that cannot be cast become null, and na.fill then sets them, like any existing nulls,
    // to 0.0.
    dataTransformed = NUMERIC_COLUMNS.foldLeft(dataTransformed) { (memoDF, colName) =>
      memoDF.withColumn(colName, col(colName).cast(DoubleType))
    }.na.fill(0.0)

    testDataTransformed = NUMERIC_COLUMNS.foldLeft(testDataTransformed) { (memoDF, colName) =>
      memoDF.withColumn(colName, col(colName).cast(DoubleType))
    }.na.fill(0.0)

    validationDataTransformed = NUMERIC_COLUMNS.foldLeft(validationDataTransformed) { (memoDF, colName) =>
      memoDF.withColumn(colName, col(colName).cast(DoubleType))
    }.na.fill(0.0)

    // Features include vector and the _Index columns but leave out the key, label and raw
    // categorical columns.
    val cols = dataTransformed.columns.filterNot(c => avoidCols.contains(c))

    val assembler = new VectorAssembler().setInputCols(cols).setOutputCol("features")

    // By default StringIndexer gives the most frequent label index 0.0.
    val indexer = new StringIndexer()
      .setHandleInvalid("keep")
      .setInputCol(LABEL_COLUMN.head)
      .setOutputCol("label")

    // Chain the feature assembler and the label indexer in a Pipeline.
    val stages = Array(
      assembler, indexer
    )

    val pipeline = new Pipeline()
      .setStages(stages)

    val pipelineModel = pipeline.fit(dataTransformed)
    pipelineModel.write.overwrite.save(outputPath + "/NumericalIndexerFeatureModel")
    dataTransformed = pipelineModel.transform(dataTransformed)

    testDataTransformed = pipelineModel.transform(testDataTransformed)
    validationDataTransformed = pipelineModel.transform(validationDataTransformed)
  }

  def save(): Unit = {
    // repartition(1) makes each output a single partition.
    DFToParquet.putDF(outputPath + "/DataTransformed", dataTransformed.repartition(1))
    DFToParquet.putDF(outputPath + "/TestDataTransformed", testDataTransformed.repartition(1))
    DFToParquet.putDF(outputPath + "/ValidationDataTransformed", validationDataTransformed.repartition(1))
  }

}
