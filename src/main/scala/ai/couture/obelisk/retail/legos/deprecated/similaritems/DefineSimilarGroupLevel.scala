/*
 * Assigns each product a similar-item group key and writes it as parquet. load counts items per
 * hierarchy, doTransformations builds the key from that table, and save writes it, so the calls
 * must run in that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.similaritems

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object DefineSimilarGroupLevel extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * The comparison is strict, so a hierarchy with exactly 20 items still falls back to its L2
   * code.
   */
  val MIN_PRODUCTS = 20
  var prodAttributes:DataFrame =_
  var productSimilarItemLevel : DataFrame =_

  //loading
  def load ()= {

    // The window count puts each hierarchy's item total on every product row without collapsing
    // rows.
    prodAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH).select(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY,
      Constants.STANDARD_COL_NAMES.ITEM_ID,
      Constants.STANDARD_COL_NAMES.L2CODE)
      .withColumn(Constants.STANDARD_COL_NAMES.BRICKSIZE,count(Constants.STANDARD_COL_NAMES.ITEM_ID).over(Window.partitionBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)))
  }

  //transformation
  def doTransformations() = {

    // hierarchies with more than MIN_PRODUCTS items keep their own level, smaller ones fall back to the L2 code
    productSimilarItemLevel  = if(HdfsUtils.existPath("/Archive")) {
      prodAttributes.withColumn(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, when(col(Constants.STANDARD_COL_NAMES.BRICKSIZE) > MIN_PRODUCTS,
        concat_ws("_", array(col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY + ".*")))).otherwise(concat_ws("_", array(col(Constants.STANDARD_COL_NAMES.L2CODE)))))
        .drop(Constants.STANDARD_COL_NAMES.BRICKSIZE, Constants.STANDARD_COL_NAMES.L2CODE)
    }
    else{
      // Without /Archive, the hierarchy always forms the key, and the size and L2 columns stay in
      // the output.
      prodAttributes.withColumn(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,concat_ws("_", array(col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY + ".*"))))
    }

  }

  //write the data
  def save() ={
    // productSimilarItemLevel stays null until doTransformations has run.
    DFToParquet.putDF(s"${outputPath}/SimilarItemsLevelInfo", productSimilarItemLevel)
  }

}
