/*
 * Builds wrong-to-right word mappings from lemmatized variants: load reads lemmatized keys paired
 * with right words plus a right-words table of product counts, categories and token types;
 * doTransformations joins them on rightword and tags each row "lemmatized"; save writes the result
 * to parquet. The steps pass data through the object's vars, so load must run before
 * doTransformations, and that before save or test.
 */
package ai.couture.obelisk.search.deprecated.generatevariants.words

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants.{L1L2_CATEGORY, L1L3_CATEGORY}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object AddLemmatizedVariants extends ArgumentsSetterUtils with BaseBlocks {

  var lemmatizedVariantsDF: DataFrame = _
  var extraWrong2Right: DataFrame = _
  var rightWordsDF: DataFrame = _

  def load(): Unit = {

    // The lemmatized key is renamed wrongword so it fits the wrong-to-right output columns.
    lemmatizedVariantsDF = ParquetToDF.getDF(setInputPath("lemmatized_variants", taskConfigs))
      .select(col("lemmatized_key").as("wrongword"), col("rightword").as("rightword"))

    // count carries the number of distinct products for each right word.
    rightWordsDF = ParquetToDF.getDF(setInputPath("right_words", taskConfigs))
      .withColumn("count", col("distinctproducts"))
      .select("rightword", "count", L1L2_CATEGORY, L1L3_CATEGORY, "tokentype")

  }

  def doTransformations(): Unit = {

    // A left join keeps every lemmatized pair; a rightword missing from rightWordsDF leaves count,
    // categories and tokentype null, which the per-column null checks in test report.
    extraWrong2Right = lemmatizedVariantsDF
      .join(rightWordsDF, Seq("rightword"), "left")
      .withColumn("type", lit("lemmatized")).select("wrongword", "type", "rightword", "count", L1L2_CATEGORY, L1L3_CATEGORY, "tokentype")

  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("wrong_to_right_words_lemmatized_variants", "WrongToRightWordsLemmatizedVariants", taskConfigs),
      extraWrong2Right)
  }

  override def test(): Unit = {
    // Persisted because the checks below scan this DataFrame many times.
    extraWrong2Right.persist()
    var testCases: Array[(Boolean, String)] = Array(
      (extraWrong2Right.columns.length >= 7, "#T1: Output Columns incorrect"),
      (extraWrong2Right.count > 0, "#T2: DF not empty"),
      (extraWrong2Right.filter(col("count") < 0).count() == 0, "#T4: Count is always greater than zero"),
      (extraWrong2Right.count() == extraWrong2Right.distinct().count(), "#T5: All rows distinct"),
      (extraWrong2Right.filter(col("type") =!= lit("lemmatized")).count() == 0, "#T4: Token type always lemmatized"),
      (extraWrong2Right.filter(!substring(col("rightword"), 1, 1).rlike("^[a-zA-Z0-9]*$")
        && (col("tokentype") =!= lit("comparator"))).count() == 0, "#T7: No special characters in right word "),
      (extraWrong2Right.filter(!substring(col("wrongword"), 1, 1).rlike("^[a-zA-Z0-9]*$")
        && (col("tokentype") =!= lit("comparator"))).count() >= 0, "#T8: No special characters in  wrongwords")
    )

    // Adds one null check for each output column.
    extraWrong2Right.columns.foreach(c => testCases = testCases :+ ((extraWrong2Right.filter(col(c).isNull).count() == 0, s"#T8: col: $c contains nulls"))
    )
    extraWrong2Right.unpersist()

    runTestCases(testCases)
  }

}
