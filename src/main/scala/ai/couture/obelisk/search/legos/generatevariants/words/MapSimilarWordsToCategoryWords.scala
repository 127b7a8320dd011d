package ai.couture.obelisk.search.legos.generatevariants.words

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, desc, lit, row_number}

/**
 * This lego maps each `rightword` that is not itself a category word
 * to its most similar category word, kept in the `category_synonym` column.
 */

object MapSimilarWordsToCategoryWords extends ArgumentsSetterUtils with BaseBlocks {
  var rightWords: DataFrame = _
  var similarWords: DataFrame = _
  var categorySynonyms: DataFrame = _

  override def load(): Unit = {
    rightWords = ParquetToDF.getDF(setInputPath("right_words"))
    // Renamed so the similar word can be matched against category words and kept as the output
    // column.
    similarWords = ParquetToDF.getDF(setInputPath("similar_words"))
      .select(col("rightword"), col("simrightword").as("category_synonym"), col("score"))
  }

  /**
   * The inner join drops every pair whose similar word is not a category.
   */
  override def doTransformations(): Unit = {
    // find the words which are labelled as category
    var categoryWords = rightWords.filter(col("is_category"))
      .select("rightword")
    // join the similar words with category words
    val joinedSynonyms = similarWords.join(categoryWords,
      rightWords("rightword") === similarWords("category_synonym"), "inner")
      .drop(rightWords("rightword"))
    // filter out the words which are already category
    categoryWords = categoryWords.withColumn("check", lit("ok"))
    // The left join plus the null check on "check" drops pairs whose rightword is itself a
    // category, acting as an anti-join. When scores tie, row_number still ranks them distinctly,
    // so an arbitrary one of the tied rows is kept.
    categorySynonyms = joinedSynonyms.join(categoryWords, Seq("rightword"), "left")
      .filter(col("check").isNull).drop("check")
      // various words are mapped to each other we only keep the one with highest score
      .withColumn("row", row_number().over(Window.partitionBy("rightword").orderBy(desc("score"))))
      .filter(col("row") === 1).drop("row")

  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("category_synonyms", "CategorySynonyms"), categorySynonyms)
  }
}
