/*
 * Holds a shared string constant for the demand forecast code.
 */
package ai.couture.obelisk.retail.usecases.demandforecast

object Constants {

  val metricsLevel = "metricsLevel"
}
