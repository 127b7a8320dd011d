/*
 * Same job as PredictProductDailySalesA1, differing only in the label GLR_21_7 and in passing 21
 * instead of 28 to PlpAnalysis. execute takes outputPath from args(0), then runs load,
 * doTransformations and save in that order. load and save do nothing, so doTransformations, which
 * calls PredictProductDailySalesPerBrick, does all the work.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.retail.legos.BaseBlocks

object PredictProductDailySalesA2 extends ArgumentsSetterUtils with BaseBlocks {

  def execute(args: Array[String]): Unit = {
    // An empty args array throws here, before any prediction runs.
    outputPath = args(0)
    load()
    doTransformations()
    save()
  }

  def load(): Unit = {

  }

  def doTransformations(): Unit = {
    // glr_21_7
    val plpVariations: Array[PlpAnalysis] = Array(
      new PlpAnalysis("GLR_21_7", Array("pdp", "cart", "plp", "buy", "pdp2plp", "cart2pdp", "buy2cart", "fractionalpricechange", "weightedDiscountPercent", "mrp", "productTrendiness", "attributeTrendinessArr", "substituteDiscount", "dayOfWeek"), 21, 7, false))

    // These eight and the six below together give the fourteen features listed in the variation.
    val featTrainWithoutCurrDay: Array[String] = Array("pdp", "cart", "plp", "buy", "pdp2plp", "cart2pdp", "buy2cart", "fractionalpricechange")
    val featTrainWithCurrDay: Array[String] = Array("weightedDiscountPercent", "mrp", "productTrendiness", "attributeTrendinessArr", "dayOfWeek", "substituteDiscount")

    val plpVariantA2: PredictProductDailySalesPerBrick = new PredictProductDailySalesPerBrick(plpVariations, featTrainWithoutCurrDay, featTrainWithCurrDay, outputPath)
    plpVariantA2.predictSalesPerBrick()
  }

  def save(): Unit = {

  }

}
