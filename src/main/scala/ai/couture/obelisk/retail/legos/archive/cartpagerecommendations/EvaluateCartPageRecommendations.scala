/*
 * Evaluates cart-page recommendations: it keeps each order's top-scored recommendations, adds the
 * lookup-table rules, and scores the recommended items against the relevant items with
 * RecommendationEvalMetrics. The vars carry state between steps, so load must run before
 * doTransformations, and doTransformations before save.
 */
package ai.couture.obelisk.retail.legos.archive.cartpagerecommendations

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.maths.evaluationmetrics.recommendersystems.RecommendationEvalMetrics
import ai.couture.obelisk.retail.legos.{BaseBlocks, HyperParams}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object EvaluateCartPageRecommendations extends ArgumentsSetterUtils with BaseBlocks {
  var recommendations: DataFrame = _
  var generatedRulesByLookUp: DataFrame = _
  var products:DataFrame = _
  var evaluationResult: DataFrame = _

  def load(): Unit = {
    recommendations = ParquetToDF.getDF(s"$inputPath/sumGeneratedRecommendations")
    generatedRulesByLookUp = ParquetToDF.getDF(s"$inputPath/FPMlookuptable")
    // Product attributes come from a fixed path, not from inputPath.
    products=ParquetToDF.getDF("/data/newcomm/storefront/processed/productAttributes")

  }

  def doTransformations(): Unit = {

    val productColumn: String = "productid"
    val orderId: String = "orderid"
    //  top ranked recommendations plus lookup rules, collected per order as [recommendeditems, relevantitems]


    val evaluationData: DataFrame = {

      // row_number ranks rows within each relevantitems, cartitems and order group by descending
      // netscore, so with a limit of 3 a group of five rows keeps only its three highest scores.
      recommendations.withColumn("recommendedpos", row_number() over Window.partitionBy(col("relevantitems"),col("cartitems"),col(orderId)).orderBy(desc("netscore"))).filter(col("recommendedpos") <= HyperParams.CartPageRecommendationParams.NUM_RECOMMENDATIONS)
        .select(productColumn, "relevantitems", "cartitems", orderId, "consequent", "recommendedpos", "netscore")
        .union(generatedRulesByLookUp.select(productColumn, "relevantitems", "cartitems", orderId, "consequent", "recommendedpos", "netscore")).orderBy("netscore")
        .groupBy(orderId).agg(collect_set("consequent").as("recommendeditems"), flatten(collect_set("relevantitems")).as("relevantitems"))
    }

    // Metrics are computed at each cutoff from 1 to 10.
    evaluationResult =new RecommendationEvalMetrics()
      .setItemFeatureData(products)
      .evalMetrics(evaluationData, Array(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), HyperParams.CartPageRecommendationParams.NUM_RECOMMENDATIONS)

  }

  def save(): Unit = {
    DFToParquet.putDF(s"$outputPath/evaluationResult", evaluationResult)
  }
}
