/*
 * Merges two scored similar-item tables, one produced after filtering and one produced without it,
 * into a single ranked list per item. load must run before doTransformations, which fills
 * finaloutput for save, and the steps share state only through the object's mutable fields.
 * Post-filter scores are lifted to at least the no-filter scores, and both tables are cut to pairs
 * whose item and similar item share a group level. Where a pair appears more than once, only its
 * best score is kept, and the scores are then ranked and scaled per item.
 */
package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{broadcast, col, desc, max, min, row_number}
import org.apache.spark.sql.types.DoubleType

import scala.util.Random

object AppendNoFilter extends ArgumentsSetterUtils with BaseBlocks {

  var postFilterOutput: DataFrame = _
  var noFilterOutput: DataFrame = _
  var finaloutput: DataFrame = _
  var productAttributes: DataFrame = _
  var isLiveProducts: Boolean = false
  /**
   * A random ten-character suffix gives each run its own scratch directory, which save deletes at
   * the end.
   */
  var tempDir: String = "/tmp/b2cSimilars/AppendNoFilter/" + (Random.alphanumeric take 10 mkString)

  override def setArguments(): Unit = {
    isLiveProducts = setArgument("for_live_products", false)
  }

  def load(): Unit = {
    postFilterOutput = ParquetToDF.getDF(setInputPath("postFilterOutput"))
      .withColumn("netscore", col("netscore").cast(DoubleType))
    noFilterOutput = ParquetToDF.getDF(setInputPath("noFilterOutput"))
      .withColumn("netscore", col("netscore").cast(DoubleType))
    productAttributes = ParquetToDF.getDF(setInputPath("prodAttr"))
    // With for_live_products set, only rows whose livestatus is 1 remain, so pairs involving other
    // products are dropped later by the attribute joins.
    if(isLiveProducts)
      productAttributes = productAttributes.filter(col("livestatus") === 1)

    // Null item ids or group levels are removed and repeated pairs collapsed, so the later joins
    // on these two columns do not multiply rows.
    productAttributes = productAttributes
      .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .na.drop
      .distinct()
  }

  /**
   * The maxmin join is inner, so post-filter items with no no-filter rows are dropped. For
   * example, a no-filter max of 0.8 and a post-filter min of 0.5 add 0.3 to every post-filter
   * score, which puts the lowest one at 0.8.
   */
  override def doTransformations(): Unit = {
    // per item: gap between the best no-filter score and the worst post-filter score
    val maxmin = noFilterOutput.groupBy(STANDARD_COL_NAMES.ITEM_ID).agg(max("netscore").as("maxScoreNoFilter"))
      .join(
        postFilterOutput.groupBy(STANDARD_COL_NAMES.ITEM_ID).agg(min("netscore").as("minScorePostFilter")),
        Seq(STANDARD_COL_NAMES.ITEM_ID)
      )
      .withColumn("maxMinusMin", col("maxScoreNoFilter") - col("minScorePostFilter"))
      .select(STANDARD_COL_NAMES.ITEM_ID, "maxMinusMin")

    // shift post-filter scores so they are never below the no-filter scores
    postFilterOutput = postFilterOutput.join(broadcast(maxmin), Seq(STANDARD_COL_NAMES.ITEM_ID))
      .withColumn("netscore", col("netscore") + col("maxMinusMin")).drop("maxMinusMin")

    // A pair survives only when both the item and the similar item carry that row's group level in
    // productAttributes.
    postFilterOutput = postFilterOutput.join(broadcast(
      productAttributes.selectExpr(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)),
      Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))
      .join(broadcast(productAttributes
        .selectExpr(s"${STANDARD_COL_NAMES.ITEM_ID} as ${STANDARD_COL_NAMES.SIMILAR_ITEM_ID}", STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)),
        Seq(STANDARD_COL_NAMES.SIMILAR_ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      )
     // Writing to the scratch directory and reading back makes later steps start from parquet
     // rather than recomputing these joins.
     DFToParquet.putDF(s"$tempDir/postFilterOutput",postFilterOutput)
     postFilterOutput = ParquetToDF.getDF(s"$tempDir/postFilterOutput")

    noFilterOutput = noFilterOutput.join(broadcast(
      productAttributes.selectExpr(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)),
      Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))
      .join(broadcast(productAttributes
        .selectExpr(s"${STANDARD_COL_NAMES.ITEM_ID} as ${STANDARD_COL_NAMES.SIMILAR_ITEM_ID}", STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)),
        Seq(STANDARD_COL_NAMES.SIMILAR_ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      )

    DFToParquet.putDF(s"$tempDir/noFilterOutput",noFilterOutput)
    noFilterOutput = ParquetToDF.getDF(s"$tempDir/noFilterOutput")

    // keep the highest-scoring row per item / group level / similar item
    finaloutput = UnionFunctions
      .union(postFilterOutput, noFilterOutput)
      .withColumn("rn_x", row_number.over(
          Window.partitionBy(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.SIMILAR_ITEM_ID)
            .orderBy(desc("netscore")))
      ).filter(col("rn_x") === 1)

    // rank numbers each item and group level from 1 by descending score. The score is then divided
    // by the item's highest score across all its group levels, so 0.9 against a max of 1.2 becomes
    // 0.75.
    finaloutput = finaloutput.withColumn("netscore",col("netscore").cast(DoubleType))
      .withColumn("rank", row_number.over(Window.orderBy(desc("netscore"))
        .partitionBy(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)))
      .withColumn("netscore",col("netscore")/max(col("netscore"))
        .over(Window.partitionBy(STANDARD_COL_NAMES.ITEM_ID)))
      .drop("rn_x")
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("final_similar_items", "SimilarItemsEnsemble"), finaloutput)
    // The scratch copies are removed only after the final write, because finaloutput is still read
    // from them until then.
    HdfsUtils.delete(s"$tempDir")
  }
}
