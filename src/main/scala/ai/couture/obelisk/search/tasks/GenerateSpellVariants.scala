/*
 * Turns a word list with product counts and token types into wrong-to-right word pairs. load fills
 * wordsDF, doTransformations builds wrong2RightWords from it, and save and test read that field,
 * so the calls must run in that order. Identity pairs, where the variant equals the right word,
 * pass every filter.
 */
package ai.couture.obelisk.search.tasks

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.token.WordVariantsGenerator
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{broadcast, col}

object GenerateSpellVariants extends ArgumentsSetterUtils with BaseBlocks {

  var wrong2RightWords: DataFrame = _
  var wordsDF: DataFrame = _

  def load(): Unit = {
    wordsDF =
      ParquetToDF.getDF(setInputPath("right_words", taskConfigs))
        .select("rightword", "distinct_products", "token_type")
  }

  def doTransformations(): Unit = {
    wrong2RightWords = wordsDF
      .transform(WordVariantsGenerator.generateSpellVariants("rightword"))

    val specialRightWords = wordsDF
      .filter(col("token_type").isin("comparator", "entity", "numerical_words"))
      .select(col("rightword").as("wrongword"), col("token_type").as("token_type_w"))

    // The left join leaves token_type_w null unless the variant is itself a comparator, entity or
    // numerical word, and such variants are dropped unless they equal their own right word.
    wrong2RightWords = wrong2RightWords
      .join(broadcast(specialRightWords), Seq("wrongword"), "left")
      .filter(col("token_type_w").isNull || col("wrongword") === col("rightword"))
      .drop("token_type_w", "token_type")

    //Wrong words which occur in more products than right word should not be in variants list
    val wrongWordCountsInCatalogue = wordsDF
      .select(col("rightword").as("wrongword"), col("distinct_products").as("distinct_products_w"))

    // For example, if the right word is in 50 products, a variant found in 40 products stays and
    // one found in 60 goes. A variant found in 1000 or more products also goes, whatever the right
    // word's count.
    wrong2RightWords = wrong2RightWords
      .join(wrongWordCountsInCatalogue, Seq("wrongword"), "left")
      .filter(col("distinct_products_w").isNull || //variant isn't in the products catalogue so it's a made up word
        col("distinct_products_w") < col("distinct_products") && col("distinct_products_w") < 1000 || //variant occurs in less products than the right word
        col("wrongword") === col("rightword")) //need to keep these for validation
      .drop("distinct_products", "distinct_products_w")
  }

  def save(): Unit =
    DFToParquet.putDF(
      setOutputPath("wrong_to_right_words_spell_variants", "wrong2RightWordsSpellVariants", taskConfigs))(wrong2RightWords)

  override def test(): Unit = {

    wrong2RightWords.persist()
    var testCases = Array(
      (wrong2RightWords.dropDuplicates("wrongword", "rightword").count == wrong2RightWords.count,
        "#T1: (wrongword, rightword) pairs have duplicates."),

      (wrong2RightWords.count > 0, "#T2: DF is empty")
    )

    // Adds one null check for each output column.
    wrong2RightWords.columns.foreach(c => {
      testCases :+= (wrong2RightWords.filter(col(c).isNull).count == 0, s"#T7: col: $c contains nulls")
    })

    runTestCases(testCases)
  }

}
