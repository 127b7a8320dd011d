/*
 * Computes query-level demand-forecast accuracy metrics. Query predictions in a date window are
 * joined to actuals summed over each query's mapped products and enriched with L1/L2 codes. They
 * are then copied into Global, L1, L2 and Brick rows, where coarser levels blank the finer
 * grouping columns with "_". The persisted union goes to the Metrics helpers, whose three result
 * tables save writes as CSV. setArguments, load, doTransformations and save must run in that
 * order, because each reads fields the previous one set.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.metrics

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.retail.usecases.demandforecast.Constants._
import ai.couture.obelisk.retail.usecases.demandforecast.Metrics.{computeAllMetrics, setPredictionLevel, setPrimaryColumns}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{lit, col, sum}

object ComputeMetricsQuery extends ArgumentsSetterUtils with BaseBlocks {

  var queryProduct, actualProductDf:DataFrame = _
  var queryMetricsDf, predictionsQueryDf, predictionsGlobal, predictionsL1, predictionsL2, predictionsBrick, brickDetails, predcitionsAllLevels, distributionMetrics, apeBucketedCounts:DataFrame = _

  var predictionsStartDate, predictionsEndDate, predictionsLevel: String = _

  override def setArguments(): Unit = {
    predictionsStartDate = setArgument("predictions_start_date", "")
    predictionsEndDate = setArgument("predictions_end_date", "")
    // Names the column that links product actuals to the query-product map, so both load and the
    // actuals aggregation key on it.
    predictionsLevel = setArgument("predictions_level", "productid")
  }

  def load(): Unit = {
    // Spark's between includes both bounds, so predictions dated exactly on the start or end date
    // are kept.
    predictionsQueryDf = ParquetToDF.getDF(setInputPath("query_predictions_path")).filter(col(DATE).between(predictionsStartDate, predictionsEndDate))
      .select(QUERY,SIMILAR_GROUP_LEVEL,PREDICTED,"lowerBound","upperBound",ALGORITHM)

    queryProduct = ParquetToDF.getDF(setInputPath("query_product_map_path"))
      .select(QUERY, SIMILAR_GROUP_LEVEL, predictionsLevel)

    actualProductDf = ParquetToDF.getDF(setInputPath("product_actual_path"))
      .select(predictionsLevel,ACTUAL)

    // Repeated code triples are removed so the later join on SIMILAR_GROUP_LEVEL adds each mapping
    // once rather than multiplying prediction rows.
    brickDetails = ParquetToDF.getDF(setInputPath("brick_details"))
      .select(L1CODE,L2CODE,SIMILAR_GROUP_LEVEL).distinct()
  }

  def doTransformations(): Unit = {

    // Both joins are inner, so queries without summed actuals or bricks without details drop out
    // of every metric level.
    predictionsQueryDf = predictionsQueryDf.transform(calculateActualTargetAtQueryLevel(queryProduct, actualProductDf))
      .join(brickDetails, Seq(SIMILAR_GROUP_LEVEL))

    // To calculate the Metrics of all these levels -  Global, L1 , L2 and Brick
    predictionsGlobal =  predictionsQueryDf
      .withColumn(metricsLevel, lit("Global"))
      .withColumn(L1CODE, lit("_")).withColumn(L2CODE, lit("_")).withColumn(SIMILAR_GROUP_LEVEL, lit("_"))
    // With L2 and brick set to "_", grouping on the primary columns yields one group per algorithm
    // and L1 code.
    predictionsL1 =  predictionsQueryDf
      .withColumn(metricsLevel, lit("L1"))
      .withColumn(L2CODE, lit("_")).withColumn(SIMILAR_GROUP_LEVEL, lit("_"))
    predictionsL2 =  predictionsQueryDf
      .withColumn(metricsLevel, lit("L2"))
      .withColumn(SIMILAR_GROUP_LEVEL, lit("_"))
    predictionsBrick =  predictionsQueryDf
      .withColumn(metricsLevel, lit("Brick"))

    // Union of all metric levels to common dataframe
    predcitionsAllLevels = UnionFunctions.union(predictionsGlobal,predictionsL1, predictionsL2, predictionsBrick)
      .transform(DataFrameUtil.persistToHDFS(setOutputPath("query_actual_path","actual/query")))

    // These setters configure shared state that computeAllMetrics reads, so they must come before
    // that call.
    setPredictionLevel("query")
    setPrimaryColumns(Seq(ALGORITHM, metricsLevel, L1CODE, L2CODE, SIMILAR_GROUP_LEVEL))

    val metricsDf = computeAllMetrics(predcitionsAllLevels)
    queryMetricsDf = metricsDf._1
    distributionMetrics = metricsDf._2
    apeBucketedCounts = metricsDf._3

  }

  // Sums the actuals of the products mapped to each query and joins them onto the query predictions
  private def calculateActualTargetAtQueryLevel(queryProductdf: DataFrame, actualProductDf: DataFrame)(df: DataFrame): DataFrame = {
    // A product mapped to two queries adds its actual to both query totals.
    actualProductDf
      .join(queryProductdf, Seq(predictionsLevel))
      .groupBy(SIMILAR_GROUP_LEVEL, QUERY)
      .agg(sum(ACTUAL).as(ACTUAL))
      .join(df,Seq(SIMILAR_GROUP_LEVEL, QUERY))
  }

  def save(): Unit = {
    // coalesce(1) writes each table as a single CSV part file.
    DFToCSV.putDF(setOutputPath("query_metrics_path","query/percentileMetrics"), queryMetricsDf.coalesce(1))
    DFToCSV.putDF(setOutputPath("query_distribution_metrics_path","query/distributionMetrics"), distributionMetrics.coalesce(1))
    DFToCSV.putDF(setOutputPath("ape_bucketed_counts_metrics_path","product/apeBucketedCountsMetrics"), apeBucketedCounts.coalesce(1))
  }

}
