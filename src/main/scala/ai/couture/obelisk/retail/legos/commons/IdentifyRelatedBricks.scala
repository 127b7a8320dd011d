/*
 * Mines brick association rules separately for each shard. Each shard's brick sets go through
 * FP-Growth, and the rules with exactly one antecedent brick become pair scores. Each pair is then
 * mirrored so both directions appear. For a shard index, call load, doTransformations and save in
 * that order, because they pass data through the shared per-shard arrays.
 */
package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{BRICKSET, USERID}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.ml.algorithms.frequentpatternmining.highlevel.FrequentPatternMining
import ai.couture.obelisk.retail.legos.{BaseBlocksSharded, HyperParams}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, size, split}

/***
 * Logic: Calculates associated rules for bricks clicked together by users
 */

object IdentifyRelatedBricks extends ArgumentsSetterUtils with BaseBlocksSharded {

  /**
   * There is one slot per shard, indexed by i. load fills userBricks(i), doTransformations fills
   * attrValuesSimScore(i), and save reads attrValuesSimScore(i).
   */
  val userBricks: Array[DataFrame] = Array.ofDim[DataFrame](shardsCount)
  val attrValuesSimScore: Array[DataFrame] = Array.ofDim[DataFrame](shardsCount)

  def load(i: Int): Unit = {
    userBricks(i) = ParquetToDF.getDF(s"${setInputPath("userBrickInteractions", taskConfigs)}_${sKeys(i)}").drop(USERID)
  }

  def doTransformations(i:Int): Unit = {
    val FPMUserBrick = new FrequentPatternMining()
      .FPGrowth()
      .setItemsCol(BRICKSET)
      .setConfidence(HyperParams.RelatedBricks.MINCONFIDENCE)
      .setSupport(HyperParams.RelatedBricks.MINSUPPORT)
      .setItemDelimiter(",")
      .setItemOrders(userBricks(i))

    FPMUserBrick.fit()
    val assocRules = FPMUserBrick.getAssociationRules()

    attrValuesSimScore(i) =
      // toDF renames by position, so antecedent becomes brickstyletype1, consequent becomes
      // brickstyletype2 and npmi becomes simscore.
      assocRules
        .where(size(split(col("antecedent"), ",")) === 1)
        .select("antecedent", "consequent", "pmi", "npmi")
        .drop("pmi")
        .dropDuplicates()
        .toDF("brickstyletype1", "brickstyletype2", "simscore")
        .filter(col("simscore") >= HyperParams.RelatedBricks.MIN_SIMSCORE)
    attrValuesSimScore(i) = attrValuesSimScore(i).select("brickstyletype1", "brickstyletype2", "simscore")

    val reverseAttrValuesSimScore =
      // toDF swaps the names by position and select restores the column order, so the row (A, B,
      // 0.4) becomes (B, A, 0.4).
      attrValuesSimScore(i)
        .toDF("brickstyletype2", "brickstyletype1", "simscore")
        .select("brickstyletype1", "brickstyletype2", "simscore")

    attrValuesSimScore(i) = attrValuesSimScore(i).union(reverseAttrValuesSimScore)
  }

  def save(i: Int): Unit = {
    DFToParquet.putDF(s"${setOutputPath("associateRulesInteractedBricks", "AssociateRulesInteractedBricks", taskConfigs)}_${sKeys(i)}", attrValuesSimScore(i))
  }
}
