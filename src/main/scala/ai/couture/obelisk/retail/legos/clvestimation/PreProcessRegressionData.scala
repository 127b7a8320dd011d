/*
 * Builds regression-ready training and validation sets from parquet tables. load reads the
 * training rows, validation rows and per-user vectors, casting userid to double so the joins
 * match. doTransformations adds one embedding value per user, index-encodes the categorical
 * columns, casts the remaining columns to double and packs them into a "features" vector. save
 * then writes both sets. The methods share the mutable DataFrame fields, so they must run in the
 * order load, doTransformations, save; the fitted pipelines are also saved under outputPath.
 */
package ai.couture.obelisk.retail.legos.clvestimation

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.archive.churnandclvpreprocessing.HyperParams
import org.apache.spark.ml.{Pipeline, PipelineStage}
import org.apache.spark.ml.feature.{StringIndexer, VectorAssembler}
import org.apache.spark.ml.linalg.DenseVector
import org.apache.spark.sql
import org.apache.spark.sql.functions.{col, udf, sum}
import org.apache.spark.sql.types.DoubleType

object PreProcessRegressionData extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Training rows with userid cast to double; the categorical indexer is fitted on this frame
   * only.
   */
  var data: sql.DataFrame = _
  var dataTransformed: sql.DataFrame = _
  var userEmbeddings: sql.DataFrame = _
  var validationData: sql.DataFrame = _
  var validationDataTransformed: sql.DataFrame = _

  override def load(): Unit = {
    data = ParquetToDF.getDF(s"/Archive/analyst/StorePL2017-06-15_2018-02-15_2018-10-15_CompleteData")
      .drop("isTrainSet", "row_number")
      .withColumn("userid", col("userid").cast(DoubleType))

    userEmbeddings = ParquetToDF.getDF(s"/Archive/analyst/modelVectors").withColumn("userid", col("userid").cast(DoubleType))

    validationData = ParquetToDF.getDF("/Archive/analyst/StorePL2018-02-15_2018-10-15_2019-06-15_Validation").drop("row_number")
      .withColumn("userid", col("userid").cast(DoubleType))
  }

  override def doTransformations(): Unit = {

    // Keeps only the first element of each DenseVector, so each user's embedding becomes a single
    // double.
    val toArr: Any => Double = a => a.asInstanceOf[DenseVector].toArray.head
    val toArrUdf = udf(toArr)
    userEmbeddings = userEmbeddings.withColumn("vector", toArrUdf(col("vector"))).withColumn("userid", col("userid").cast(DoubleType))

    val userEmbCount = userEmbeddings.count()
    // Mean of that scalar across all embedding rows, used to fill users that have no embedding.
    // For example, values 1.0 and 3.0 give (1.0+3.0)/2 = 2.0.
    val getAverage = userEmbeddings.agg(sum("vector")).head.getDouble(0)/userEmbCount

    // Joining train data with userEmbeddings
    dataTransformed = data.join(userEmbeddings, Seq("userid"), "left").na.fill(getAverage, Seq("vector"))

    // Joining validation data with userEmbeddings
    validationDataTransformed = validationData.join(userEmbeddings, Seq("userid"), "left").na.fill(getAverage, Seq("vector"))

    val categoricalColumns = HyperParams.CATEGORICAL_COlUMNS
    val oldColumns = data.columns
    // Holds the columns that are neither cast to numeric nor assembled into features.
    var avoidCols = HyperParams.PRIMARY_COLUMNS ++ HyperParams.TARGET_COLUMN
    var missingColumns = oldColumns



    if (categoricalColumns != null) {
      avoidCols ++= categoricalColumns
      val encodedFeatures = categoricalColumns.flatMap { column =>
        val indexer = new StringIndexer()
          .setInputCol(column)
          .setOutputCol(s"${column}_Index")
          .setHandleInvalid("keep")
        Array(indexer)
      }

      val catePipeline = new Pipeline().setStages(encodedFeatures)

      // With handleInvalid "keep", validation labels unseen during fitting get an extra index
      // instead of failing the transform.
      val indexerModel = catePipeline.fit(data)

      indexerModel.write
        .overwrite()
        .save(s"$outputPath/RCategoricalIndexerModel")

      dataTransformed = indexerModel.transform(dataTransformed)

      validationDataTransformed = indexerModel.transform(validationDataTransformed)

    }

    // Built from data's original columns, so the joined vector and the _Index columns are not
    // cast. The target is appended so it is cast to double as well.
    val NUMERIC_COLUMNS = oldColumns.filterNot(avoidCols.contains) ++ HyperParams.TARGET_COLUMN

    dataTransformed = NUMERIC_COLUMNS.foldLeft(dataTransformed) { (memoDF, colName) =>
      memoDF.withColumn(
        colName,
        col(colName).cast(DoubleType)
      )
    }.na.fill(0.0)

    validationDataTransformed = NUMERIC_COLUMNS.foldLeft(validationDataTransformed) { (memoDF, colName) =>
      memoDF.withColumn(
        colName,
        col(colName).cast(DoubleType)
      )
    }.na.fill(0.0)

    // Convert the data to dense vector

    val cols = validationDataTransformed.columns.filterNot(avoidCols.contains)

    // Input columns follow the validation frame's column order. They include the vector and _Index
    // columns, because those are not in avoidCols.
    val assembler = new VectorAssembler()
      .setInputCols(cols)
      .setOutputCol("features")

    val stages = Array[PipelineStage](assembler)
    val pipeline = new Pipeline().setStages(stages)
    val pipelineModel = pipeline.fit(dataTransformed)

    pipelineModel.write
      .overwrite()
      .save(s"$outputPath/RNumericalIndexerFeatureModel")

    // Renames the first target column to "label", the default label column for Spark ML
    // regressors.
    dataTransformed = pipelineModel.transform(dataTransformed).withColumnRenamed(HyperParams.TARGET_COLUMN.head, "label")

    validationDataTransformed = pipelineModel.transform(validationDataTransformed).withColumnRenamed(HyperParams.TARGET_COLUMN.head, "label")

  }

  override def save(): Unit = {
    // repartition(1) writes each set as a single parquet part file.
    DFToParquet
      .putDF(s"$outputPath/RDataTransformed")(dataTransformed.repartition(1))

    DFToParquet
      .putDF(s"$outputPath/RValidationDataTransformed")(validationDataTransformed.repartition(1))
  }

}
