/*
 * Compares the latest SOLR backend snapshot with full-load and delta-load product files, and
 * writes a table of product counts. load reads the three inputs, doTransformations aligns SOLR's
 * columns to the full load's and counts overlaps and differences with joins, and save writes the
 * result. The object's vars carry data between these steps, so they must run in that order.
 */
package ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.analysis

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToCSV, SparkConfig}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.Utils
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col

object GenerateSOLRFullLoadDeltaLoadAnalysis extends ArgumentsSetterUtils with BaseBlocks {

  var solrData: DataFrame = _
  var fullLoad: DataFrame = _
  var deltaLoad: DataFrame = _
  var analysisDF: DataFrame = _
  var currentDate: String = DateTimeUtil.getCurrentDate()

  val spark = SparkConfig.getSparkSession()

  override def setArguments(): Unit = {
  }

  override def load(): Unit = {
    // Only the first (latest) date is used, so SOLR rows from older dated snapshots are dropped.
    val (solarLatestDate, _) = Utils.getFileLatestAndOldDate(setInputPath("solr_path", taskConfigs))
    solrData = CSVToDF.getDF(setInputPath("solr_path", taskConfigs))
      .filter(col(Constants.STANDARD_COL_NAMES.DATE) === solarLatestDate)
    fullLoad = CSVToDF.getDF(setInputPath("full_load_path", taskConfigs))
    deltaLoad = CSVToDF.getDF(setInputPath("delta_load_path", taskConfigs))
  }

  override def doTransformations(): Unit = {

    // keep full-load rows where at least one attribute column is non-zero
    val columnsToFilter = fullLoad.drop("productid").columns
    // Example: a row with productid 5, a=0 and b=3 is kept; one with a=0 and b=0 is dropped. Null
    // attributes never pass. reduce needs at least one column besides productid.
    val filterCondition = columnsToFilter.map(colName => col(colName) =!= 0)
    val finalFilterCondition = filterCondition.reduce(_ || _)
    val tempFull = fullLoad.filter(finalFilterCondition)

    //  creating dummy dataframe with updated Schema
    if (solrData.columns.toSet.size < fullLoad.columns.toSet.size) {
      val diff = fullLoad.columns.toSet.diff(solrData.columns.toSet).toArray
      solrData = diff.foldLeft(solrData)((memoDF, atts) => memoDF.withColumn(atts, org.apache.spark.sql.functions.lit(0)))
    } else {
      solrData = solrData.select(fullLoad.columns.head, fullLoad.columns.tail: _*)
    }

    val totalSOLRProducts = solrData.count()
    val totalFullLoadProducts = tempFull.count()
    val totalDeltaLoadProducts = deltaLoad.count()
    // Every join uses all full-load columns as keys, so a product matches only when every
    // attribute is equal. The delta load must therefore have all these columns too.
    val commonInFullAndSolr = solrData.join(tempFull, fullLoad.columns.toSeq, "inner").count()
    val commonInDeltaSolr = deltaLoad.join(solrData, fullLoad.columns.toSeq, "inner").count()
    // left_anti keeps left rows that have no exact match on the right.
    val inFullNotInSolr = tempFull.join(solrData, fullLoad.columns.toSeq, "left_anti").count()
    val inSolrNotInFull = solrData.join(tempFull, fullLoad.columns.toSeq, "left_anti").count()
    val inDeltaNotInSolr = deltaLoad.join(solrData, fullLoad.columns.toSeq, "left_anti").count()
    val inSolrNotInDelta = solrData.join(deltaLoad, fullLoad.columns.toSeq, "left_anti").count()
    val dfSeq = Seq(("Total Products in SOLR Backend", totalSOLRProducts.toString), ("Total Products in Full Load", totalFullLoadProducts.toString),
      ("Total Products in Delta Load", totalDeltaLoadProducts.toString),
      ("Number of Products common to both Full Load and SOLR", commonInFullAndSolr.toString),
      ("Number of Products Present in Full Load But Not In SOLR", inFullNotInSolr.toString),
      ("Number of Products Present in SOLR But Not In Full Load", inSolrNotInFull.toString),
      ("Number of Products common to both Delta Load and SOLR", commonInDeltaSolr.toString),
      ("Number of Products Present in Delta Load But Not In SOLR", inDeltaNotInSolr.toString),
      ("Number of Products Present in SOLR But Not In Delta Load", inSolrNotInDelta.toString),
      ("Date", currentDate))

    import spark.implicits._
    // Counts are turned into strings so they can share one column with the date.
    analysisDF = dfSeq.toDF("description", "values")

  }

  override def save(): Unit = {
    // repartition(1) writes the table as a single CSV part file.
    DFToCSV.putDF(setOutputPath("analysis_path", "SOLRFullDeltaAnalysis", taskConfigs), analysisDF.repartition(1))
  }
}
