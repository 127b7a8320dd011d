/*
 * Sets up a LightGBM regressor using PLPParams column names and a small hyperparameter grid. It
 * also builds an R² evaluator and a 3-fold CrossValidator that ties them together.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import com.microsoft.ml.spark.lightgbm.LightGBMRegressor
import org.apache.spark.ml.evaluation.RegressionEvaluator
import org.apache.spark.ml.tuning.{CrossValidator, ParamGridBuilder}

object LightGBMParams {

  val lightGBMRegressor = new LightGBMRegressor()
    .setLabelCol(PLPParams.labelColumn)
    .setFeaturesCol(PLPParams.featureColumn)
    .setObjective("regression")
    .setEarlyStoppingRound(30)
    .setPredictionCol(PLPParams.predictionColumn)

  /**
   * Four parameters with two values each give 2×2×2×2 = 16 parameter maps.
   */
  val paramGrid = new ParamGridBuilder()
    .addGrid(lightGBMRegressor.numLeaves, Array(10, 50))
    .addGrid(lightGBMRegressor.minSumHessianInLeaf, Array(0.1, 0.01))
    .addGrid(lightGBMRegressor.baggingFraction, Array(0.4, 0.8))
    .addGrid(lightGBMRegressor.featureFraction, Array(0.4, 0.6))
    .build()

  /**
   * Reads the literal columns "label" and "prediction", so it scores correctly only when PLPParams
   * uses those same names.
   */
  val evaluator = new RegressionEvaluator()
    .setLabelCol("label")
    .setPredictionCol("prediction")
    .setMetricName("r2")

  /**
   * Fits 16 maps × 3 folds = 48 models, then refits the best-scoring map on the full data.
   */
  val cv = new CrossValidator()
    .setEstimator(lightGBMRegressor)
    .setEvaluator(evaluator)
    .setEstimatorParamMaps(paramGrid)
    .setNumFolds(3)
}
