/*
 * Loads open-token, w2r and phrase tables from Parquet, builds a two-column description/values
 * table of open-token percentages and raw counts, and writes it as a tab-separated CSV. The vars
 * carry state between stages, so load must run before doTransformations, which fills summary for
 * save.
 */
package ai.couture.obelisk.search.legos.summarise
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions._
object GenerateCSDSummary extends ArgumentsSetterUtils with BaseBlocks{
  /**
    * Job:
    * Input: datframes: open tokens, w2r and phrases
    * Process: generates metrics in a table
    *          and output has 2 columns: description and values
    * Output: CSV file
    */

  val spark: SparkSession = SparkConfig.getSparkSession()
  var openTokens:DataFrame = _
  var summary:DataFrame = _
  var w2r:DataFrame = _
  var phrases:DataFrame = _


  override def load(): Unit ={
    openTokens = ParquetToDF.getDF(setInputPath("open_token_path",taskConfigs))
    w2r = ParquetToDF.getDF(setInputPath("w2r_path",taskConfigs))
    phrases = ParquetToDF.getDF(setInputPath("phrases_path",taskConfigs))
  }

  override def doTransformations(): Unit = {
    import spark.implicits._
    //OPEN TOKEN METRIC 1: Percentage of queries with open tokens from old vs new catalog:
    val oldOTCount = openTokens.filter(size(col("open_tokens_old"))>0).count()
    val oldCount = openTokens.count()
    val newOTCount = openTokens.filter(size(col("open_tokens"))>0).count()
    val newCount =openTokens.count()
    // The Long division runs before the multiply by 1.00, so the percentage is truncated: 7 of 9
    // gives 700/9 = 77, shown as "77%". A table with zero rows makes this division throw.
    val temp_summary = Seq(("Percentage of queries with open tokens from old catalogue",((oldOTCount*100)/oldCount*1.00).round.toString.concat("%")),
      ("Percentage of queries with open tokens from new catalogue",
        ((newOTCount*100)/newCount*1.00).round.toString.concat("%")),
      ("otcount, total", oldOTCount.toString.concat(" ").concat(oldCount.toString)),
      ("otcount, total", newOTCount.toString.concat(" ").concat(newCount.toString)),
      ("Percentage similarity of old and new Topn output",""))

      summary=temp_summary.toDF("description","values")

  }

  override def save(): Unit = {
    // Coalescing to one partition writes a single CSV part file.
    DFToCSV.putDF(setOutputPath("summary_output","Summary",taskConfigs),summary.coalesce(1),sep = "\t")
  }
}
