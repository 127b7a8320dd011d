/*
 * Cleans product titles into lists of words that are shared with other products, for use in
 * finding similar items. load reads item attributes from Parquet, doTransformations normalises
 * titles and brands, strips the brand from each title, removes stop words and keeps only words
 * seen more than once in the whole dataset, and save writes the item, group and word list to
 * Parquet. The shared fields mean the calls must run in the order load, doTransformations, save.
 */
package ai.couture.obelisk.retail.legos.similaritems.deprecated

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.ml.algorithms.textprocessing.highlevel.RemoveStopWords
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.functions._
import org.apache.spark.sql.expressions.Window
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils

import scala.collection.mutable.WrappedArray

object ProcessProductTitle extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * productAttributes is filled by load and read by doTransformations, which fills
   * productTitleMapRefined for save to write.
   */
  var productAttributes, productTitleMapRefined: org.apache.spark.sql.DataFrame = _

  override def load() = {
    // na.drop removes any row where one of the four selected columns is null.
    productAttributes = ParquetToDF.getDF(setInputPath("item_attributes_path", taskConfigs))
      .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.TITLE, STANDARD_COL_NAMES.BRANDNAME)
      .na.drop()
  }

  override def doTransformations(): Unit = {

    var productTitles =
      // Example: title "Nike Air Max 90 Shoes" with brand "Nike" becomes "air,max,shoes". The
      // brand is used as a regex, so it is also cut out from inside longer words.
      productAttributes
      .withColumn(STANDARD_COL_NAMES.TITLE, regexp_replace(lower(col(STANDARD_COL_NAMES.TITLE)), "[0-9]", ""))
      .withColumn(STANDARD_COL_NAMES.TITLE, regexp_replace(col(STANDARD_COL_NAMES.TITLE), "[^a-zA-Z]", " "))
      .withColumn(STANDARD_COL_NAMES.TITLE, regexp_replace(trim(col(STANDARD_COL_NAMES.TITLE)), "[ ]+", " "))
      .withColumn(STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(STANDARD_COL_NAMES.BRANDNAME)), "[0-9]", ""))
      .withColumn(STANDARD_COL_NAMES.BRANDNAME, regexp_replace(col(STANDARD_COL_NAMES.BRANDNAME), "[^a-zA-Z]", " "))
      .withColumn(STANDARD_COL_NAMES.BRANDNAME, regexp_replace(trim(col(STANDARD_COL_NAMES.BRANDNAME)), "[ ]+", " "))
      .withColumn(STANDARD_COL_NAMES.TITLE, regexp_replace(col(STANDARD_COL_NAMES.TITLE), col(STANDARD_COL_NAMES.BRANDNAME), lit(" ")))
      .withColumn(STANDARD_COL_NAMES.TITLE, regexp_replace(trim(col(STANDARD_COL_NAMES.TITLE)), "[ ]+", ","))
    productTitles = productTitles.withColumn("wordsarray", split(col(STANDARD_COL_NAMES.TITLE), ","))

    //Remove stop words
    val stopWordsRemover = new RemoveStopWords().setInputColumn("wordsarray").setOutputColumn("wordsprocessed")
    // Rows whose word array is empty after stop-word removal are dropped.
    productTitles = stopWordsRemover.removeStopWords(productTitles).filter(size(col("wordsprocessed")) > 0)

    val removeEmptyWords = udf((title: WrappedArray[String]) => title.filter(_.nonEmpty))
    val concatBrandToTitle = udf((titlearr: Seq[String], brandname: String) => brandname +: titlearr)

    productTitleMapRefined = productTitles
      .withColumn(STANDARD_COL_NAMES.TITLE, col("wordsprocessed"))
      .withColumn(STANDARD_COL_NAMES.TITLE, removeEmptyWords(col(STANDARD_COL_NAMES.TITLE)))
      .filter(size(col(STANDARD_COL_NAMES.TITLE)) > 0)
      .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.TITLE, STANDARD_COL_NAMES.BRANDNAME)
      .withColumn("word", explode(col(STANDARD_COL_NAMES.TITLE)))
      .withColumn("wordcount", count(col(STANDARD_COL_NAMES.ITEM_ID)).over(Window.partitionBy(col("word"))))
      .filter(col("wordcount") > 1)
      .groupBy(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.BRANDNAME)
      .agg(collect_list("word").as(STANDARD_COL_NAMES.TITLE))
      .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.TITLE)

  }

  override def save() {
    DFToParquet.putDF(setOutputPath("refined_product_titles", "refinedProductTitles", taskConfigs), productTitleMapRefined)
  }

}
