package ai.couture.obelisk.retail.usecases.plp.abExp.evaluation

import ai.couture.obelisk.commons.io.ApplicationArgs
import ai.couture.obelisk.retail.usecases.plp.GenerateAjioMetrics
import ai.couture.obelisk.retail.usecases.plp.abExp.Utils.withABExpDate

/**
 * The metrics that ajio reports for the PLP rankings of an A/B experiment day: runs GenerateAjioMetrics on the
 * experiment's date.
 */
object GenerateAjioMetricsABExp {

  def execute(taskConfigs: ApplicationArgs): Unit = GenerateAjioMetrics.execute(withABExpDate(taskConfigs))
}
