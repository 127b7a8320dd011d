/*
 * Builds one inventory snapshot for the run date from a Hybris history table and a Solr snapshot.
 * setArguments must run first, because load uses the run date to filter Hybris rows and to find
 * the candidate-product folder. Data then passes through the shared private vars from load to
 * doTransformations to save. Hybris rows are kept for candidate items and dropped when Solr has
 * the same date, item and SKU, and the Solr rows are then appended.
 */
package ai.couture.obelisk.retail.legos.similaritems.solr

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{DATE, ITEM_ID, ITEM_SKU_ID}
import ai.couture.obelisk.commons.io.{DFToParquet, HdfsUtils, ParquetToDF, ArgumentsSetterUtils}
import ai.couture.obelisk.commons.sql.UnionFunctions.union
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.DataFrameUtil.persistToHDFS
import ai.couture.obelisk.retail.legos.HyperParams.B2CSimilars
import ai.couture.obelisk.retail.legos.similaritems.Utils.setTempDir
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit}
import org.apache.spark.sql.types.DataType

/**
  * Merges inventory information from Solr and Hybris into a single inventory DataFrame.
  */
object MergeMultiSourceInventory extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir = setTempDir(getClass)

  private val spark = ai.couture.obelisk.commons.io.SparkConfig.getSparkSession()
  import spark.implicits._

  private var hybrisInventory: DataFrame = _
  private var solrInventory: DataFrame = _
  private var inventoryCandidateProducts: DataFrame = _
  private var mergedInventory: DataFrame = _

  private var markAllProductsLive: Boolean = _
  private var currDagRunDate: String = _
  private var outColumns: Array[String] = _

  override def setArguments(): Unit = {
    // Default output columns; an override must be non-empty, since doTransformations selects head
    // and tail.
    val osStr: Array[String] = Array(DATE, ITEM_ID, ITEM_SKU_ID, "availablequantity", "article_live_flag")
    outColumns = setArgument("out_columns", osStr)(implicitly, taskConfigs)
    markAllProductsLive = setArgument("mark_all_products_live", true)(implicitly, taskConfigs)
    // Without a configured dag_run_date, the value stored under SimilarsINIT is used through its
    // toString.
    currDagRunDate = setArgument("dag_run_date", HdfsUtils.getObject(B2CSimilars.SimilarsINIT).toString)(implicitly, taskConfigs)
    require(outColumns.nonEmpty, "Parameter `outColumns` must be non-empty.")
  }

  override def load(): Unit = {
    hybrisInventory = ParquetToDF.getDF(setInputPath(key = "inventory_history_legos", args = taskConfigs))
      .filter(col(DATE) === currDagRunDate)
      .select(DATE, ITEM_ID, ITEM_SKU_ID, "availablequantity", "article_live_flag")

    // Renaming is positional: id becomes ITEM_SKU_ID and colorGroup_string becomes ITEM_ID. No
    // date filter is applied, so Solr rows of every date reach the merge.
    solrInventory = ParquetToDF.getDF(setInputPath(key = "solr_inventory_snapshot", args = taskConfigs))
      .select(DATE, "id", "colorGroup_string", "inStockCount_double")
      .toDF(DATE, ITEM_SKU_ID, ITEM_ID, "availablequantity")

    inventoryCandidateProducts = ParquetToDF.getDF(setInputPath("inventory_candidate_products", args = taskConfigs) + s"/$currDagRunDate")
      .select(ITEM_ID).distinct()
  }

  override def doTransformations(): Unit = {
    // Four columns are shared here; article_live_flag exists only on the Hybris side until Solr is
    // given "Y" below.
    val commonColumns = hybrisInventory.columns.intersect(solrInventory.columns)
    val hybrisSchema: Map[String, DataType] = hybrisInventory.schema.map(field => field.name -> field.dataType).toMap

    // Align Solr column types with the Hybris schema so both can be unioned
    solrInventory = commonColumns.foldLeft(solrInventory) {
      case (df, columnToCast) => df.withColumn(columnToCast, col(columnToCast).cast(hybrisSchema(columnToCast)))
    }.withColumn("article_live_flag", lit("Y"))
    .transform(df => persistToHDFS(tempDir + "SolrInventoryTransformed", df))

    // The inner join keeps only Hybris rows whose item ID is in the distinct candidate list.
    val hybrisInventoryCandidates = inventoryCandidateProducts.join(hybrisInventory, Seq(ITEM_ID))
      .transform(df => persistToHDFS(tempDir + "HybrisInventoryCandidates", df))

    // Hybris rows already present in Solr are dropped, so Solr data takes precedence
    mergedInventory = hybrisInventoryCandidates.join(solrInventory, Seq(DATE, ITEM_ID, ITEM_SKU_ID), joinType = "left_anti")
      .transform(union(_, solrInventory))
      .na.fill(value = 0L, Seq("availablequantity"))
      .na.fill(value = "N", Seq("article_live_flag"))

    // When true, every flag becomes "Y", including the "N" filled in for nulls.
    mergedInventory = if (markAllProductsLive) {
      mergedInventory.withColumn("article_live_flag", lit("Y"))
    } else {
      mergedInventory
    }

    // Distinct removes rows that became identical after projection.
    mergedInventory = mergedInventory.select(outColumns.head, outColumns.tail: _*).distinct()
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("merged_inventory", "MergedInventorySnapshot", args = taskConfigs), mergedInventory)
    // Runs after the write, so the persisted intermediates are no longer needed.
    HdfsUtils.delete(tempDir)
  }

}
