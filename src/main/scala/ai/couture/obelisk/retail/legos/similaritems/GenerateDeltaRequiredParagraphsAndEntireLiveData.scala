/*
 * Builds one text paragraph per item and similar-group level from product attributes, and finds
 * the paragraphs that have no stored embedding yet. load reads the attributes and attaches each
 * catalog id's mapped store, optionally keeping only live rows and dropping excluded stores.
 * doTransformations turns the chosen columns into phrases, joins them into a paragraph and
 * left-joins that against the already encoded paragraphs. save writes both results. The steps
 * share state through the object's mutable fields, so setArguments, load, doTransformations and
 * save must run in that order.
 */
package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.DFToParquet.putDF
import ai.couture.obelisk.commons.io.ParquetToDF.getDF
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.io.HdfsUtils.{existPath, delete}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType

object GenerateDeltaRequiredParagraphsAndEntireLiveData extends ArgumentsSetterUtils with BaseBlocks {
  var prodAttributes: DataFrame = _
  var encodedParagraphs: DataFrame = _
  var requiredParagraphsToEncode: DataFrame = _
  var joinedDF: DataFrame = _
  var catalogIDMappedStoreDF: DataFrame = _
  var isLiveProducts: Boolean = false
  var sentenceFormationRequiredCols: Array[String] = _
  var colonFormationRequiredCols: Array[String] = _
  var finalFeatures: Array[String] = _
  var excludeStoreProducts: Array[String] = _

  /** sets the arguments
   */
  override def setArguments(): Unit = {
    //setting the arguments
    isLiveProducts = setArgument("for_live_products", false)
    sentenceFormationRequiredCols = setArgument("sentence_formation_required_cols", Constants.SENTENCE_FORMATION_REQUIRED_COLS)
    colonFormationRequiredCols = setArgument("colon_required_cols", Constants.COLON_FORMATION_REQUIRED_COLS)
    excludeStoreProducts = setArgument("exclude_store_products_list", Array("ajioStreet"))
  }

  def load(): Unit = {
    // Clears the temp path before anything is read.
    if (existPath(setInputPath("temp_path"))) delete(setInputPath("temp_path"))
    prodAttributes = getDF(setInputPath("item_attributes_path")).filter(col(ITEM_ID).isNotNull &&
      col(SIMILAR_GROUP_LEVEL).isNotNull)
    catalogIDMappedStoreDF=getDF(setInputPath("catalogid_mapped_store_path"))
    catalogIDMappedStoreDF.persist()
    // A left join keeps every attribute row. If a catalog id maps to several stores the rows
    // multiply, but the dropDuplicates on item and group later collapses them.
    prodAttributes=prodAttributes.join(catalogIDMappedStoreDF.select(CATALOGID,"mapped_store"),Seq(CATALOGID),"left")
    if (isLiveProducts) {
       prodAttributes = prodAttributes.filter(col("livestatus") === 1)
    }
    // Rows whose catalog id had no match get a null mapped_store; they are in no excluded store,
    // so they are kept.
    if(excludeStoreProducts.length>0){
      prodAttributes=prodAttributes.filter(col("mapped_store").isNull || !col("mapped_store").isin(excludeStoreProducts:_*))
    }
    encodedParagraphs = getDF(setInputPath("encoded_paragraphs"))
      .withColumn(SIMILAR_GROUP_LEVEL,col(SIMILAR_GROUP_LEVEL).cast(StringType))
  }

  def doTransformations(): Unit = {
    // turn each attribute value into a sentence or a "name : value" phrase
    for (x <- sentenceFormationRequiredCols) {
      // For a column named color with value red this gives "the color of the product is red . ". A
      // null value stays null.
      prodAttributes = prodAttributes.withColumn(x, when(col(x).isNotNull, concat(lit("the "), lit(x),lit(" of the product is "), col(x), lit(" . "))).otherwise(col(x)))
    }
    for (x <- colonFormationRequiredCols) {
      // With the same input this gives "color : red . ".
      prodAttributes = prodAttributes.withColumn(x, when(col(x).isNotNull, concat(lit(x),lit(" : "), col(x), lit(" . "))).otherwise(col(x)))
    }
    // Colon phrases come first in the paragraph. At least one column must be configured, because
    // head on an empty array throws.
    finalFeatures = colonFormationRequiredCols ++ sentenceFormationRequiredCols
    prodAttributes = prodAttributes.withColumn("final_features", array(finalFeatures.head,finalFeatures.tail: _*))
    prodAttributes = prodAttributes.select(col(SIMILAR_GROUP_LEVEL), col(ITEM_ID), col("final_features"),col("livestatus"),col(CATALOGID),col("mapped_store"))
    // concat_ws skips null entries, so missing attributes just drop out. An item with every
    // attribute null gets "", which the length filter below removes.
    prodAttributes = prodAttributes.withColumn("paragraph", concat_ws("", col("final_features")))
    prodAttributes = prodAttributes.select(col(SIMILAR_GROUP_LEVEL), col(ITEM_ID), col("paragraph"),col("livestatus"))
      .filter(length(trim(col("paragraph"))) > 0).dropDuplicates(ITEM_ID,SIMILAR_GROUP_LEVEL)
    // count runs the whole plan only to print the total.
    println("final count is",prodAttributes.count())

    prodAttributes.persist()
    // Deduplicating on paragraph means each item row matches at most one embedding row.
    joinedDF = prodAttributes.join(encodedParagraphs.select(col("paragraph"), col("paragraph_embedding")).dropDuplicates("paragraph"), Seq("paragraph"), "left")
    // A null embedding after the left join means the paragraph text was never encoded.
    requiredParagraphsToEncode = joinedDF.filter(col("paragraph_embedding").isNull)
    requiredParagraphsToEncode.persist()
  }

  def save(): Unit = {
    putDF(setOutputPath("live_data_path","EntireLiveDataParagraphs"), prodAttributes, partitionColumn = SIMILAR_GROUP_LEVEL)
    // distinct writes each paragraph once per group level, even when many items share it.
    putDF(setOutputPath("non_encoded_paragraphs_path","nonEncodedParagraphs"), requiredParagraphsToEncode.select(col(SIMILAR_GROUP_LEVEL), col("paragraph")).distinct(), partitionColumn = SIMILAR_GROUP_LEVEL)
  }
}
