/*
 * Runs one pipeline step per invocation. The first command-line argument goes to
 * ArgumentParserUtils.getArgs, and the methodID of the parsed result selects the object whose
 * execute is called. That same parsed object is then passed to the selected execute. The available
 * steps are store, item and stock transforms, yearly sales transforms and their merge, date
 * mapping, forecasting dataset, metrics and ensemble, and a sales dashboard.
 */
package ai.couture.obelisk.jewels

import ai.couture.obelisk.jewels.etl.derive.DeriveProcessedDataset
import ai.couture.obelisk.jewels.etl.transform.items.TransformItems
import ai.couture.obelisk.jewels.etl.transform.inventory.{TransformAKUStock, TransformSKUStock}
import ai.couture.obelisk.jewels.etl.transform.sales.{MergeSales, TransformSales22, TransformSales23, TransformSales24}
import ai.couture.obelisk.commons.io.ArgumentParserUtils
import ai.couture.obelisk.jewels.etl.transform.stores.TransformStores
import ai.couture.obelisk.jewels.forecasting.demand.data.{GenerateForecastingDataset, MapDatesToIds}
import ai.couture.obelisk.jewels.forecasting.demand.ensemble.EnsembleForecasts
import ai.couture.obelisk.jewels.forecasting.demand.metrics.GenerateForecastingMetrics
import ai.couture.obelisk.jewels.visualisation.SalesAnalysisDashboard

object MainClass {
  def main(args: Array[String]): Unit = {
    val parser = new ArgumentParserUtils()
    // Only args(0) is read, so any further arguments are ignored. An empty args array throws
    // ArrayIndexOutOfBoundsException before any step runs.
    val taskArgs = parser.getArgs(args(0))
    // Each step receives the whole parsed argument object rather than selected fields from it.
    val objAttr = taskArgs
    val objPicker = taskArgs.methodID
    // The match has no default case. A methodID that matches none of these exact, case-sensitive
    // strings throws scala.MatchError, and no step runs.
    objPicker match {
      case "TransformStores"=>
         TransformStores.execute(objAttr)
      case "TransformItems" =>
         TransformItems.execute(objAttr)
      case "TransformAKUStock"=>
         TransformAKUStock.execute(objAttr)
      case "TransformSKUStock"=>
        TransformSKUStock.execute(objAttr)
      case "DeriveProcessedDataset" =>
        DeriveProcessedDataset.execute(objAttr)
      case "TransformSales22"=>
        TransformSales22.execute(objAttr)
      case "TransformSales23"=>
        TransformSales23.execute(objAttr)
      case "TransformSales24"=>
        TransformSales24.execute(objAttr)
      case "MergeSales"=>
        MergeSales.execute(objAttr)
      case "MapDatesToIds" =>
         MapDatesToIds.execute(objAttr)
      case "GenerateForecastingDataset" =>
         GenerateForecastingDataset.execute(objAttr)
      case "GenerateForecastingMetrics" =>
        GenerateForecastingMetrics.execute(objAttr)
      case "EnsembleForecasts" =>
        EnsembleForecasts.execute(objAttr)
      case "SalesAnalysisDashboard"=>
        SalesAnalysisDashboard.execute(objAttr)
    }
  }
}
