/*
 * Finds lexicon-similar items for each item from its attribute columns and writes them to parquet
 * with scores scaled per item. The mutable fields carry data between stages, so load must run
 * before doTransformations and doTransformations before save. Load packs the attribute columns
 * into a features array. The transformation scores candidate pairs with LexiconSimilarity, keeps
 * positive scores and normalises them. Two flag-controlled filters may then drop out-of-stock
 * recommendations or apply the option filter.
 */
package ai.couture.obelisk.retail.legos.similaritems.deprecated

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.functions.LexiconSimilarity
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos._
import ai.couture.obelisk.retail.legos.similaritems.HyperParams.SimilarLexiconProducts
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object IdentifySimilarLexiconProducts extends ArgumentsSetterUtils with BaseBlocks {

  var prodFeatureVector, prodAttributes, similarItems: DataFrame = _
  var max_similar_items: Int = _

  override def setArguments(): Unit = {
    // The value must be greater than zero; without a configured value it comes from the
    // hyperparameter default.
    max_similar_items = setArgument(
      "max_similar_items",
      SimilarLexiconProducts.MAX_FETCH_RECOS,
      gt(0.0)
    )
  }

  override def load(): Unit = {

    prodAttributes = ParquetToDF.getDF(
      setInputPath(
        "item_attributes_path",
        taskConfigs
      )
    )

    // Every column except the id, group and category columns becomes a feature, so an input with
    // only those columns makes head throw.
    val KEY_FEATURE_COLS = prodAttributes.columns.filterNot(
      x => Array(ITEM_ID, SIMILAR_GROUP_LEVEL,
        L1CODE, L2CODE, BRICKNAME) contains x)

    prodAttributes = prodAttributes.withColumn("features", array(KEY_FEATURE_COLS.head, KEY_FEATURE_COLS.tail: _*))
  }

  override def doTransformations(): Unit = {

    val simGenerator = new LexiconSimilarity()
      .setItemColumn(ITEM_ID)
      .setBrickColumn(SIMILAR_GROUP_LEVEL)
      .setFeaturesColumn(FEATURES)

    // Keeping only positive scores makes each item's maximum positive, so the division below never
    // divides by zero.
    val similarProducts = simGenerator.fetchNSimilar(max_similar_items, prodAttributes).filter(col("score") > 0)

    val productWindow = Window.partitionBy(ITEM_ID)

    similarItems = similarProducts
      .withColumn(SIMILARITY_SCORE, round(col("score") / max("score").over(productWindow), 3))
      .withColumn(SCORE_TYPE, lit(SCORE_LEXICON))
      .withColumnRenamed(s"sim$ITEM_ID", SIMILAR_ITEM_ID)
      .select(SIMILAR_GROUP_LEVEL, ITEM_ID, SIMILAR_ITEM_ID, SIMILARITY_SCORE, SCORE_TYPE)

    if (SimilarLexiconProducts.FILTER_LIVE_RECOS_FLAG == 1) {
      similarItems = similarItems.transform(dropOutOfStockRecos(prodAttributes))
    }
    if (SimilarLexiconProducts.OPTION_FILTER_FLAG == 1) {
      similarItems = similarItems.transform(optionFilter)
    }
  }

  override def save(): Unit = {
    DFToParquet
      .putDF(
        setOutputPath(
          "lexicon_similar_items",
          "LexiconSimilarItems",
          taskConfigs
        ),
        similarItems
      )
  }

}
