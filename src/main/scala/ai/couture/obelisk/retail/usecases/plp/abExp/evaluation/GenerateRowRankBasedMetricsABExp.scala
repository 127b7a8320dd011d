package ai.couture.obelisk.retail.usecases.plp.abExp.evaluation

import ai.couture.obelisk.commons.io.ApplicationArgs
import ai.couture.obelisk.retail.usecases.plp.GenerateRowRankBasedMetrics
import ai.couture.obelisk.retail.usecases.plp.abExp.Utils.withABExpDate

/**
 * The row rank based relevance metrics for the PLP rankings of an A/B experiment day: runs GenerateRowRankBasedMetrics on the
 * experiment's date.
 */
object GenerateRowRankBasedMetricsABExp {

  def execute(taskConfigs: ApplicationArgs): Unit = GenerateRowRankBasedMetrics.execute(withABExpDate(taskConfigs))
}
