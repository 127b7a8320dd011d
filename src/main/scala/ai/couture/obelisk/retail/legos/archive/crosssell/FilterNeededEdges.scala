/*
 * Filters scored item-to-similar-item edges down to the ones needed for clustering: both items
 * must be live and belong to the same similar-group level. Each item then keeps its
 * highest-netscore neighbours, and those scoring below a minimum are dropped. setArguments fills
 * the limits, load fills the two input frames, doTransformations combines them into outputDF and
 * save writes it, so they depend on running in that order.
 */
package ai.couture.obelisk.retail.legos.archive.crosssell

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.{DataFrame}
import org.apache.spark.sql.functions.{col, row_number}
import org.apache.spark.sql.expressions.Window
import ai.couture.obelisk.commons.Constants._

object FilterNeededEdges extends ArgumentsSetterUtils with BaseBlocks {

  var scoreDF: DataFrame = _
  var productOptionMapper: DataFrame = _
  var outputDF: DataFrame = _

  override def setArguments(): Unit = {
    // Defaults to 64 neighbours and a 0.1 score floor when the task config omits the keys.
    top = setArgument("top_many",64,args = taskConfigs)
    minscore = setArgument("minmum_score",0.1,args = taskConfigs)
  }

  var top: Int = _
  var minscore: Double   = _

  override def load(): Unit = {
    scoreDF           = ParquetToDF.getDF(setInputPath("similar_items_dataFrame",args=taskConfigs))
    // Only items with livestatus 1 survive, deduplicated so each item and group pair joins once;
    // an item missing here loses all its edges through the inner joins.
    productOptionMapper                     = ParquetToDF.getDF(setInputPath("product_option_mapper",args=taskConfigs))
      .filter(col("livestatus") === 1)
      .select("itemid", STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .distinct()
  }

  override def doTransformations(): Unit = {

    // row_number breaks netscore ties arbitrarily, so which tied edge lands at the cutoff is not
    // fixed.
    val rankwin=Window.partitionBy(STANDARD_COL_NAMES.ITEM_ID).orderBy(col("netscore").desc)

    // keep only edges whose two items share the same similar-group level
    val sameprods  = scoreDF
      .join(productOptionMapper.withColumnRenamed(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,STANDARD_COL_NAMES.BRICKID),STANDARD_COL_NAMES.ITEM_ID)
      .join( productOptionMapper.withColumnRenamed(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,"sp_brickid")
        .withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID,STANDARD_COL_NAMES.SIMILAR_ITEM_ID),STANDARD_COL_NAMES.SIMILAR_ITEM_ID)
      .filter(col("brickid")===col("sp_brickid"))
      .drop(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,"sp_brickid")
      .withColumnRenamed(STANDARD_COL_NAMES.BRICKID,STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)

    // The rank cut runs before the score floor and never backfills: an item with 70 same-group
    // neighbours keeps its top 64, and if 10 of those score under 0.1, only 54 remain.
    outputDF = sameprods
          .withColumn("rank",row_number().over(rankwin))
          .filter(col("rank")<=top)
          .select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,STANDARD_COL_NAMES.ITEM_ID,STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "netscore")
          .filter(col("netscore") >= minscore )
          .distinct()
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("necessory_edges_for_clustering","necessory_edges_for_clustering",args = taskConfigs),outputDF)
  }

}
