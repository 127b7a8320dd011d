/*
 * Fuses text and image similar-item scores into one ranked list of similar items per item, limited
 * to products live in one store's catalog. setArguments must run first, because the order list it
 * reads picks the score columns used later. load reads five Parquet inputs into shared fields and
 * cleans both score sets through initTransformSimilarityScoreData. doTransformations joins the two
 * score sets, scores and ranks the pairs, then adds brick details. save writes the result.
 */
package ai.couture.obelisk.retail.legos.deprecated.similaritems

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, desc, max, row_number}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.types.{DoubleType, StringType}

object MergeTextAndImage extends ArgumentsSetterUtils with BaseBlocks{
  /**
   * Shared between stages: load fills the inputs, doTransformations sets output, save reads it.
   */
  var textSim, imageSim, brickdata, prodAttrs, catalog, output : DataFrame = _
  /**
   * Suffixes for the score columns, so each entry must be "text" or "image". The first drives
   * netscore and the primary rank order, and the second breaks ties.
   */
  var order : Array[String] = _

  override def setArguments(): Unit = {
    val o = Array[String]()
    order = setArgument("order_of_consider", o, args = taskConfigs)
    // Stops the job before any input is loaded when fewer than two orders are given.
    if(order.length < 2){throw new NullPointerException("CTR:105 Argument order is empty")}
  }

  override def load(): Unit = {
    textSim = ParquetToDF.getDF(setInputPath("text_similarity",taskConfigs))
    textSim = initTransformSimilarityScoreData(textSim , "text")

      imageSim = ParquetToDF.getDF(setInputPath("image_similarity",taskConfigs))
    imageSim = initTransformSimilarityScoreData(imageSim , "image")

    brickdata = ParquetToDF.getDF(setInputPath("brick_details",taskConfigs)).select("l1code","l1name","l2name","l2code","brickname","similargrouplevel")
    // Only rows with livestatus 1 survive.
    prodAttrs = ParquetToDF.getDF(setInputPath("product_attibutes",taskConfigs)).filter(col("livestatus") === 1)
    // Catalog rows are limited to one store and deduplicated.
    catalog = ParquetToDF.getDF(setInputPath("store_catalog",taskConfigs)).filter(col("store") === "rilfnl").distinct()
  }

  /**
   * All Transformations must be applied here on the DataFrames that were loaded in the previous stage
   */
  override def doTransformations(): Unit = {
    // Maps each live item to its catalog rows through catalogid. The later inner join drops items
    // that have no entry here.
    val storeprod = prodAttrs.select("itemid","catalogid").distinct().join(catalog,"catalogid").drop("catalogid")

    // Fuse the text and image similarity scores
    output = textSim
        .join(imageSim, Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), "full_outer")
        .na.fill(0)
        .withColumn("scoretext", col("scoretext").cast(DoubleType))
        .withColumn("scoreimage", col("scoreimage").cast(DoubleType))
        .withColumn("netscore", col("score" + order(0)))
        // Normalize the scores by the highest score of each item
        .withColumn("netscore", col("netscore") / max(col("netscore"))
          .over(Window.partitionBy(Constants.STANDARD_COL_NAMES.ITEM_ID)))
        .withColumn("rank", row_number().over(Window.orderBy(desc("score" + order(0)),desc("score" + order(1)))
          .partitionBy(Constants.STANDARD_COL_NAMES.ITEM_ID,Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)))
        .select("similargrouplevel","itemid","similaritemid","netscore","rank")
        // Add brick details
        .join(brickdata, "similargrouplevel")
        // Keep only items that are live in the store catalog
        .join(storeprod,"itemid")
  }

  /**
   * Write the merged similar items to Parquet
   */
  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("similarsoutput","similarsoutput",taskConfigs), output)
  }

  /**
   * Keeps the highest score for each item and similar-item pair, then divides it by the maximum
   * for that item and group level, so scores 0.6 and 0.3 become 1.0 and 0.5. The group level is
   * cast to string so both sides share the join key type. The score column is renamed with the
   * algo suffix, so "text" gives scoretext.
   */
  def initTransformSimilarityScoreData(df : DataFrame, algo: String) : DataFrame = {
    // Rows without a similar item are removed before ranking.
    df.filter(col("similaritemid").isNotNull)
      .withColumn("similarityscore", col("similarityscore").cast(DoubleType))
      .withColumn("rn", row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID).orderBy(desc("similarityscore"))))
      .filter(col("rn")===1).drop("rn")
      .withColumn("similarityscore", col("similarityscore") / max("similarityscore")
        .over(Window.partitionBy(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)))
      .withColumn("similargrouplevel" , col("similargrouplevel").cast(StringType))
      .select("similargrouplevel","itemid","similaritemid","similarityscore")
      .withColumnRenamed("similarityscore","score" + algo)
  }
}
