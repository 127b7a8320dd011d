package ai.couture.obelisk.search.deprecated

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, CSVToDF, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.FloatType
import org.apache.spark.sql.functions._

/**
 * @note LEGACY CODE
 *
 * Appends to a given set of mappings column 'already_correct' which determines whether these mappings represent
 * definitely wrong words or if some of these wrong words are already present in words list
 */
object TagAlreadyCorrectMappings extends ArgumentsSetterUtils with BaseBlocks {

  var W2R, alreadyCorrectPassed, fullyCorrect, alreadyCorrectMappings: DataFrame = _
  var similarityThreshold: Float = _

  override def setArguments(): Unit = {
    // This must run before load, which reads the threshold.
    similarityThreshold = setArgument("similarity_threshold", 0.0f)
  }

  def load(): Unit = {
    W2R = ParquetToDF.getDF(setInputPath("w2r_mappings"))
    fullyCorrect = ParquetToDF.getDF(setInputPath("fully_correct_mappings")).select("wrongword", "rightword")
    // Scores that fail the float cast become null and are filtered out, as are scores below the
    // threshold.
    alreadyCorrectPassed = CSVToDF.getDF(setInputPath("r1r2_mappings_scored"))
      .filter(col("similarity_score").cast(FloatType) >= similarityThreshold)
      .select("wrongword", "rightword")

    // union matches columns by position, so both sides are first narrowed to wrongword, rightword
    // in that order.
    alreadyCorrectMappings = fullyCorrect.union(alreadyCorrectPassed).distinct()
      .withColumn("check", lit("ok"))
  }

  def doTransformations(): Unit = {
    // The left join keeps every W2R row; "check" is null only where no pair matched.
    W2R = W2R.join(alreadyCorrectMappings, Seq("wrongword", "rightword"), "left")
      .withColumn("already_correct", when(col("check").isNull, lit(false)).otherwise(lit(true)))
      .drop("check")
  }

  def save(): Unit =
    DFToParquet.putDF(setOutputPath("w2r_already_correct_tagged", "Wrong2RightWordsAlreadyCorrectTagged"), W2R)
}
