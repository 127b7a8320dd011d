/*
 * Rescores each right word's L1L3 category list by blending it with categories learned from
 * interaction history, then writes the result to parquet. The shared mutable fields carry state
 * between stages, so the calls must run in order: setArguments, load, doTransformations, then save
 * or test. Catalogue and history scores are each normalised against a per-category maximum before
 * addHistoryCategories merges them with the allowed category groups. A merged list replaces the
 * catalogue list only for words whose first entity is not a brand, and the final list is filtered
 * against L1 synonyms and sorted descending.
 */
package ai.couture.obelisk.search.legos.derive

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants.{BRAND_COLUMN, L1L2_CATEGORY, L1L3_CATEGORY}
import ai.couture.obelisk.search.Schemas.categorySchemaFloat
import ai.couture.obelisk.search.util.Categories.{addHistoryCategories, filterBasedOnL1Cat, normalizeCategoryScore}
import ai.couture.obelisk.search.util.Persist.persistToHDFS
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

/***
  * AddHistoryCategories is a Lego which combines l1l3 category and Couture history category
  * Arguments:
  * right_column:string: right word column name
  * threshold:float: Threshold to filter Couture history category
  * coutureWeight:float: Weight to be given to Couture Category
  * Input: rightwords and historyCategories dataframe
  * Output: Combined category of l1l3 and couture category sorted in desc order based on confidence value.
  * */

