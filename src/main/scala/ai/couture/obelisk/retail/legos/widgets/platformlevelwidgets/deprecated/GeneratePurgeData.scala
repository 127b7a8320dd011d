package ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.deprecated

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{ITEM_ID, PRODUCTID}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, ParquetToDF, _}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.functions.{col, lit}
import org.apache.spark.sql.DataFrame

object GeneratePurgeData extends ArgumentsSetterUtils with BaseBlocks {

  var allProducts: DataFrame = _
  var flag: String = _
  var widgets: Array[String] = _

  /**
   * Used to set up the global variables/arguments across the job
   */
  override def setArguments(): Unit =  {
    flag = setArgument("flag", "purge_all_products")
    widgets = setArgument("widgets",Array("w1","w2","w3","w4"))
  }

  /**
   * This is the extraction phase where data is extracted from source (from HDFS or from local)
   *
   */
  def load(): Unit = {
    // This match has no default case, so any other flag throws a MatchError.
    allProducts= flag match {
      case "purge_all_products" =>
        ParquetToDF.getDF(setInputPath("all_products_path")).select(col(ITEM_ID).as(PRODUCTID))
      case "purge_all_output" =>
        // The reduce throws if widgets is empty.
        widgets.par.map(widget => {
          CSVToDF.getDF(setInputPath(widget + "_output")).select(PRODUCTID).distinct()
        }).reduce(_ union _).dropDuplicates()
      case "purge_all_required" =>
        val oldRequired =CSVToDF.getDF(setInputPath("all_required_path")).select(PRODUCTID)
        val latestFullLoad = CSVToDF.getDF(setInputPath("full_load_data")).select(PRODUCTID)
        oldRequired.union(latestFullLoad).dropDuplicates()
    }
  }

  /**
   * This is where all the transformations are applied
   */
  def doTransformations(): Unit = {
    // Adds one constant-zero column per widget, e.g. PRODUCTID, w1, w2, w3, w4 with the default
    // widgets.
    allProducts = widgets.foldLeft(allProducts) {
      (memoDF, attr) => memoDF.withColumn(attr, lit(0))
       }
  }

  /**
   * This is the load phase, where we load the data to a sink like HDFS/local
   */
  def save(): Unit = {
    // The result is written to a temporary path before purge_output is deleted, because Spark
    // reads its inputs lazily. If any input resolved to purge_output, a direct overwrite would
    // remove data still being read.
    if(flag == "purge_all_required") {
      DFToCSV.putDF(setOutputPath("purge_output_temp","purge_output_temp"), allProducts)
      HdfsUtils.delete(setOutputPath("purge_output","purge_output"))
      HdfsUtils.copy(setOutputPath("purge_output_temp","purge_output_temp"),
        setOutputPath("purge_output","purge_output"), deleteSource = true)
    } else {
      DFToCSV.putDF(setOutputPath("purge_output","purge_output"), allProducts)
    }
  }
}
