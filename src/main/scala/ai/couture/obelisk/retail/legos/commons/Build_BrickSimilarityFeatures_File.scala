/*
 * Builds one feature row per brick id found among live products, keeping a brick's existing
 * settings where they exist. load fills three DataFrame fields, doTransformations reads them and
 * sets newBrickSimilarityFeatures, and save writes that result. The calls must run in that order,
 * since every field is null until assigned.
 */
package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.{BRICK_DETAILS_PATH, BRICK_VALID_ATTRIBUTES_PATH, PRODUCTS_LEGOS_PATH}
import ai.couture.obelisk.commons.io.{CSVToDF, DFToCSV, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils

/** Rebuilds the brick valid attributes file for all live bricks, filling in default numerical and categorical features.
  */

object Build_BrickSimilarityFeatures_File extends ArgumentsSetterUtils with BaseBlocks {
  var brickSimilarityFeatures:DataFrame = _
  var prodAttributesFeatures:DataFrame = _
  var brickDetails:DataFrame = _
  var newBrickSimilarityFeatures:DataFrame = _

  def load():Unit = {
    brickSimilarityFeatures = CSVToDF.getDF(BRICK_VALID_ATTRIBUTES_PATH).select(Constants.STANDARD_COL_NAMES.BRICKID, "softfilter", Constants.STANDARD_COL_NAMES.ORDINAL, "numerical", "softsort", Constants.STANDARD_COL_NAMES.CATEGORICAL)
    // Live products carry the brick id as the similar-group level; distinct keeps one row per id,
    // and this set decides which rows the output has.
    prodAttributesFeatures = ParquetToDF.getDF(s"${PRODUCTS_LEGOS_PATH}Live").withColumnRenamed(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,Constants.STANDARD_COL_NAMES.BRICKID).select(Constants.STANDARD_COL_NAMES.BRICKID).distinct()
    // toDF renames by position, so the six selected columns must stay in the same order as the six
    // target names.
    brickDetails = ParquetToDF.getDF(BRICK_DETAILS_PATH).select("L1_CODE","L1_NAME","L2_CODE","L2_NAME","P_CODE","P_NAME").toDF(Constants.STANDARD_COL_NAMES.L1CODE,Constants.STANDARD_COL_NAMES.L1NAME,Constants.STANDARD_COL_NAMES.L2CODE,Constants.STANDARD_COL_NAMES.L2NAME,Constants.STANDARD_COL_NAMES.BRICKID,Constants.STANDARD_COL_NAMES.BRICKNAME)

  }

  def doTransformations():Unit = {
    val default_categorical = "colorfamily;pricebucket;styletype;brandname"
    val default_numerical = "pricepercentile"

    // Left joins keep every live brick id even without details or earlier features, leaving those
    // columns null; only numerical and categorical then get defaults, so a new brick gets
    // pricepercentile plus the four default categorical names.
    newBrickSimilarityFeatures = prodAttributesFeatures.join(brickDetails, Seq(Constants.STANDARD_COL_NAMES.BRICKID), "left").join(brickSimilarityFeatures, Seq(Constants.STANDARD_COL_NAMES.BRICKID), "left").na.fill(default_numerical, Seq("numerical")).na.fill(default_categorical, Seq(Constants.STANDARD_COL_NAMES.CATEGORICAL)).select(Constants.STANDARD_COL_NAMES.BRICKID,Constants.STANDARD_COL_NAMES.L2CODE,Constants.STANDARD_COL_NAMES.L1CODE,Constants.STANDARD_COL_NAMES.BRICKNAME,Constants.STANDARD_COL_NAMES.L2NAME,Constants.STANDARD_COL_NAMES.L1NAME,"softfilter",Constants.STANDARD_COL_NAMES.ORDINAL,"numerical","softsort",Constants.STANDARD_COL_NAMES.CATEGORICAL)

  }

  def save():Unit = {
    // Write a single part file to a temp folder, then move it over the original file
    DFToCSV.putDF(s"${BRICK_VALID_ATTRIBUTES_PATH}_temp", newBrickSimilarityFeatures.repartition(1))
    val file_path = HdfsUtils.getListOfFiles(s"${BRICK_VALID_ATTRIBUTES_PATH}_temp").tail.head
    // The part-* pattern relies on the single partition above producing exactly one part file to
    // move.
    HdfsUtils.rename(s"${BRICK_VALID_ATTRIBUTES_PATH}_temp/part-*", BRICK_VALID_ATTRIBUTES_PATH)

  }

}
