/*
 * Builds a one-column table that lists the SOLR field names to fetch and writes it out as a single
 * CSV file, optionally with the run date as plain text. setArguments must run first to fill the
 * fields. doTransformations builds the DataFrame, and save then writes it through a temporary
 * directory. load does nothing.
 */
package ai.couture.obelisk.retail.legos.similaritems.solr

import ai.couture.obelisk.commons.io.{ ArgumentsSetterUtils, DFToCSV, HdfsUtils, SparkConfig }
import ai.couture.obelisk.retail.legos.similaritems.Utils
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.{ DataFrame, SparkSession }

object CreateSOLRMeta extends ArgumentsSetterUtils with BaseBlocks {
  import ai.couture.obelisk.retail.legos.HyperParams.B2CSimilars._
  private val tempDir: String = Utils.setTempDir(this.getClass)
  private var SOLRMeta: DataFrame = _
  private var metaColumnName: String = _
  private var currDagRunDate: String = _
  private var fetchSOLRColumns: Array[String] = _
  private var writeDAGRunAsText: Boolean = _
  private val DEFAULT_FETCH_COLUMNS: Array[String] = Array(
    "id",
    "inStockFlag_boolean",
    "colorGroup_string",
    "inStockCount_double",
    "size_en_string"
  )

  override def setArguments(): Unit = {
    metaColumnName = setArgument("meta_column_name", "feature_name")(implicitly, taskConfigs)
    fetchSOLRColumns = setArgument("fetch_solr_columns", DEFAULT_FETCH_COLUMNS)(implicitly, taskConfigs)
    // Unless given, the run date is the object read from SimilarsINIT.
    currDagRunDate = setArgument("dag_run_date", HdfsUtils.getObject(SimilarsINIT).toString)(implicitly, taskConfigs)
    writeDAGRunAsText = setArgument("write_dag_run_as_text", true)(implicitly, taskConfigs)
    require(fetchSOLRColumns.nonEmpty, "Parameter `fetchSOLRColumns` must be non-empty.")
  }

  def load(): Unit = {}

  def doTransformations(): Unit = {
    import spark.implicits._
    // Each name becomes one row. With the defaults that gives five rows under "feature_name".
    SOLRMeta = fetchSOLRColumns.toSeq.toDF(metaColumnName)
  }
  def save(): Unit = {
    // Coalescing to one partition yields a single part file, so picking the last ".csv" finds the
    // whole table.
    DFToCSV.putDF(tempDir + "SOLRMeta", SOLRMeta.coalesce(1))
    val tempCSVPath = HdfsUtils.getListOfFiles(tempDir + "SOLRMeta").map(_.toString).filter(_.endsWith(".csv")).last
    HdfsUtils.copy(tempCSVPath, setOutputPath("solr_meta_file", "SOLRMeta.csv", taskConfigs))
    //Write currDagRunDate
    if (writeDAGRunAsText) HdfsUtils.writePlainText(currDagRunDate, setOutputPath("solr_run_date", "SOLRDAGRunDate", taskConfigs))
    // Runs only after the copy, since the copy reads from this directory.
    HdfsUtils.delete(tempDir)
  }

  val spark: SparkSession = SparkConfig.getSparkSession()
}
