/*
 * Holds shared column names, feature name lists and a default PlpVariants configuration, and
 * builds Spark ML estimators by name. getModel turns a model name, such as the default variant's
 * "glr", into an estimator that reads the label and features columns named here.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.commons.ml.algorithms.regression.highlevel.RegressionModels
import ai.couture.obelisk.retail.legos.HyperParams.SalesPredictionParams
import org.apache.spark.ml.{Estimator, Model}

object PLPParams {
  /**
   * Column name for the features.
   *
   */
  val featureColumn: String = "features"
  /**
   * Column name for the label.
   *
   */
  val labelColumn: String = "label"
  /**
   * Column name for the prediction column
   */
  val predictionColumn: String = "prediction"

  val dateFormat: String = "yyyy-MM-dd"

  val parallelism = 10

  case class PlpVariants(algoName: String, noOfTrainingDays: Int, dataPointBatchSize: Int, allCurrentDayFeatures: Array[String],
                         allWithoutCurrentDayFeatures: Array[String], model: String, capWithSales: Boolean, scaling: Boolean = false, logTransformation: Boolean)

  val allPossibleCurrentDayFeatures: Array[String] = Array("weightedDiscountPercent", "mrp", "productTrendiness",
    "dayOfWeek", "netadjustment", "stock")

  /**
   * Seven funnel features come first, followed by the six current-day features, giving 13 names in
   * total.
   */
  val allPossibleWithoutCurrentDayFeatures: Array[String] = Array("pdp", "atc", "plp", "buy", "pdp2plp", "atc2pdp", "buy2atc") ++
    Array("weightedDiscountPercent", "mrp", "productTrendiness", "dayOfWeek", "netadjustment", "stock")

  /**
   * scaling is not passed, so it takes its default of false.
   */
  val algoVariant: PlpVariants = PlpVariants("GLRGlobalPLP", noOfTrainingDays = 28, dataPointBatchSize = 7,
    allCurrentDayFeatures = allPossibleCurrentDayFeatures, allWithoutCurrentDayFeatures = allPossibleWithoutCurrentDayFeatures,
    model = "glr", capWithSales = false, logTransformation = true)

  /**
   * Deletes the required path first, then each extra path in the order given.
   */
  def deletePreviousRunOutput(path: String, paths: String*): Unit = (path +: paths).foreach(HdfsUtils.delete(_))

  def getModel(modelName: String): Estimator[_ <: Model[_]] = {
    modelName match {
      // The GLR's family, link and iteration limit come from SalesPredictionParams, while its
      // column names come from the constants above.
      case "glr" => {
        new RegressionModels()
          .generalizedLinearRegression()
          .setFamily(SalesPredictionParams.family)
          .setLink(SalesPredictionParams.linkFunction)
          .setLabelCol(labelColumn)
          .setFeaturesCol(featureColumn)
          .setMaxIter(SalesPredictionParams.glrMaxIterations)

      }
      case "lightgbm" => LightGBMParams.cv
      // The match is exact, so any other string, including "GLR", reaches this case and throws.
      case _ => throw new Exception("Supports only glr and lightgbm")
    }
  }
}
