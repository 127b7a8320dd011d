package ai.couture.obelisk.retail.legos.archive.cartpagerecommendations

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.ml.customtemplates.RulesBasedRecommendations
import ai.couture.obelisk.commons.utils.ClusterUtil
import ai.couture.obelisk.retail.legos.HyperParams.CartPageRecommendationParams._
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame

/**
  * Builds the cart page recommendations lookup table from the FPM rules and the frequent item sets,
  * using up to MAX_COMBINATIONS products of each basket to generate the recommendations.
  */
object GenerateRecommendationsLookup extends ArgumentsSetterUtils with BaseBlocks {
  // Use four shuffle partitions per available executor core
  ClusterUtil.setShufflePartitions(ClusterUtil.getMaxNumberOfExecutorCores * 4)

  /**
   * These fields are null until load fills them, so load must run before doTransformations.
   */
  var fpmRules: DataFrame = _
  var frequentSets: DataFrame = _
  var rulesBySum: DataFrame = _

  /**
    * Load Data
    */
  def load(): Unit = {
    fpmRules = ParquetToDF.getDF(s"$inputPath/clusterToProductRules")
    // The item column is renamed to "products" because doTransformations passes that column name
    // to generateRecommendations.
    frequentSets = ParquetToDF.getDF(s"$inputPath/clusterFreqItemSets")
      .withColumnRenamed("items", "products")
  }

  def doTransformations(): Unit = {
    rulesBySum = RulesBasedRecommendations.generateRecommendations(frequentSets, "products", fpmRules, MAX_COMBINATIONS, DELIMITER, NUM_RECOMMENDATIONS)
  }

  /**
   * rulesBySum is null unless doTransformations has run first.
   */
  def save(): Unit = {
    // Save the Lookup Table
    DFToParquet.putDF(s"$outputPath/FPMlookuptable", rulesBySum)
  }
}
