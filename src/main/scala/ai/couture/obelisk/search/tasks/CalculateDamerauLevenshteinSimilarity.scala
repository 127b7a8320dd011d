/*
 * Reads a table of word pairs, cleans its wrongword and rightword columns, adds one
 * Damerau-Levenshtein similarity column per configured column pair, and writes the result as
 * parquet. setArguments fills the column lists and load fills w2rDFCombined; doTransformations
 * then needs both and builds w2rDFScored, which save and test read. test checks the column count,
 * alphanumeric ends on both word columns, and that no column holds nulls.
 */
package ai.couture.obelisk.search.tasks

import ai.couture.obelisk.commons.Constants.REGEX_PATTERN.{ENDS_WITH_ALPHANUM, STARTS_WITH_ALPHANUM}
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.io.DFToParquet.putDF
import ai.couture.obelisk.commons.io.ParquetToDF.getDF
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.StringUtil.damerauLevenshteinSimilarityUDF
import ai.couture.obelisk.search.util.String.cleanStringColumns
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col

object CalculateDamerauLevenshteinSimilarity extends ArgumentsSetterUtils with BaseBlocks {

  private var w2rDFCombined, w2rDFScored, rightWords: DataFrame = _
  private var compareColumnsList, scoreColumnsList: Array[String] = _

  override def setArguments(): Unit = {
    compareColumnsList = setArgument(
      "compare_columns_list",
      Array("wrongword", "rightword")
    )
    scoreColumnsList = setArgument("score_columns_list", Array("levenshtein_score"))

    // Columns are consumed two at a time, so an odd length would leave an unpaired tail that the
    // pattern in doTransformations cannot match.
    assert(
      compareColumnsList.length % 2 == 0 && compareColumnsList.length > 0,
      "There are zero or odd number of elements in `compare_columns_list`"
    )

    // For example, four compare columns need exactly two score names, one per pair.
    assert(
      compareColumnsList.length / 2 == scoreColumnsList.length,
      "`Score column names list` should be half the length" +
        " of `compare_columns_list`"
    )

  }

  def load(): Unit = {
    w2rDFCombined = getDF(setInputPath("w2r_combined_variants", taskConfigs))
      .transform(cleanStringColumns(Seq("wrongword", "rightword")))
  }

  def doTransformations(): Unit = {
    // For example, Array(a, b, c, d) becomes List(Array(a, b), Array(c, d)).
    val columnPairs = compareColumnsList.grouped(2).toList

    w2rDFScored = columnPairs
      .zip(scoreColumnsList)
      .foldLeft(w2rDFCombined) {
        // The pattern only matches two-element arrays, which the even-length assert guarantees.
        case (df, (Array(col1, col2), scoreColumn)) =>
          df.withColumn(
            scoreColumn,
            damerauLevenshteinSimilarityUDF()(col(col1), col(col2))
          )
      }
  }

  def save(): Unit = {
    putDF(
      setOutputPath("wrong_to_right_words", "W2RDFScored", taskConfigs),
      w2rDFScored
    )
  }

  override def test(): Unit = {
    // Both frames are persisted because the checks below count them repeatedly.
    w2rDFScored.persist()
    w2rDFCombined.persist()
    val finalDFSize = w2rDFScored.count()

    var testCases = Array(
      (
        w2rDFScored.columns.length == scoreColumnsList.length + w2rDFCombined.columns.length,
        "#T1: Incorrect number of columns"
      ),
      (
        w2rDFScored
          .filter(
            col("wrongword").rlike(STARTS_WITH_ALPHANUM) && col("wrongword").rlike(ENDS_WITH_ALPHANUM)
          )
          .count() == finalDFSize,
        "#T2: There are non-alphanumeric characters at the terminals of wrongword"
      ),
      (
        w2rDFScored
          .filter(col("rightword").rlike(STARTS_WITH_ALPHANUM) && col("rightword").rlike(ENDS_WITH_ALPHANUM))
          .count() == finalDFSize,
        "#T3: There are non-alphanumeric characters at the terminals of rightword"
      )
    )

    // Every output column is checked for nulls, including the score columns.
    w2rDFScored.columns.foreach { c =>
      testCases = testCases :+ (w2rDFScored.filter(col(c).isNull).count() == 0, s"#T4: col: $c contains nulls")
    }

    runTestCases(testCases)
  }
}
