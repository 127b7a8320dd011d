/*
 * Maps task names to their blocks under rootURI, so each data task can be looked up by name.
 */
package ai.couture.obelisk.digital.demandforecast

import ai.couture.obelisk.commons.utils.BaseBlocks

package object data {

  val rootURI = "demandforecast.data"
  val taskMap: Map[String, BaseBlocks] = Map(
    "AggregateSales" -> AggregateSales
  )

}
