/*
 * Reads a Parquet table of ranked similar-item pairs, keeps only rows ranked within the top N, and
 * writes the result back as Parquet. setArguments fills topn, currDagRunDate and writeToHistory,
 * and load fills similarsoutput, so both must run before doTransformations and save.
 * doTransformations builds topnsimilarsoutput from similarsoutput, and save writes it once to the
 * main output and, if enabled, again to a date-partitioned history folder.
 */
package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.retail.legos.{BaseBlocks, HyperParams}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

object FilterTopNSimilarProductsWithOutReranking extends ArgumentsSetterUtils with BaseBlocks {
  var topn: Int = _
  var currDagRunDate: String = _
  var similarsoutput: DataFrame = _
  var topnsimilarsoutput: DataFrame = _
  private var writeToHistory: Boolean = _

  override def setArguments() {
    topn = setArgument("number_of_recommended_products", 32)
    // The default run date is the string form of an object fetched from HDFS, and save uses it
    // only to name the history folder.
    currDagRunDate = setArgument("currdate", HdfsUtils.getObject(HyperParams.B2CSimilars.SimilarsINIT).toString)
    writeToHistory = setArgument("write_to_history", true)
  }

  def load() {
    similarsoutput = ParquetToDF.getDF(setInputPath("similarsoutput"))
  }

  override def doTransformations() {
    // The cutoff is inclusive: with the default topn of 32, a row of rank 32 is kept and one of
    // rank 33 is dropped.
    topnsimilarsoutput = similarsoutput.filter(col("rank") <= topn)
      .withColumnRenamed("mapped_store", "store")
      .select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID,
        "netscore", "rank", "l1name", "l1code", "l2name", "l2code", "brickname", "store")
  }

  override def save() {
    DFToParquet.putDF(setOutputPath("topnsimilarsoutput_reranked", "topnsimilarsoutput_reranked"), topnsimilarsoutput)
    if (writeToHistory)
      // stripSuffix stops a double slash, so a base of "/out/" gives
      // "/out/SimilarsHistory/date=<currDagRunDate>".
      DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/SimilarsHistory/date=${currDagRunDate}", topnsimilarsoutput)
  }
}
