/*
 * Builds a distinct one-column list of item ids from candidate parquet data by stacking each
 * configured column under the item id name, then writes it out. The steps share private fields, so
 * setArguments, load, doTransformations and save must run in that order.
 */
package ai.couture.obelisk.retail.legos.similaritems.solr

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams
import ai.couture.obelisk.retail.legos.similaritems.Utils
import org.apache.spark.sql.{DataFrame, SparkSession}

object FilterProductListForSOLR extends ArgumentsSetterUtils with BaseBlocks{
  private val tempDir: String = Utils.setTempDir(this.getClass())

  private var candidateDF: DataFrame = _
  private var filteredProducts: DataFrame =_

  private var currDagRunDate: String = _
  private var partitionOutput: Boolean = _

  private var concatenateColumns: Array[String] = _

  val spark: SparkSession = SparkConfig.getSparkSession()

  override def setArguments(): Unit = {
    concatenateColumns = setArgument("concatenate_column_list", Array(STANDARD_COL_NAMES.ITEM_ID))(implicitly, taskConfigs)
    partitionOutput = setArgument("partition_output", true)(implicitly, taskConfigs)
    // The default run date is read through HdfsUtils from the similars init hyperparameter, and it
    // matters only when partitioning is on.
    currDagRunDate = setArgument("dag_run_date", HdfsUtils.getObject(HyperParams.B2CSimilars.SimilarsINIT).toString)(implicitly, taskConfigs)

    // This check runs after defaults apply, so only an explicitly empty list stops the job here.
    require(concatenateColumns.nonEmpty, "Parameter `concatenateColumns` must be non-empty.")
  }

  def load(): Unit = {
    candidateDF = ParquetToDF.getDF(setInputPath("candidate_data", taskConfigs))
  }

  def doTransformations(): Unit = {

    // Stack every configured column, renamed to the item id column, into one distinct list
    filteredProducts = concatenateColumns.foldLeft(spark.emptyDataFrame)((df, column) => {
      UnionFunctions.union(df, candidateDF.select(column).toDF(STANDARD_COL_NAMES.ITEM_ID))
    }).distinct()

  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("filtered_products",
      "FilteredProducts", taskConfigs) + (if(partitionOutput)s"/$currDagRunDate" else ""), filteredProducts)
    // The temp directory is deleted only after the write returns.
    HdfsUtils.delete(tempDir)
  }
}
