/*
 * Counts, for each product a user has, the cheaper products of other, related bricks that the same
 * user also has. The two user tables are joined on the user id, and each pair is kept only if its
 * price is low enough, its brick differs and both brick ids share their first two characters. The
 * counts per brick, then their sums per product, are kept in fields that save writes out, so
 * doTransformations must run before save.
 */
package ai.couture.obelisk.retail.legos.archive.crosssellrecom

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{PRODUCTID, SIMILAR_GROUP_LEVEL, USERID}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.functions._

object GenerateScores extends ArgumentsSetterUtils with BaseBlocks {
  var user_prods : org.apache.spark.sql.DataFrame = _;
  var user_sp_prods : org.apache.spark.sql.DataFrame = _;
  var bricktotals : org.apache.spark.sql.DataFrame = _;
  var brickpartials : org.apache.spark.sql.DataFrame = _;
  /**
   * Fraction of the product price, e.g. limit 30 gives 0.3.
   */
  var lim : Double = 0.3;

  override def setArguments(): Unit = {
    // "limit" is given as a percentage of the product price
    lim = setArgument("limit", 30).toFloat/100
  }

  override def load(): Unit = {

    user_prods = ParquetToDF.getDF(setInputPath("user_prods", taskConfigs))

    user_sp_prods = ParquetToDF.getDF(setInputPath("user_sp_prods", taskConfigs))
  }

  override def doTransformations(): Unit = {
    val joinedtable = user_prods.join(user_sp_prods, USERID).select(SIMILAR_GROUP_LEVEL, PRODUCTID, "price", "sp_brickid", "sp_productid", "sp_price").distinct()
    // Price 1000 with lim 0.3 keeps sp_price up to 300. Spark substring is 1-based, so bricks
    // "AB12" and "AB34" match on their first two characters.
    bricktotals = joinedtable.filter(col("sp_price") <= col("price")*lim).filter(col(SIMILAR_GROUP_LEVEL) =!= col("sp_brickid")).filter(substring(col(SIMILAR_GROUP_LEVEL), 1, 2) === substring(col("sp_brickid"),1, 2))
      .groupBy(SIMILAR_GROUP_LEVEL, PRODUCTID,  "sp_brickid").agg(countDistinct("sp_productid").as("sp_count"))
    // Adds the counts over all bricks of one product, e.g. 3 and 2 give 5.
    brickpartials = bricktotals.groupBy(SIMILAR_GROUP_LEVEL, PRODUCTID).agg(sum("sp_count").as("productsum"))

  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("bricktotals","bricktotals",taskConfigs),bricktotals)
    DFToParquet.putDF(setOutputPath("brickpartials", "brickpartials", taskConfigs),brickpartials)
  }

}