object AddHistoryCategories extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Rebound at each step of doTransformations; save and test read only its final value.
   */
  var rightwords: DataFrame = _
  var historyCategories: DataFrame = _
  var categoryGroups: DataFrame = _
  var l1Synonyms: DataFrame = _
  /**
   * Passed to addHistoryCategories as a literal column, with 0.005 as the default.
   */
  var threshold: Float = _
  /**
   * Also passed as a literal column, with 0.4 as the default, read from the "couture_weight" key.
   */
  var coutureWeight: Float = _
  var rightColumn: String = _

  override def setArguments(): Unit = {
    rightColumn = setArgument("right_column", "rightword")
    threshold = setArgument("threshold", 0.005f)
    coutureWeight = setArgument("couture_weight", 0.4f)
  }

  def load(): Unit = {
    rightwords = ParquetToDF.getDF(setInputPath("right_words"))
    l1Synonyms = ParquetToDF.getDF(setInputPath("l1_synonyms"))
    // count is renamed to history_count so the later join does not collide with the count column
    // that test checks on rightwords; the frame is persisted because it is read twice below.
    historyCategories =
      ParquetToDF
        .getDF(setInputPath("history_categories"))
        .select("word", "count", "history_interacted_categories")
        .withColumnRenamed("count", "history_count")
        .transform(df => persistToHDFS(df))
    categoryGroups = ParquetToDF.getDF(setInputPath("category_groups"))
  }

  def doTransformations(): Unit = {

    // One row per (word, category entry), with the category name extracted so it can join against
    // categoryGroups.
    val rightWordsWithCategoriesExploded = rightwords
      .select(rightColumn, L1L3_CATEGORY)
      .withColumn(L1L3_CATEGORY, explode(col(L1L3_CATEGORY)))
      .withColumn("category", col(L1L3_CATEGORY)("attribute_name"))

    // Left join gives a null suggested_category for ungrouped categories, and explode on null
    // emits no row, so such words drop out here; the left join and coalesce below restore them
    // with an empty array.
    val rightWordsWithAllowedCategories = rightWordsWithCategoriesExploded
      .join(categoryGroups, Seq("category"), "left")
      .withColumn(
        "suggested_category",
        explode(col("suggested_category"))
      )
      .groupBy(rightColumn)
      .agg(collect_set("suggested_category").as("suggested_categories"))

    // Collected to the driver and handed to addHistoryCategories as the full list of grouped
    // category names.
    val allCat: Array[String] =
      categoryGroups.select("category").distinct().collect().map(row => row.getString(0))

    rightwords = rightwords
      .join(rightWordsWithAllowedCategories, Seq(rightColumn), "left")

    rightwords = rightwords
      .withColumn(
        "suggested_categories",
        coalesce(col("suggested_categories"), array())
      )

    var catalogueCategories = rightwords.select(
      col(rightColumn),
      explode(col(L1L3_CATEGORY)).as(L1L3_CATEGORY)
    )
    // Keeps the largest score per category across all words, e.g. 0.8 and 0.5 for "shirts" give
    // 0.8; the collected map feeds normalizeCategoryScore.
    catalogueCategories = catalogueCategories
      .select(
        col(L1L3_CATEGORY)("attribute_name").as("attribute_name"),
        col(L1L3_CATEGORY)("attribute_value").as("attribute_value")
      )
      .groupBy("attribute_name")
      .agg(max("attribute_value").as("attribute_value"))
    val catalogueCatCount = catalogueCategories.rdd
      .map(row => row.getString(0) -> row.getFloat(1))
      .collectAsMap()

    // dropDuplicates stops a repeated word row from counting its list twice; counts are read as
    // Int and widened to Float for the map.
    var historyCategoriesExploded  = historyCategories
      .select(col("word"), col("history_interacted_categories"))
      .dropDuplicates()
      .select(explode(col("history_interacted_categories")).as("history_interacted_categories"))
    historyCategoriesExploded  = historyCategoriesExploded
      .select(
        col("history_interacted_categories").getField("name").as("attribute_name"),
        col("history_interacted_categories").getField("count").as("attribute_value")
      )
      .groupBy("attribute_name")
      .agg(max("attribute_value").as("attribute_value"))
    val historyCatCount = historyCategoriesExploded.rdd
      .map(row => row.getString(0) -> row.getInt(1).toFloat)
      .collectAsMap()

    rightwords = rightwords
      .withColumn(
        L1L3_CATEGORY,
        normalizeCategoryScore(catalogueCatCount)(col(L1L3_CATEGORY))
      )

    // The cast to categorySchemaFloat aligns integer history counts with the float catalogue
    // schema before normalising.
    historyCategories = historyCategories
      .withColumn(
        "history_interacted_categories",
        normalizeCategoryScore(historyCatCount)(
          col("history_interacted_categories").cast(categorySchemaFloat)
        )
      )

    // The join key strips non-word characters, so "t-shirt" matches the history word "tshirt";
    // unmatched words get an empty, correctly typed history array.
    rightwords = rightwords
      .withColumn("canonicalToken", regexp_replace(col(rightColumn), """\W+""", ""))
      .join(historyCategories, col("canonicalToken") === historyCategories("word"), "left")
      .drop("canonicalToken")
      .withColumn(
        "history_interacted_categories",
        when(col("history_interacted_categories").isNotNull, col("history_interacted_categories"))
          .otherwise(typedLit(Seq.empty[(Float, String)]).cast(categorySchemaFloat))
      )
      .withColumn(
        "temp",
        addHistoryCategories(allCat)(
          col(L1L3_CATEGORY),
          col("suggested_categories"),
          col("history_interacted_categories"),
          lit(threshold),
          lit(coutureWeight),
          col("history_count"),
          col("token_type")
        )
      )

    // Falls back to the normalised catalogue list when the merge is empty or the first entity is a
    // brand, then drops the helper and history columns, including the joined "word".
    rightwords = rightwords
      .withColumn(
        L1L3_CATEGORY,
        when(
          size(col("temp")) =!= 0 && col("temp").isNotNull
            && (col("entities").isNull || (col("entities").isNotNull
            && col("entities").getItem(0).getField("attribute_name") =!= BRAND_COLUMN)),
          col("temp")
        ).otherwise(col(L1L3_CATEGORY))
      )
      .drop("suggested_categories", "history_count", "history_interacted_categories", "temp", "word")

    // Left join, so words without an L1 synonym pass null l1_token and l1_synonym to
    // filterBasedOnL1Cat; sort_array then orders the structs descending.
    rightwords = rightwords
      .join(l1Synonyms, col("l1_token") === col(rightColumn), "left")
      .withColumn(
        L1L3_CATEGORY,
        sort_array(
          filterBasedOnL1Cat()(
            col("l1_token"), col(L1L2_CATEGORY), col(L1L3_CATEGORY), col("l1_synonym")
          ).cast(categorySchemaFloat),
          asc = false
        )
      )
      .drop("l1_token", "l1_synonym")

  }

  /**
   * Writes whatever rightwords holds, so doTransformations must have run first.
   */
  def save(): Unit =
    DFToParquet.putDF(
      setOutputPath("right_tokens_with_history_categories", "RightWordsWithHistoryCategories"),
      rightwords
    )

  override def test(): Unit = {

    // T6 evaluates to true without checking rows when count or token_type is absent.
    val testCases = Array(
      (rightwords.count != 0, "#T1: Dataframe not empty"),
      (rightwords.distinct.count == rightwords.count, "#T2: No duplicate rows"),
      (
        rightwords.filter(col(rightColumn) === "").count == 0,
        "#T3: No empty string in rightword/phrases column"
      ),
      (
        if (
          !((rightwords.columns.contains("count")) && (rightwords.columns.contains("token_type")))
        ) true
        else
          rightwords
            .filter(
              col("count") <= 0 && col("token_type") =!= "entity" && col("token_type") =!= "comparator"
            )
            .count == 0,
        "#T6: Count is always non zero except entity and comparators"
      )
    )

    runTestCases(testCases)

  }

}
