/*
 * Reads an old and a new top-N query table from Parquet, compares them on their shared columns and
 * writes three Parquet reports. load must run before doTransformations, which fills comparedDF,
 * openTokens and l1l3OT for save; these stay null until then.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.commons.utils.arrayutil.Array1D
import ai.couture.obelisk.search.Constants
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col

/**
  * This job compares the 2 n categories table from 2 partitions
  * It will generate an analysis report containing the jaccard indexes of each category
  */
object CompareTopNOutput extends ArgumentsSetterUtils with BaseBlocks {

  var oldTopN: DataFrame = _
  var newTopN: DataFrame = _
  var comparedDF: DataFrame = _
  var openTokens: DataFrame = _
  var l1l3OT: DataFrame = _
  val TopN: Int = 1000
  private val l1l3Old = Constants.L1L3_CATEGORY + "_old"

  override def load(): Unit = {
    oldTopN = ParquetToDF.getDF(setInputPath("old_top_n_path", taskConfigs))
    newTopN = ParquetToDF.getDF(setInputPath("new_top_n_path", taskConfigs))
  }

  override def doTransformations(): Unit = {

    val historyColumns = Seq("query", "count")
    // Only columns present in both inputs, minus query and count, are compared, so a column in
    // just one table is dropped.
    comparedDF = DataFrameUtil.compareDFs(oldTopN, newTopN, historyColumns,
      oldTopN.columns.toSet.intersect(newTopN.columns.toSet).toSeq.filterNot(historyColumns.contains))
    // The select needs comparedDF to hold open_tokens_old and the L1L3 column with an _old suffix,
    // and fails if either is missing.
    comparedDF = comparedDF.select("query", "count", "open_tokens", "open_tokens_old",
      Constants.L1L3_CATEGORY, l1l3Old)

    // Counts rows per open_tokens value, most frequent first.
    openTokens = comparedDF.select("open_tokens").groupBy("open_tokens").count()
    openTokens = openTokens.sort(col("count").desc)
    l1l3OT = comparedDF.withColumn("l1l3differences",
      Array1D.calculateIoU.apply(col(Constants.L1L3_CATEGORY), col(l1l3Old)))
    l1l3OT = l1l3OT.withColumn("opentoken_differences",
      Array1D.calculateIoU.apply(col("open_tokens"), col("open_tokens_old")))
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("top_n_output_path", "TopNDifferencesAnalysis", taskConfigs), comparedDF)
    DFToParquet.putDF(setOutputPath("top_n_opentoken_path", "TopNOpenTokenAnalysis", taskConfigs), openTokens)
    DFToParquet.putDF(setOutputPath("top_n_l1l3_path", "TopNL1L3OpenTokenAnalysis", taskConfigs), l1l3OT)
  }
}
