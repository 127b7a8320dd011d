/*
 * Computes forecast-accuracy metrics for product predictions. It joins dated predictions with
 * actuals, the brick hierarchy and one product attribute, copies each row at five grouping levels
 * and hands the union to Metrics. The methods share mutable object fields, so setArguments must
 * run before load, load before doTransformations, and doTransformations before save. Columns
 * filled with "_" collapse each copy to a coarser group while keeping one schema for the union.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.metrics

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.retail.usecases.demandforecast.Constants.metricsLevel
import ai.couture.obelisk.retail.usecases.demandforecast.Metrics
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

// Computes forecast metrics for products at global, L1, L2, brick and attribute levels
object ComputeMetricsProduct extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Shared state between the lifecycle methods; every field is null until the method that fills it
   * has run.
   */
  var predictionsStartDate: String = _
  var predictionsEndDate: String = _
  var predictionsLevel: String = _
  var attributeLevelMetrics: String = _
  var predictionsProductDf: DataFrame = _
  var productMetricsDf: DataFrame = _
  var interactionsDB: DataFrame = _
  var productAttr: DataFrame = _
  var actualTargetDf: DataFrame = _
  var predictionsGlobal: DataFrame = _
  var predictionsL1: DataFrame = _
  var predictionsL2: DataFrame = _
  var predictionsBrick: DataFrame = _
  var brickDetails: DataFrame = _
  var predictionsAllLevels: DataFrame = _
  var distributionMetrics: DataFrame = _
  var prouctOptionMapper: DataFrame = _
  var predictionsAttribute: DataFrame = _
  var apeBucketedCounts: DataFrame = _
  /**
   * Ascending bounds passed to Metrics.computeAllMetrics for the bucketed counts; the default is
   * ten values, 100 to 1000 in steps of 100.
   */
  var apeBucketsUpperBounds: Array[Double]  =_
  /**
    * Set all the arguments required for the current Block
    */
  override def setArguments(): Unit = {
    predictionsStartDate = setArgument("predictions_start_date", "", args = taskConfigs)
    predictionsEndDate = setArgument("predictions_end_date", "", args = taskConfigs)
    predictionsLevel = setArgument("predictions_level", "productid", args = taskConfigs)
    attributeLevelMetrics = setArgument("attributeLevelMetrics", STANDARD_COL_NAMES.BRANDNAME, args = taskConfigs)
    apeBucketsUpperBounds = setArgument("ape_buckets_upper_bounds", Array(100.0, 200.0, 300.0, 400.0, 500.0, 600.0, 700.0, 800.0, 900.0, 1000.0), args = taskConfigs)
  }

  /**
    * Loads the input datasets from input path into objects
    */
  def load(): Unit = {
    // between is inclusive at both ends. predictionsLevel is kept because it is the join key with
    // the actuals.
    predictionsProductDf = ParquetToDF.getDF(setInputPath("product_predictions_path", taskConfigs))
      .filter(col(STANDARD_COL_NAMES.DATE).between(predictionsStartDate, predictionsEndDate))
      .select(predictionsLevel, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        STANDARD_COL_NAMES.PREDICTED, "lowerBound", "upperBound", STANDARD_COL_NAMES.ALGORITHM)

    actualTargetDf = ParquetToDF.getDF(setInputPath("actual_target_path", taskConfigs))

    brickDetails = ParquetToDF.getDF(setInputPath("brick_details", taskConfigs))
      .select(STANDARD_COL_NAMES.L1CODE, STANDARD_COL_NAMES.L2CODE, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .distinct()
    // Renames the item columns to productid and productsku. This is used only when predictions are
    // keyed by SKU.
    prouctOptionMapper = ParquetToDF.getDF(setInputPath("product_option_mapper", taskConfigs))
      .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.ITEM_SKU_ID)
      .toDF(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.PRODUCTSKU)
      .distinct()
    productAttr = ParquetToDF.getDF(setInputPath("product_attributes_path", taskConfigs))
      .select(col(STANDARD_COL_NAMES.ITEM_ID).as(STANDARD_COL_NAMES.PRODUCTID), col(attributeLevelMetrics))
      .groupBy(STANDARD_COL_NAMES.PRODUCTID)
      .agg(first(attributeLevelMetrics).as(attributeLevelMetrics))
  }
  /**
    * Performs required transformation on the input datasets
    */
  def doTransformations(): Unit = {
    // Inner joins drop predictions that have no actual or no brick details.
    predictionsProductDf = predictionsProductDf.join(actualTargetDf, Seq(predictionsLevel), "inner")
      .join(brickDetails, Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))
    // At SKU level, this join supplies productid, the key that the attribute join needs.
    if (predictionsLevel == STANDARD_COL_NAMES.PRODUCTSKU )
      predictionsProductDf = predictionsProductDf.join(prouctOptionMapper,Seq(predictionsLevel))

    // Default inner join: products without attributes are left out of every level.
    predictionsProductDf = predictionsProductDf.join(productAttr, Seq(STANDARD_COL_NAMES.PRODUCTID))

    // Each prediction row appears five times in the union. In the Global copy every grouping
    // column is "_", so all products of an algorithm form one group.
    predictionsGlobal = predictionsProductDf.withColumn(metricsLevel, lit("Global"))
      .withColumn(STANDARD_COL_NAMES.L1CODE, lit("_"))
      .withColumn(STANDARD_COL_NAMES.L2CODE, lit("_"))
      .withColumn(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, lit("_"))
      .withColumn(attributeLevelMetrics, lit("_"))

    predictionsL1 = predictionsProductDf.withColumn(metricsLevel, lit("L1"))
      .withColumn(STANDARD_COL_NAMES.L2CODE, lit("_"))
      .withColumn(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, lit("_"))
      .withColumn(attributeLevelMetrics, lit("_"))

    predictionsL2 = predictionsProductDf.withColumn(metricsLevel, lit("L2"))
      .withColumn(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, lit("_"))
      .withColumn(attributeLevelMetrics, lit("_"))

    predictionsBrick = predictionsProductDf.withColumn(metricsLevel, lit("Brick"))
      .withColumn(attributeLevelMetrics, lit("_"))

    // No column is blanked here, so groups split by L1, L2, brick and attribute value. By default
    // the label is the brand column name.
    predictionsAttribute = predictionsProductDf.withColumn(metricsLevel, lit(attributeLevelMetrics))

    // Persisting writes the union to disk once, so Metrics reads the saved result instead of
    // recomputing the joins.
    predictionsAllLevels = UnionFunctions.union(predictionsGlobal, predictionsL1, predictionsL2, predictionsBrick, predictionsAttribute)
      .transform(DataFrameUtil.persistToHDFS(s"${setOutputPath("product_actual_path", "actual/product", taskConfigs)}"))

    // This is the grouping key for the metrics. It must list every column blanked above, or the
    // levels would mix.
    Metrics.setPrimaryColumns(Seq(STANDARD_COL_NAMES.ALGORITHM, metricsLevel,
      STANDARD_COL_NAMES.L1CODE, STANDARD_COL_NAMES.L2CODE, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, attributeLevelMetrics))
    Metrics.setPredictionLevel(predictionsLevel)
    // Returns a triple: percentile metrics, distribution metrics and APE bucketed counts.
    val metricsDf = Metrics.computeAllMetrics(predictionsAllLevels,apeBucketsUpperBounds = apeBucketsUpperBounds)
    productMetricsDf = metricsDf._1
    distributionMetrics = metricsDf._2
    apeBucketedCounts = metricsDf._3
  }

  /**
    * Writes the output of the Blocks into persistence
    */
  def save(): Unit =  {

       // coalesce(1) gives a single CSV file per output path.
       DFToCSV.putDF(s"${setOutputPath("product_metrics_path", "product/percentileMetrics", taskConfigs)}",
        productMetricsDf.coalesce(1))
       DFToCSV.putDF(s"${setOutputPath("product_distribution_metrics_path", "product/distributionMetrics", taskConfigs)}",
        distributionMetrics.coalesce(1))
        DFToCSV.putDF(setOutputPath("ape_bucketed_counts_metrics_path", "product/apeBucketedCountsMetrics", taskConfigs),
          apeBucketedCounts.coalesce(1))
  }
}
