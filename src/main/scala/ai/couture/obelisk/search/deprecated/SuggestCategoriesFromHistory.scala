/*
 * Builds an "all tokens" table that maps each lookup word to a right token with L1/L3 categories,
 * and writes it as parquet. It draws on phrase data, word-analysis spellcheck results and several
 * right-word lists. load does all the work, so its results sit in the object's shared DataFrame
 * fields. doTransformations is empty, and save and test read r2x, which only load assigns, so load
 * must run before either of them.
 */
package ai.couture.obelisk.search.deprecated

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.Schemas.categorySchema
import org.apache.spark.sql.functions._

object SuggestCategoriesFromHistory extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Mutable fields shared across the lifecycle methods; each starts as null until the method that
   * assigns it has run.
   */
  var historyData, transposeDF, r2x, phrases, rightwords, wordWithCategories, corpusWordsCategoryPerformance: org.apache.spark.sql.DataFrame = _
  var primaryColumn, compareColumn: String = _
  var minCategoryPercentile, minL1Percentile: Int = _

  override def setArguments(): Unit = {
    // Each percentile passes its default (10 and 30) to setArgument.
    minCategoryPercentile = setArgument("min_category_percentile", 10)
    minL1Percentile = setArgument("min_l1_percentile", 30)
  }

  //Spellcheck correction, final raw output before further processing for all tokens(right words + wrong words)
  val structToArray = udf((entitiesStruct: Seq[org.apache.spark.sql.Row]) => {
    // Turns each category struct into a string pair, name first and then the number as text; for
    // example a struct (5, "shirts") becomes ["shirts", "5"].
    entitiesStruct
      .map(x => (x.getAs[String](1), x.getAs[Int](0))).map(x => Array(x._1, x._2.toString))
  })

  // Swaps the two struct fields so that they match categorySchema
  private val reorderStruct = udf((category: Seq[org.apache.spark.sql.Row]) => {
    category
      .map(x => (x.getInt(1), x.getString(0)))
  }, categorySchema)

  override def load(): Unit = {

    // Keeps only the l1l3 category attribute rows, with their values under "categories".
    transposeDF = ParquetToDF.getDF(setInputPath("transpose_catalogue_attributes"))
      .filter(col("attributename") === "l1l3category_en_string_mv")
      .withColumnRenamed("attributevalue", "categories")

    // colorGroup_string joins the leading digits of OPTION_CODE to the letters that follow them,
    // then lowercases the result; for example "123AB" gives "123_ab", and "AB12" gives "_ab"
    // because no digits lead.
    historyData = ParquetToDF.getDF(setInputPath("history_data"))
      .withColumn("search_term", lower(col("search_term")))
      .withColumn("colorGroup_string", lower(concat_ws(
        "_",
        regexp_extract(col("OPTION_CODE"), "[0-9]*", 0),
        regexp_extract(col("OPTION_CODE"), "([0-9]*)([a-zA-Z]*)", 2))))

    //Read the required files
    phrases = ParquetToDF.getDF(setInputPath("phrases"))
      .withColumnRenamed("phrase", "right_token")
      .select(col("phrasekey").as("rightword"), col("right_token"), col(L1L3_CATEGORY))
      .withColumn(L1L3_CATEGORY, structToArray(col(L1L3_CATEGORY)))
      .distinct()
      .withColumn("corpus_token", when(regexp_replace(col("right_token"), "\\W+", "") === col("rightword"), lit(true)).otherwise(lit(false)))
      .filter(col("corpus_token") === true)
      .withColumn("source", lit("phrase"))

    // The union is positional, so both sides must select rightword and then the category array in
    // the same order.
    rightwords = ParquetToDF.getDF(setInputPath("right_words"))
      .select(col("rightword"), col(L1L3_CATEGORY).as("catalogue_categories"))
      .union(
        ParquetToDF.getDF(setInputPath("phrases_before_category_filtering"))
          .select(col("phrase").as("rightword"), reorderStruct(col(L1L3_CATEGORY)).as("catalogue_categories"))
          .distinct()
      )

    // Removes words whose category array is empty; null arrays also fail the size check and are
    // dropped.
    rightwords = rightwords
      .filter(size(col("catalogue_categories")) > 0)
      .distinct()

    val rightwordsfiltered = ParquetToDF.getDF(setInputPath("right_words_filtered"))
      .select(col("rightword"), col(L1L3_CATEGORY).as("catalogue_categories"))

    // The customUnion brings in a third source, so rightwords now draws rows from three inputs.
    rightwords = customUnion(rightwords, rightwordsfiltered, "rightword", "catalogue_categories")

    // The column names are swapped: the analysed wrongword becomes the lookup key "rightword", and
    // its correction becomes right_token. corpus_token is true only when a word maps to itself.
    r2x = ParquetToDF.getDF(setInputPath("word_analysis_df"))
      .withColumn(L1L3_CATEGORY, structToArray(col(L1L3_CATEGORY)))
      .withColumnRenamed("rightword", "right_token")
      .select(col("wrongword").as("rightword"), col("right_token"), col(L1L3_CATEGORY), col("type"))
      .distinct()
      .withColumn("corpus_token", when(col("rightword") === col("right_token"), lit(true)).otherwise(lit(false)))

    //filter data for which we could not find a correct right token
    r2x = r2x.filter(col("type") === "rightword" || col("type") === "category_corrected")
    // The left join followed by the not-null filter keeps only keys that have categories in
    // rightwords. dropDuplicates then keeps one arbitrary row per key and token pair.
    r2x = r2x.join(rightwords, Seq("rightword"), "left")
      .filter(col("catalogue_categories").isNotNull)
      .drop("catalogue_categories")
      .dropDuplicates("rightword", "right_token")
      .withColumn("source", lit("words"))

    // Phrase rows are kept only when right_token with non-word characters removed equals its
    // phrasekey, so "t-shirt" with key "tshirt" is kept.
    r2x = customUnion(phrases.withColumn("type", lit("phrase")), r2x, "rightword", L1L3_CATEGORY)
      .withColumnRenamed(L1L3_CATEGORY, "couture_categories")

    //filtering out for rightword as empty string or right token as empty string as it was creating problems in search
    r2x = r2x.filter(col("rightword") =!= "" && col("right_token") =!= "")
  }

  /**
   * Left empty; every step already happens in load.
   */
  override def doTransformations(): Unit = {
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("all_tokens", "AllTokens"), r2x)
  }

  override def test(): Unit = {
    // Each entry pairs a condition with its label, and every count starts its own Spark job over
    // the DataFrame.
    val test_cases = Array(
      (r2x.count != 0, "#T1: All Tokens Dataframe not empty"),
      (r2x.filter(col("rightword") === "").count == 0, "#T2: No empty right words"),
      (r2x.filter(col("right_token") === "").count == 0, "#T3: No empty right tokens"),
      (r2x.groupBy("rightword", "right_token").count.filter("count > 1").count == 0, "#T4, No Duplicates in all tokens dataframe"),
      (r2x.groupBy("rightword").count.filter("count > 1").count == 0 &&
        r2x.groupBy("rightword", "right_token").count.filter("count > 1").count == 0, "#T5: No wrong word mapped to two right words"),
      (wordWithCategories.count != 0, "#T6: History Words Categories Interaction Dataframe not empty"),
      (wordWithCategories.filter(col("count") <= 0).count == 0, "#T7: All words in history dataframe have non zero count"),
      (wordWithCategories.groupBy("word").count.filter("count > 1").count == 0, "#T8: No duplicate words in history dataframe"),
      (wordWithCategories.filter(size(col("history_interacted_categories")) === 0).count == 0, "#T9: All words have atlesast some interacted category associated"),
      (wordWithCategories.filter(col("word") === "").count == 0, "#T10: No empty words in history dataframe"),
      (wordWithCategories.filter(col("word").rlike("\\W+")).count == 0, "#T11: No special characters and phrases in words in history dataframe")
    )
    runTestCases(test_cases)
  }
}
