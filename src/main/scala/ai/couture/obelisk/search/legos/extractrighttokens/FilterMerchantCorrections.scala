/*
 * Splits a table of right words by merchant spelling corrections loaded from CSV. Shared mutable
 * state requires calling setArguments, load, doTransformations and save in that order. Each right
 * word is matched against the CSV's wrong word. Matches whose ratio_right reaches the precision
 * threshold are persisted as corrections required. All other rows are kept and written back as the
 * combined right words.
 */
package ai.couture.obelisk.search.legos.extractrighttokens

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DataFrameUtil.persistToHDFS
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{broadcast, col}
import org.apache.spark.sql.types.FloatType

object FilterMerchantCorrections extends ArgumentsSetterUtils with BaseBlocks {

  var rightWords: DataFrame = _
  var merchantCorrectionsDF, merchantCorrectionsRequired: DataFrame = _
  private var merchantCorrectionPrecisionThreshold, merchantTopOneScoreThreshold: Float = _


  override def setArguments(): Unit = {
    merchantCorrectionPrecisionThreshold = setArgument("merchantCorrectionPrecisionThreshold", MERCHANT_CORRECTION_PRECISION_THRESHOLD)
    merchantTopOneScoreThreshold = setArgument("merchant_top_one_score_threshold", MERCHANT_TOP_ONE_SCORE_THRESHOLD)
  }

  def load(): Unit = {
    rightWords = ParquetToDF.getDF(setInputPath("right_words"))
  }

  def doTransformations(): Unit = {

    // If the CSV path is absent, rightWords passes through unchanged and
    // merchantCorrectionsRequired stays unset.
    if (HdfsUtils.existPath(setInputPath("merchant_to_right_words"))) {
      merchantCorrectionsDF = CSVToDF.getDF(setInputPath("merchant_to_right_words")).select(col("wrongword").as("merchant_word"),
        col("rightword").as("suggest_word"), col("ratio_right").cast(FloatType).as("ratio_right"))
      // A left join keeps every right word, and unmatched ones get a null ratio_right; a word
      // matched by several CSV rows appears once per match.
      val wordsDFRetain = rightWords.join(broadcast(merchantCorrectionsDF), col("rightword") === col("merchant_word"), "left")
      merchantCorrectionsRequired = wordsDFRetain
        .filter(col("ratio_right").isNotNull && col("ratio_right") >= merchantCorrectionPrecisionThreshold)
        .transform(persistToHDFS(setOutputPath("merchant_corrections_required", "MerchantCorrectionsRequired")))

      // This is the complement of the filter above: with a threshold of 0.8, a ratio of 0.9 goes
      // to corrections required, while 0.5 or null stays here.
      rightWords = wordsDFRetain
        .filter(col("ratio_right").isNull || col("ratio_right") < merchantCorrectionPrecisionThreshold)
        .drop("ratio_right", "suggest_word", "merchant_word")
    }
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("right_words", "RightwordsCombined"), rightWords)
  }

}

//####Result :
//  #Output -> 1.MerchantCorrectionsRequired 2.RightwordsCombined
