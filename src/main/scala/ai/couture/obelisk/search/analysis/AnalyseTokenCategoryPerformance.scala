/*
 * Builds a per-token report that compares each token's catalogue categories with its test
 * categories and with the categories users interacted with in history. load assembles r2x from
 * analysed word variants plus corpus phrases, kept only where a catalogue category exists, and
 * also builds the rightwords lookup and the stopword list. doTransformations joins history
 * interactions and catalogue categories onto r2x, computes overlap counts and ratios with the
 * UDFs, and removes stopwords. save writes the report as Parquet, JSON and a numbers-only CSV,
 * plus r2x itself. The methods share state only through the object's vars, so load must run before
 * doTransformations, and that before save.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToCSV, DFToJSON, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.Schemas
import ai.couture.obelisk.search.util.Persist.persistToHDFS
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.functions._
import ai.couture.obelisk.commons.sql.UnionFunctions._

object AnalyseTokenCategoryPerformance extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Token rows where "rightword" holds the analysed word and "right_token" its target, plus test
   * categories, variant_type, corpus_token and source; built in load and written unchanged by
   * save.
   */
  var r2x: DataFrame = _
  /**
   * Maps each word to its catalogue category array; it filters r2x in load and is broadcast-joined
   * in doTransformations.
   */
  var rightwords: DataFrame = _
  var phrases: DataFrame = _
  /**
   * History words with their interacted categories and counts, left-joined onto r2x.
   */
  var wordWithCategories: DataFrame = _
  var corpusWordsCategoryPerformance: DataFrame = _
  /**
   * Holds a single "stopword" column, used for the anti-join at the end of doTransformations.
   */
  var stopwords: DataFrame = _
  // Arguments
  var testCategoriesColumn: String = _

  /**
   * Keeps the history entries, with their counts, whose name (field 1) also appears among the
   * catalogue names; e.g. catalogue names {a, b} and history [(5,a),(2,c)] give [(5,a)].
   */
  def commonHistoryCategories: UserDefinedFunction =
    udf((catalogue: Seq[Row], history: Seq[Row]) => {
      val categoryNames = catalogue.map(_.getString(1)).toSet
      history.filter(row => categoryNames.contains(row.getString(1)))
    }, Schemas.categorySchema)

  /**
   * Keeps the catalogue entries whose name is the first element of some test-category array (the
   * [name, value] form from structToArray), typed with the float schema so countProductsFloat can
   * sum field 0.
   */
  def coutureInCatalogue: UserDefinedFunction =
    udf((catalogue: Seq[Row], couture: Seq[Seq[String]]) => {
      val categoryNames = couture.map(_.head).toSet
      catalogue.filter(row => categoryNames.contains(row.getString(1)))
    }, Schemas.categorySchemaFloat)

  /**
   * Same filter as coutureInCatalogue but typed with the integer schema for countProducts;
   * doTransformations passes history arrays in the catalogue position.
   */
  def coutureInCatalogueInt: UserDefinedFunction =
    udf((catalogue: Seq[Row], couture: Seq[Seq[String]]) => {
      val categoryNames = couture.map(_.head).toSet
      catalogue.filter(row => categoryNames.contains(row.getString(1)))
    }, Schemas.categorySchema)

  /**
   * Keeps history entries whose name is in both the catalogue and the test names; e.g. history
   * [(5,a),(3,b)], catalogue {a,b} and test {a} give [(5,a)].
   */
  def coutureInCatalogueScoredByHistory: UserDefinedFunction =
    udf((couture: Seq[Seq[String]], catalogue: Seq[Row], history: Seq[Row]) => {
      val categoryNamesCatalogue = catalogue.map(_.getString(1)).toSet
      val categoryNamesCouture = couture.map(_.head).toSet
      val categoryNames = categoryNamesCatalogue.intersect(categoryNamesCouture)
      history.filter(row => categoryNames.contains(row.getString(1)))
    }, Schemas.categorySchema)

  /**
   * Sums field 0 as Int, so an empty array gives 0; countProductsFloat does the same with
   * getFloat.
   */
  val countProducts: UserDefinedFunction = udf((categories: Seq[Row]) => categories.map(row => row.getInt(0)).sum)

  val countProductsFloat: UserDefinedFunction = udf((categories: Seq[Row]) => categories.map(row => row.getFloat(0)).sum)

  /**
   * Keeps the string arrays whose first element names a category in categoriesAll, the same logic
   * as commonCoutureCategories.
   */
  val extractOverIdentifiedCategories: UserDefinedFunction = udf((categoriesAll: Seq[Row], categories: Seq[Seq[String]]) => {
    val categoryNames = categoriesAll.map(_.getString(1)).toSet
    categories.filter(row => categoryNames.contains(row.head))
  })

  /**
   * Gives common_couture, the test-category arrays whose name (head) is also a catalogue category
   * name.
   */
  val commonCoutureCategories: UserDefinedFunction = udf((catalogue: Seq[Row], couture: Seq[Seq[String]]) => {
    val categoryNames = catalogue.map(_.getString(1)).toSet
    couture.filter(row => categoryNames.contains(row.head))
  })

  /**
   * Sums the second element of each array parsed as Int, e.g. [["a","3"],["b","4"]] gives 7; a
   * non-numeric element makes toInt throw.
   */
  val countProductsFromRetrieved: UserDefinedFunction = udf((categories: Seq[Seq[String]]) => categories.map(_ (1).toInt).sum)

  /**
   * Totals the history counts (field 0) over categories that appear in the catalogue; this is the
   * divisor for couture_in_catalogue_scored_by_history.
   */
  val countHistoryInteractionsInCatalogue: UserDefinedFunction = udf((catalogue: Seq[Row], history: Seq[Row]) => {
    val categoryNamesCatalogue = catalogue.map(_.getString(1)).toSet
    history.filter(row => categoryNamesCatalogue.contains(row.getString(1))).map(_.getInt(0)).sum
  })

  /**
   * Turns each struct (value at field 0, name at field 1) into a string array [name, value] so
   * later UDFs can match on head; e.g. (0.4, "x") becomes ["x", "0.4"].
   */
  val structToArray: UserDefinedFunction = udf((entitiesStruct: Seq[Row]) => {
    entitiesStruct
      .map(x => (x.getAs[String](1), x.getAs[Any](0)))
      .map(x => Array(x._1, x._2.toString))
  })

  override def setArguments(): Unit = {

    // Names the test-category column read from word_analysis_df; phrase categories are renamed
    // into it so both sources line up in the union.
    testCategoriesColumn = setArgument("test_categories_column", "l1l3category_en_string_mv")
  }

  /** *
   * Load (or read) all inputs that the Block needs
   *
   */
  def load(): Unit = {

    wordWithCategories = ParquetToDF
      .getDF(setInputPath("history_words_categories_interaction"))

    // Only rows flagged 1 count as stopwords.
    stopwords = CSVToDF
      .getDF(setInputPath("stopwords"))
      .filter(col("stopword") === 1)
      .select(col("word").alias("stopword"))

    // Keeps a phrase only when stripping its non-word characters gives its key, e.g. "t shirt"
    // becomes "tshirt" and matches key "tshirt"; the filter leaves corpus_token true on every
    // phrase row.
    phrases = ParquetToDF
      .getDF(setInputPath("phrases"))
      .withColumnRenamed("phrase", "right_token")
      .select(col("phrase_key").as("rightword"), col("right_token"), col(L1L3_CATEGORY))
      .distinct()
      .withColumn("corpus_token",
        when(regexp_replace(col("right_token"), "\\W+", "") === col("rightword"), lit(true)).otherwise(lit(false)))
      .filter(col("corpus_token") === true)
      .withColumn("source", lit("phrase"))

    // The union is positional, so the phrase select must keep the rightword, catalogue_categories
    // order.
    rightwords = ParquetToDF
      .getDF(setInputPath("right_words"))
      .select(col("rightword"),
        col(L1L3_CATEGORY).as("catalogue_categories"))

      .union(ParquetToDF
        .getDF(setInputPath("phrases_before_category_filtering"))
        .select(col("phrase").as("rightword"),
          col(L1L3_CATEGORY).as("catalogue_categories"))
        .distinct())

    // Drops rows whose category array is empty or null, since size of null never passes > 0, and
    // then removes exact duplicates.
    rightwords = rightwords
      .filter(size(col("catalogue_categories")) > 0)
      .distinct()

    val rightwordsfiltered = ParquetToDF
      .getDF(setInputPath("right_words_filtered"))
      .select(col("rightword"),
        col(L1L3_CATEGORY).as("catalogue_categories"))

    // Rows from right_words_filtered are merged after the size filter, so they are not checked by
    // it.
    rightwords = customUnion(rightwords, rightwordsfiltered)("rightword", "catalogue_categories")

    // Columns are swapped: wrongword becomes "rightword" and the old rightword becomes
    // "right_token", so each row maps an analysed word to its target; corpus_token marks words
    // that are their own target.
    r2x = ParquetToDF
      .getDF(setInputPath("word_analysis_df"))
      .withColumnRenamed("rightword", "right_token")
      .select(col("wrongword").as("rightword"), col("right_token"), col(testCategoriesColumn), col("variant_type"))
      .distinct()
      .withColumn("corpus_token", when(col("rightword") === col("right_token"), lit(true)).otherwise(lit(false)))

    // Only plain right words and category-corrected variants go on.
    r2x = r2x
      .filter(col("variant_type").isin("rightword", "category_corrected"))

    // The left join plus the not-null filter keeps only words found in rightwords. Several
    // category rows per word can multiply matches, and dropDuplicates keeps one arbitrary row per
    // (rightword, right_token) pair.
    r2x = r2x
      .join(rightwords, Seq("rightword"), "left")
      .filter(col("catalogue_categories").isNotNull)
      .drop("catalogue_categories")
      .dropDuplicates("rightword", "right_token")
      .withColumn("source", lit("words"))

    // this merge is to combine phrases-category dataframe (phrases), right tokens-category dataframe (r2x)
    r2x = customUnion(
      phrases
        .withColumn("variant_type", lit("phrase"))
        .withColumnRenamed(L1L3_CATEGORY, testCategoriesColumn),
      r2x
    )(
      "rightword",
      testCategoriesColumn)
      .transform(persistToHDFS)

  }

  /** *
   * Do all the transformations inside this method
   *
   *
   */
  def doTransformations(): Unit = {

    // TODO: optimise this logic better
    val dataset = r2x
      .join(wordWithCategories, wordWithCategories("word") === r2x("right_token") || (wordWithCategories("word") === r2x("rightword") && r2x("variant_type") === "category_corrected") , "left")
      .drop(wordWithCategories("word"))
      .withColumnRenamed("rightword", "word")

    // fill in missing history categories and counts, and turn the test categories into string arrays
    corpusWordsCategoryPerformance = dataset
      .withColumn("history_interacted_categories",
        when(col("history_interacted_categories").isNull,
          typedLit[Seq[(Int, String)]](Nil).cast(Schemas.categorySchema)).otherwise(col("history_interacted_categories")))
      .withColumn("count", when(col("count").isNull, lit(0)).otherwise(col("count")))
      .withColumn(testCategoriesColumn, structToArray(col(testCategoriesColumn)))

    // attach the catalogue categories of each word
    corpusWordsCategoryPerformance = corpusWordsCategoryPerformance
      .join(broadcast(rightwords), corpusWordsCategoryPerformance("word") === rightwords("rightword"))
      .drop(rightwords("rightword"))
      .dropDuplicates("word", "right_token")


    // overlaps of the catalogue categories with the test and history categories, and their counts
    corpusWordsCategoryPerformance = corpusWordsCategoryPerformance
      .withColumn("common_couture", when(col("catalogue_categories").isNotNull && col(testCategoriesColumn).isNotNull,
        commonCoutureCategories(col("catalogue_categories"), col(testCategoriesColumn))))
      .withColumn("common_history", when(col("catalogue_categories").isNotNull && col("history_interacted_categories").isNotNull,
        commonHistoryCategories(col("catalogue_categories"), col("history_interacted_categories"))))
      .withColumn("history_interacted_categories_count", size(col("history_interacted_categories")))
      .withColumn("common_history_count", size(col("common_history")))
      .withColumn("couture_categories_count", size(col(testCategoriesColumn)))
      .withColumn("common_couture_count", size(col("common_couture")))
      .withColumn("catalogue_categories_count", size(col("catalogue_categories")))
      .withColumn("couture_over_catalogue", round(col("couture_categories_count") / col("catalogue_categories_count"), 3))
      .withColumn("history_over_catalogue", round(col("history_interacted_categories_count") / col("catalogue_categories_count"), 3))

    // Ratios are rounded to 3 places and stay null when their when() condition fails. under_score
    // weights by catalogue field 0: catalogue [(3.0,a),(1.0,b)] with test {a} gives 3/4 = 0.75.
    // couture_in_catalogue_scored_by_history uses history counts: history [(5,a),(3,b),(2,c)],
    // catalogue {a,b} and test {a} give 5/8 = 0.625. under_score_history and catalogue_in_history
    // give the shares of all history counts that fall on test and on catalogue categories.
    corpusWordsCategoryPerformance = corpusWordsCategoryPerformance
      .withColumn("under_score",
        when(col("catalogue_categories").isNotNull && col(testCategoriesColumn).isNotNull,
          round(countProductsFloat(coutureInCatalogue(col("catalogue_categories"), col(testCategoriesColumn))) / countProductsFloat(col("catalogue_categories")), 3)
        )
      )
      .withColumn("couture_in_catalogue_scored_by_history",
        when(col("catalogue_categories").isNotNull && col(testCategoriesColumn).isNotNull && col("history_interacted_categories").isNotNull,
          round(
            countProducts(
              coutureInCatalogueScoredByHistory(
                col(testCategoriesColumn),
                col("catalogue_categories"),
                col("history_interacted_categories"))
            )
              /
              countHistoryInteractionsInCatalogue(
                col("catalogue_categories"),
                col("history_interacted_categories")), 3
          )
        )
      )
      .withColumn("under_score_history",
        when(col("history_interacted_categories").isNotNull && col(testCategoriesColumn).isNotNull,
          round(countProducts(coutureInCatalogueInt(col("history_interacted_categories"), col(testCategoriesColumn))) / countProducts(col("history_interacted_categories")), 3)
        ))
      .withColumn("catalogue_in_history",
        when(col("catalogue_categories").isNotNull && col("history_interacted_categories").isNotNull,
          round(countProducts(commonHistoryCategories(col("catalogue_categories"), col("history_interacted_categories"))) / countProducts(col("history_interacted_categories")), 3)
        ))

    // The left join followed by the null filter works as an anti-join and drops every row whose
    // word is a stopword.
    corpusWordsCategoryPerformance = corpusWordsCategoryPerformance
      .join(stopwords, col("stopword") === col("word"), "left")
      .filter(col("stopword").isNull)
      .drop("stopword")
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("tokens_category_performance", "TokensCategoryPerformance"), corpusWordsCategoryPerformance)
    // Reading back the stored Parquet makes the JSON and CSV writes below start from the saved
    // result instead of re-running the whole join and UDF plan.
    corpusWordsCategoryPerformance = ParquetToDF.getDF(setOutputPath("tokens_category_performance", "TokensCategoryPerformance"))

    // Renames internal columns to output names, sorts by the two ratios in descending order, and
    // uses coalesce(1) to write one file.
    DFToJSON.putDF(setOutputPath("tokens_category_performance_json", "TokensCategoryPerformanceJSON"),
      corpusWordsCategoryPerformance.withColumnRenamed("word", "history_word")
        .withColumnRenamed("count", "history_freq")
        .withColumnRenamed("corpus_token","is_corpus_token")
        .select(
          "history_word",
          "history_freq",
          "is_corpus_token",
          "right_token",
          "catalogue_categories",
          "catalogue_categories_count",
          testCategoriesColumn,
          "couture_categories_count",
          "common_couture_count",
          "history_interacted_categories",
          "history_interacted_categories_count",
          "common_history_count",
          "couture_over_catalogue",
          "history_over_catalogue",
          "under_score",
          "under_score_history",
          "catalogue_in_history",
          "couture_in_catalogue_scored_by_history")
        .sort(desc("couture_over_catalogue"), desc("history_over_catalogue"))
        .coalesce(1))

    // Uses the same renames and sort as the JSON output but leaves out the array columns, so only
    // scalars and source reach the CSV.
    DFToCSV.putDF(setOutputPath("tokens_category_performance_csv", "TokensCategoryPerformanceOnlyNumbersCSV"),
      corpusWordsCategoryPerformance.withColumnRenamed("word", "history_word")
        .withColumnRenamed("count", "history_freq")
        .withColumnRenamed("corpus_token","is_corpus_token")
        .select(
          "history_word",
          "history_freq",
          "is_corpus_token",
          "right_token",
          "catalogue_categories_count",
          "couture_categories_count",
          "common_couture_count",
          "history_interacted_categories_count",
          "common_history_count",
          "couture_over_catalogue",
          "history_over_catalogue",
          "under_score",
          "under_score_history",
          "catalogue_in_history",
          "couture_in_catalogue_scored_by_history", "source")
        .sort(desc("couture_over_catalogue"), desc("history_over_catalogue"))
        .coalesce(1))

    // Writes r2x as persisted by load: phrases and words with their test categories, without
    // history columns.
    DFToParquet.putDF(setOutputPath("all_tokens_history_added", "AllTokensHistoryAdded"), r2x)

  }

}
