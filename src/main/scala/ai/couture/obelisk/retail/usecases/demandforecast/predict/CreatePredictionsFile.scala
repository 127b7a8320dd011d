/*
 * Rescales per-bucket neural-network demand predictions for two product groups (men and women)
 * into real quantities and writes them out as one dated Parquet prediction file. Loading reads the
 * model CSVs, the bucketized training data and a month-to-date map into the shared fields. The
 * transformation step derives each bucket's minimum and maximum training quantity, then maps every
 * prediction into that range. The calls must run in order: setArguments, load, doTransformations,
 * save, since each step reads fields set by the one before it.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.predict

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit, max, min}
import org.apache.spark.sql.types.{DoubleType, StringType}

object CreatePredictionsFile extends ArgumentsSetterUtils with BaseBlocks {

  var modelOutputMen: DataFrame = _
  var modelOutputWomen: DataFrame = _
  var bucketizedTrainMen: DataFrame = _
  var bucketizedTrainWomen: DataFrame = _
  var monthToDateMap: DataFrame = _
  var finalPredictions: DataFrame = _

  var predictionsMonth: String = _
  var algorithm: String = _

  override def setArguments(): Unit = {
    // Every model row is tagged with this month label, which must match a "month" value in the
    // month-to-date map or the rows are lost in the later join.
    predictionsMonth = setArgument("prediction_month", default = "m1")
    algorithm = setArgument("algorithm", default = "bucketized_nn")
  }

  def load(): Unit = {
    modelOutputMen = CSVToDF.getDF(setInputPath("model_output_men"))
      .select("productsku", "predictions", "bucket")
      .withColumn("predictions", col("predictions").cast(DoubleType))
      .withColumn("month", lit(predictionsMonth))
    modelOutputWomen = CSVToDF.getDF(setInputPath("model_output_women"))
      .select("productsku", "predictions", "bucket")
      .withColumn("predictions", col("predictions").cast(DoubleType))
      .withColumn("month", lit(predictionsMonth))
    bucketizedTrainMen = ParquetToDF.getDF(setInputPath("bucketized_train_men"))
      .withColumn("productBucket", col("productBucket").cast(StringType))
    bucketizedTrainWomen = ParquetToDF.getDF(setInputPath("bucketized_train_women"))
      .withColumn("productBucket", col("productBucket").cast(StringType))
    monthToDateMap = CSVToDF.getDF(setInputPath("month_date_map"))
  }

  def doTransformations(): Unit = {
    // Bounds come only from training yQuantity, grouped by bucket.
    val bucketWiseMaxValueMen = bucketizedTrainMen.groupBy("productBucket")
      .agg(max("yQuantity").as("max_value")).withColumnRenamed("productBucket", "bucket")

    val bucketWiseMaxValueWomen = bucketizedTrainWomen.groupBy("productBucket")
      .agg(max("yQuantity").as("max_value")).withColumnRenamed("productBucket", "bucket")

    val bucketWiseMinValueMen = bucketizedTrainMen.groupBy("productBucket")
      .agg(min("yQuantity").as("min_value")).withColumnRenamed("productBucket", "bucket")

    val bucketWiseMinValueWomen = bucketizedTrainWomen.groupBy("productBucket")
      .agg(min("yQuantity").as("min_value")).withColumnRenamed("productBucket", "bucket")

    // Scale the model's predictions into each bucket's min..max quantity range
    modelOutputMen = modelOutputMen.join(bucketWiseMaxValueMen, Seq("bucket"))
      .join(bucketWiseMinValueMen, Seq("bucket"))
      .join(monthToDateMap, Seq("month"))
      .withColumn("predicted", col("min_value") + (col("max_value") - col("min_value")) * col("predictions"))
      .withColumn("Algorithm", lit(algorithm))
      .select("date", "Algorithm", "productsku", "predicted")
    modelOutputWomen = modelOutputWomen.join(bucketWiseMaxValueWomen, Seq("bucket"))
      .join(bucketWiseMinValueWomen, Seq("bucket"))
      .join(monthToDateMap, Seq("month"))
      .withColumn("predicted", col("min_value") + (col("max_value") - col("min_value")) * col("predictions"))
      .withColumn("Algorithm", lit(algorithm))
      .select("date", "Algorithm", "productsku", "predicted")

    // The union matches columns by position, which works because both selects list the same four
    // columns in the same order.
    finalPredictions = modelOutputMen.union(modelOutputWomen)
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("predicted_df", "predictionFile"), finalPredictions)
  }

}
