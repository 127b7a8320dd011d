package ai.couture.obelisk.digital.demandforecast

import ai.couture.obelisk.commons.utils.BaseBlocks

package object evaluation {

  val rootURI = "demandforecast.evaluation"

  /**
   * Keys are the task names used to look up each block.
   */
  val taskMap: Map[String, BaseBlocks] = Map(
    "GenerateForecastEvaluation" -> GenerateForecastEvaluation
  )
}
