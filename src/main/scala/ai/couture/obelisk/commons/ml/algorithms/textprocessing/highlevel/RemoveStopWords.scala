package ai.couture.obelisk.commons.ml.algorithms.textprocessing.highlevel

import org.apache.spark.ml.feature.StopWordsRemover
import org.apache.spark.sql.DataFrame

/**
 * Adds to each row its word array without the English stop words (compared without case); the
 * input column is kept.
 */
class RemoveStopWords {
  private var inputColumn: String = _
  private var outputColumn: String = _

  def setInputColumn(inputColumn: String): this.type = { this.inputColumn = inputColumn; this }

  def setOutputColumn(outputColumn: String): this.type = { this.outputColumn = outputColumn; this }

  def removeStopWords(df: DataFrame): DataFrame =
    new StopWordsRemover()
      .setStopWords(StopWordsRemover.loadDefaultStopWords("english"))
      .setCaseSensitive(false)
      .setLocale("en_US")
      .setInputCol(inputColumn)
      .setOutputCol(outputColumn)
      .transform(df)
}
