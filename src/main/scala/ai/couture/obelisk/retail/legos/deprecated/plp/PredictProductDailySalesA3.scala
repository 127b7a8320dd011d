/*
 * Runs one per-brick daily sales prediction variant. execute stores the output path from the first
 * argument and then calls load, doTransformations and save in that order. Only doTransformations
 * does any work: it builds a single PlpAnalysis with the values 28 and 3 and passes it, with two
 * feature groups and the output path, to PredictProductDailySalesPerBrick.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.retail.legos.BaseBlocks

object PredictProductDailySalesA3 extends ArgumentsSetterUtils with BaseBlocks {

  def execute(args: Array[String]): Unit = {
    // args(0) must exist, so an empty array throws before any stage runs.
    outputPath = args(0)
    load()
    doTransformations()
    save()
  }

  override def load(): Unit = {}

  override def doTransformations(): Unit = {
    val plpVariations: Array[PlpAnalysis] = Array(
      PlpAnalysis("GLR_28_3", Array("pdp", "cart", "plp", "buy", "pdp2plp", "cart2pdp", "buy2cart",
        "fractionalpricechange", "weightedDiscountPercent", "mrp", "productTrendiness", "attributeTrendinessArr",
        "substituteDiscount", "dayOfWeek"), 28, 3, false)
    )
    // Together the two groups hold the same fourteen features as the variation list, split 8 and
    // 6.
    val featTrainWithoutCurrDay = Array("pdp", "cart", "plp", "buy", "pdp2plp", "cart2pdp", "buy2cart", "fractionalpricechange")
    val featTrainWithCurrDay = Array("weightedDiscountPercent", "mrp", "productTrendiness",
      "attributeTrendinessArr", "dayOfWeek", "substituteDiscount")

    val plpVariantA3 = new PredictProductDailySalesPerBrick(plpVariations, featTrainWithoutCurrDay, featTrainWithCurrDay, outputPath)
    plpVariantA3.predictSalesPerBrick()
  }

  override def save(): Unit = {}
}
