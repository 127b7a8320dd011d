package ai.couture.obelisk.commons.ml.algorithms.textprocessing.highlevel

import org.apache.spark.ml.feature.NGram
import org.apache.spark.sql.DataFrame

/**
 * Adds to each row the n-grams (n consecutive words joined by a space) of its word array column;
 * rows with fewer than n words get an empty array.
 */
class NGramGenerator {
  private var n: Int = 2
  private var inputColumn: String = _
  private var outputColumn: String = _

  def setN(n: Int): this.type = { this.n = n; this }

  def setInputColumn(inputColumn: String): this.type = { this.inputColumn = inputColumn; this }

  def setOutputColumn(outputColumn: String): this.type = { this.outputColumn = outputColumn; this }

  def getNGram(df: DataFrame): DataFrame =
    new NGram().setN(n).setInputCol(inputColumn).setOutputCol(outputColumn).transform(df)
}
