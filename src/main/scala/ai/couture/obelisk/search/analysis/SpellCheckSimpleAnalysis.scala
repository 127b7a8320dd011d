/*
 * Flags search queries whose spell correction rewrote them heavily, by measuring Levenshtein
 * distances between the original, mistaken and corrected query columns. load reads one CSV and the
 * column names, doTransformations adds distances, filters and sorts into finalDF, and save writes
 * finalDF as Parquet, so they must run in that order.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object SpellCheckSimpleAnalysis extends ArgumentsSetterUtils with BaseBlocks {

  var originalDF: DataFrame = _
  var spellCheckDF: DataFrame = _
  var singularizedDF: DataFrame = _
  var finalDF: DataFrame = _
  private var useSingularizedDf: Boolean = _
  var originalQueryColumn: String = _
  var mistakeQueryColumn: String = _
  var spellCorrectedQueryColumn: String = _

  override def load(): Unit = {
    // Only the key's presence decides the input, so when both paths are configured the
    // singularized file wins.
    useSingularizedDf = taskConfigs.inputFileNamesDict.keySet.contains("singularized_df_path")

    if(!useSingularizedDf) spellCheckDF = CSVToDF.getDF(setInputPath("spellcheck_analysis_path", taskConfigs))
    else singularizedDF = CSVToDF.getDF(setInputPath("singularized_df_path", taskConfigs))

    originalQueryColumn = setArgument("original_query_column", "query", taskConfigs)
    mistakeQueryColumn = setArgument("mistake_query_column", "mistake_queries", taskConfigs)
    spellCorrectedQueryColumn = setArgument("corrected_query_column", "spell_corrected_query", taskConfigs)
  }

  override def doTransformations(): Unit = {
    var joinedDF = if(useSingularizedDf) singularizedDF else spellCheckDF

    joinedDF = joinedDF
      .withColumn("mistake_distance", levenshtein(col(originalQueryColumn), col(mistakeQueryColumn)))

    joinedDF = joinedDF
      .withColumn("correction_distance", levenshtein(col(originalQueryColumn), col(spellCorrectedQueryColumn)))

    // Keeps rows whose correction changed more than four characters: a distance of 5 stays, 4 is
    // dropped.
    finalDF = joinedDF
      .filter(col("correction_distance") > 4)

    // Largest mistake distance comes first, and ties are broken by correction distance.
    finalDF = finalDF.orderBy(desc("mistake_distance"), desc("correction_distance"))
  }

  override def save(): Unit = {
    // Without a configured path the results go to /tmp/AnalysisResults/.
    val basePath = setOutputPath("spell_check_analysis_base_path", "/tmp", taskConfigs)
    DFToParquet.putDF(basePath + "/AnalysisResults/", finalDF)
  }
}
