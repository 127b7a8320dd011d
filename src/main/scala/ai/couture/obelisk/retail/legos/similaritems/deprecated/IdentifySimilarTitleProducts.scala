/*
 * Finds, for each item with a non-null title, the items in the same similar group level whose
 * stop-word-filtered titles score highest under WordSimilarity, and writes them to parquet. load
 * turns titles into comma-joined word phrases, doTransformations maps items and words to integer
 * ids, hands pair scoring to WordSimilarity, then maps ids back, ranks, caps and normalises the
 * scores. State passes between steps through the object's vars, so load must run before
 * doTransformations and that before save. Out-of-stock and option filters run only when their
 * HyperParams flags equal 1.
 */
package ai.couture.obelisk.retail.legos.similaritems.deprecated

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.functions.WordSimilarity
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.ml.algorithms.textprocessing.highlevel.RemoveStopWords
import ai.couture.obelisk.commons.utils.ClusterUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.similaritems.HyperParams
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.DataFrame

/**
 * This object is used to identify similar products using sourceTitle.
 * PreProcessing of sourceTitle is done and the most similar products
 * within the same similar group level are identified.
 *
 */
object IdentifySimilarTitleProducts extends ArgumentsSetterUtils with BaseBlocks {

  var prodTitles: DataFrame = _
  var prodAttributes: DataFrame = _
  var similarItems: DataFrame = _
  var productSimilarItemLevel: DataFrame = _
  /**
   * Per-item cap on kept neighbours, filled by setArguments with a gt(0) check.
   */
  var max_similar_items = 0

  /**
   * This method sets default and custom values for the hyper parameters
   */
  override def setArguments(): Unit = {
    max_similar_items = setArgument("max_similar_items", HyperParams.SimilarTitleProducts.MAX_SIMILAR_PRODUCTS,
      gt(0))
  }

  /**
   * This method is used for reading data from different datasources
   * and loading them for further processing
   */
  def load(): Unit = {
    prodAttributes = ParquetToDF.getDF(setInputPath("item_attributes_path", taskConfigs))
    // Runs of spaces become single commas so the later split on "," yields words; any comma
    // already in a title also splits there.
    prodTitles = prodAttributes.filter(col("title").isNotNull)
      .withColumn("titlephrase", regexp_replace(col("title"), "[ ]+", ","))
      .select(ITEM_ID, SIMILAR_GROUP_LEVEL, "titlephrase")
  }

  /**
   * This method consists of all business logic
   */
  def doTransformations(): Unit = {
    // Counted before stop-word removal and the empty-title filter, so it can exceed the rows that
    // finally get ids.
    val numberOfProducts = prodTitles.count().toInt
    prodTitles = prodTitles.withColumn("wordsarray", split(col("titlephrase"), ","))
    val stopWordsRemover: RemoveStopWords = new RemoveStopWords()
      .setInputColumn("wordsarray")
      .setOutputColumn("wordsprocessed")
    prodTitles = stopWordsRemover.removeStopWords(prodTitles)
      .filter(size(col("wordsprocessed")) > 0)
    // Ids are consecutive from 1 in ITEM_ID order; persisted because both the word explode and the
    // id mapper reuse it.
    val prodFlag = prodTitles
      .withColumn("sizesourcetitle", size(col("wordsprocessed")))
      .withColumn("id", row_number().over(Window.orderBy(ITEM_ID)))
      .persist()

    // rank gives equal words the same number, e.g. apple, apple, bag → 1, 1, 3, so words are
    // compared as integers; distinct drops a word repeated within one title.
    prodTitles = prodFlag.withColumn("words", explode(col("wordsprocessed")))
      .withColumn("pos", rank().over(Window.orderBy("words")).cast(IntegerType))
      .select("id", "pos")
      .distinct()
      .repartition(ClusterUtil.getMaxNumberOfExecutorCores)
      .persist()
    val result =
      new WordSimilarity().setItemColumn("id").setWordColumn("pos")
        .getSimilarItems(prodTitles, numberOfProducts, numberOfProducts)
    val mapper = prodFlag.select("id", ITEM_ID, SIMILAR_GROUP_LEVEL, "sizesourcetitle")
    // The first join attaches the source item, the second the similar item; only pairs in the same
    // group level remain. Ties on score go to the lower simid, and score is divided by the source
    // title's word count, e.g. 3 over 4 words gives 0.75.
    similarItems = result.join(broadcast(mapper), Seq("id"))
      .select(ITEM_ID, SIMILAR_GROUP_LEVEL, "simid", "score", "sizesourcetitle")
      .join(broadcast(mapper.select("id", ITEM_ID, SIMILAR_GROUP_LEVEL)
        .toDF("simid", SIMILAR_ITEM_ID, s"sim$SIMILAR_GROUP_LEVEL")), Seq("simid"), "inner")
      .filter(col(SIMILAR_GROUP_LEVEL) === col(s"sim$SIMILAR_GROUP_LEVEL"))
      .withColumn("simrank", row_number().over(Window.partitionBy(ITEM_ID).orderBy(col("score").desc, col("simid"))))
      .filter(col("simrank") <= max_similar_items)
      .withColumn(SIMILARITY_SCORE, round(col("score") / col("sizesourcetitle"), 6))
      .withColumn(SCORE_TYPE, lit(SCORE_TITLE))
      .select(SIMILAR_GROUP_LEVEL, ITEM_ID, SIMILAR_ITEM_ID, SIMILARITY_SCORE, SCORE_TYPE)
    // These flags come from HyperParams, not from task arguments.
    if (HyperParams.SimilarTitleProducts.FILTER_LIVE_RECOS_FLAG == 1) {
      similarItems = similarItems.transform(dropOutOfStockRecos(prodAttributes))
    }
    if (HyperParams.SimilarTitleProducts.OPTION_FILTER_FLAG == 1) {
      similarItems = similarItems.transform(optionFilter)
    }
  }

  /**
   * This method is used for saving all the outputs of the model to parquet
   */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("title_similar_items", "TitleSimilarItems", taskConfigs), similarItems)
  }
}
