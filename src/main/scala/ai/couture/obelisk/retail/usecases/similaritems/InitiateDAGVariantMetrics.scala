package ai.couture.obelisk.retail.usecases.similaritems

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, HdfsUtils}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.usecases.HyperParams.SimilarItems.SimilarsVariantsMetricsINIT

/**
 * Starts a variant metrics DAG run: writes the run's date ("run_date", today by default) to the
 * init object that the variant metrics tasks read from "init_variant_metrics_path".
 */
object InitiateDAGVariantMetrics extends ArgumentsSetterUtils with BaseBlocks {
  var runDate: String = _
  var initVariantMetricsPath: String = _

  override def setArguments(): Unit = {
    runDate = setArgument("run_date", currDate)
    initVariantMetricsPath = setArgument("init_variant_metrics_path", SimilarsVariantsMetricsINIT)
  }

  def load(): Unit = {}

  def doTransformations(): Unit = {}

  def save(): Unit = HdfsUtils.writeObject(runDate, initVariantMetricsPath, overwrite = true)
}
