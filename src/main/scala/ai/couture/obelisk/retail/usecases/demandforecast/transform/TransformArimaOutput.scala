/*
 * Turns wide per-algorithm forecasts into long rows with an ensemble average and error bands,
 * written partitioned by month. setArguments must run before load, because load selects the
 * prediction-level column. Forecast interval columns are dropped first. Forecast months are then
 * relabelled m1, m2 and so on in date order. Each algorithm column is unpivoted into its own row,
 * and negative forecasts are set to 0. An averaged ensemble row is added per key and date, and
 * standard deviation and attributes are joined on. Intermediate frames are persisted under a temp
 * directory that save deletes.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.transform

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.DataFrameUtil.persistToHDFS
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.DataFrame

object TransformArimaOutput extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * A random 20-character suffix gives each initialisation of this object its own scratch
   * directory.
   */
  private val tempDir = s"/data/ecomm/shopco/processed/temp/${this.getClass.getSimpleName.replaceAllLiterally("$", "")}/" +
    s"${scala.util.Random.alphanumeric.take(20).mkString}"

  var predictionLevel: String = _

  var predictions, productAttributes, avgStdDF: DataFrame = _

  override def setArguments(): Unit = {
    // Defaults to "productid". The value names both the join key and the column kept from the
    // attributes.
    predictionLevel = setArgument("level", "productid", args = taskConfigs)
  }

  override def load(): Unit = {

    predictions = ParquetToDF.getDF(setInputPath("predictions", taskConfigs))
    productAttributes =
      ParquetToDF.getDF(setInputPath("product_attributes", taskConfigs))
        .select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, predictionLevel).distinct()

    avgStdDF = ParquetToDF.getDF(setInputPath("avg_std_df", taskConfigs))

  }

  override def doTransformations(): Unit = {

    //dropping cols with -lo- and -hi-
    predictions = predictions
      .select(predictions.columns
        .filter(!_.contains("-lo-"))
        .filter(!_.contains("-hi-"))
        .map(col): _*)
      .withColumn(STANDARD_COL_NAMES.DATE, date_format(col("ds"), "yyyy-MM-dd"))
      .drop("ds")
      .withColumn("month", substring(col(STANDARD_COL_NAMES.DATE), 1, 7))

    // yyyy-MM strings sort in calendar order, so the earliest month ranks 1 and becomes "m1", the
    // next "m2".
    val predictionMonths = predictions.select("month").distinct()
      .withColumn("rank", row_number().over(Window.orderBy("month")))
      .transform(persistToHDFS(s"$tempDir/predictionMonths"))

    predictions = predictions.join(predictionMonths, Seq("month"))
      .withColumn("month", concat(lit("m"), col("rank"))).drop("rank")

    // Every remaining column counts as an algorithm. For columns a and b, stack turns each input
    // row into two rows, ('a', a) and ('b', b).
    val algorithms = predictions.columns.filterNot(Set(predictionLevel, STANDARD_COL_NAMES.DATE, "month"))
    val unpivotExpression = s"stack(${algorithms.length}, ${algorithms.map(x => s"'$x', $x").mkString(", ")}) as (${STANDARD_COL_NAMES.ALGORITHM}, ${STANDARD_COL_NAMES.PREDICTED})"

    //unpivoting algorithm columns into rows
    predictions = predictions
      .select(
        col(predictionLevel),
        col(STANDARD_COL_NAMES.DATE),
        col("month"),
        expr(unpivotExpression))
      //replacing negative forecasts to 0s.
      .withColumn(STANDARD_COL_NAMES.PREDICTED, when(col(STANDARD_COL_NAMES.PREDICTED) < 0, lit(0)).otherwise(col(STANDARD_COL_NAMES.PREDICTED)))
      .transform(persistToHDFS(s"$tempDir/pivotedPredictions"))

    // The ensemble averages the already clamped forecasts. The bounds are forecast ±
    // 2×stdDevSales, with the lower bound floored at 0: for example, 5 with deviation 3 gives 0
    // and 11. A key with no match in the left join gets null bounds.
    predictions = UnionFunctions
      .union(
        predictions,
        predictions.groupBy(predictionLevel, STANDARD_COL_NAMES.DATE, "month").agg(avg(STANDARD_COL_NAMES.PREDICTED).as(STANDARD_COL_NAMES.PREDICTED))
          .withColumn(STANDARD_COL_NAMES.ALGORITHM, lit("Arima Ensemble [Avg]")))
      .join(avgStdDF, Seq(predictionLevel), "left")
      .join(productAttributes, Seq(predictionLevel), "left")
      .withColumn("lowerBound", col(STANDARD_COL_NAMES.PREDICTED) - (lit(2.0) * col("stdDevSales")))
      .withColumn("upperBound", col(STANDARD_COL_NAMES.PREDICTED) + (lit(2.0) * col("stdDevSales")))
      .withColumn("lowerBound", when(col("lowerBound") < 0, lit(0)).otherwise(col("lowerBound")))
      .withColumn(predictionLevel, col(predictionLevel).cast(StringType))
  }

  override def save(): Unit = {

    DFToParquet.putDF(
      setOutputPath("transformed_predictions_path", "predictions", taskConfigs),
      predictions,
      partitionColumn = "month")

    // Deletion follows the write because persisted intermediates under tempDir may still be read
    // while writing.
    HdfsUtils.delete(tempDir)
  }
}
