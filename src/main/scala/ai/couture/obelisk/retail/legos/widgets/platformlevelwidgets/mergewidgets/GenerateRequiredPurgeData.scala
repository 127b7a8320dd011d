/*
 * Builds a purge list from the solr rows carrying the latest date and the full load CSV. It aligns
 * their columns, unions and deduplicates the rows, sets every column except the product id to 0
 * and writes the result. load, doTransformations and save must run in that order, since each
 * passes its data on through the shared DataFrame fields.
 */
package ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.mergewidgets

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToCSV}
import ai.couture.obelisk.commons.{Constants}
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.Utils.getFileLatestAndOldDate
import org.apache.spark.sql.DataFrame
import ai.couture.obelisk.commons.utils.DateTimeUtil._
import org.apache.spark.sql.functions._
object GenerateRequiredPurgeData extends ArgumentsSetterUtils with BaseBlocks {
  var solrData, fullLoad, purgeData: DataFrame = _
  var currentDate: String = getCurrentDate()
  override def setArguments(): Unit = {}
  def load(): Unit = {
    // Only the most recent solr snapshot is used
    val (solarLatestDate, _) = getFileLatestAndOldDate(setInputPath("solr_path", taskConfigs))
    solrData = CSVToDF.getDF(setInputPath("solr_path", taskConfigs))
      .filter(col(Constants.STANDARD_COL_NAMES.DATE) === solarLatestDate).drop(Constants.STANDARD_COL_NAMES.DATE)
    fullLoad = CSVToDF.getDF(setInputPath("full_load_path",taskConfigs))

  }

  def doTransformations(): Unit = {
    val solrColumns = solrData.columns.toSet
    val latestColumns = fullLoad.columns.toSet

    // Align the solr columns with the full load before the union
    if(solrColumns.size < latestColumns.size){
      // Columns in the full load but missing from solr are added to solr as literal 0.
      val diff  = (latestColumns diff solrColumns).toArray
      solrData = diff.foldLeft(solrData){
        case(memoDF, atts) => memoDF.withColumn(atts, lit(0))
      }
    }else{
      // Puts the solr columns into the full load's order, because union matches columns by
      // position rather than by name.
      solrData = solrData.select(fullLoad.columns.head, fullLoad.columns.tail: _*)
    }
    purgeData = solrData.union(fullLoad).dropDuplicates()
    // Every column except the product id is reset to 0
    val cols = purgeData.drop(Constants.STANDARD_COL_NAMES.PRODUCTID).columns
    purgeData = cols.foldLeft(purgeData){
      case(memoDF, atts) => memoDF.withColumn(atts, lit(0))
    }

  }

  def save(): Unit = {
    // Repartitioning to 1 writes the output from a single partition.
    DFToCSV.putDF(setOutputPath("purge_path", "allRequestedProducts", taskConfigs), purgeData.repartition(1))

  }
}
