/*
 * Scores each search word by how well the entities it is mapped to in a word analysis table agree
 * with the catalogue entities of the products recorded against that word in search history. load
 * reads the catalogue attributes, the history rows and the word-to-entities table into the shared
 * DataFrame fields. doTransformations links history words to catalogue attribute values through a
 * shared colour-group key, counts entities per word and computes the under and over scores. save
 * then writes the full result and a numbers-only CSV, so the three steps must run in that order.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.{Constants, Schemas}
import org.apache.spark.sql
import org.apache.spark.sql.Row
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType

import scala.collection.mutable

object SuggestEntitiesFromHistory extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * Shared state between the pipeline steps; each field is null until load or doTransformations
   * assigns it.
   */
  var historyData: sql.DataFrame = _
  var transposeDF: sql.DataFrame = _
  var r2x: sql.DataFrame = _
  var wordWithCategories: sql.DataFrame = _
  var corpusWordsCategoryPerformance: sql.DataFrame = _

  var primaryColumn: String = _
  var compareColumn: String = _
  var minCategoryPercentile: Int = _
  var minL1Percentile: Int = _

  /**
   * Keeps the (count, entity) history structs whose entity name equals the first element of some
   * retrieved entity; the explicit schema is given because a UDF returning Rows cannot infer its
   * result type.
   */
  def extractIdentifiedCategories: UserDefinedFunction = udf((categoriesAll: Seq[Row], categories: Seq[Seq[String]]) => {
    val categoryNames = categories.map(_.head).toSet
    categoriesAll.filter(x => categoryNames.contains(x.getString(1)))
  }, Schemas.categorySchema)

  /**
   * Sums the count field of each struct; an empty array gives 0.
   */
  val countProducts: UserDefinedFunction = udf((categories: Seq[Row]) => {
    categories.map(_.getInt(0)).sum
  })

  /**
   * Mirror of extractIdentifiedCategories: keeps the retrieved entity lists whose first element
   * names an entity seen in history.
   */
  val extractOverIdentifiedCategories: UserDefinedFunction = udf((categoriesAll: Seq[Row], categories: Seq[Seq[String]]) => {
    val categoryNames = categoriesAll.map(_.getString(1)).toSet
    categories.filter(x => categoryNames.contains(x.head))
  })

  val countProductsFromRetrieved: UserDefinedFunction = udf((categories: Seq[Seq[String]]) => {
    // The second element of each retrieved list is parsed as a float and summed, so a non-numeric
    // value throws NumberFormatException.
    categories.map(_ (1).toFloat).sum
  })

  /**
   * Keeps every subcategory of an L1 group whose share of the total count reaches p * l1Percentile
   * / 10000; e.g. total 100, group 30, p 30, l1Percentile 50 gives 0.30 >= 0.15, so the group is
   * kept.
   */
  def takeProminantL1Categories: UserDefinedFunction = udf((categories: Seq[Row], p: Int) => {
    val l1Category = mutable.HashMap[String, Seq[(Int, String)]]().withDefaultValue(Seq.empty)
    val totalCount = categories.map(_.getInt(0)).sum
    categories.foreach(category => {
      // The L1 code is the text before the first " - "; a name without that separator forms its
      // own group.
      val l1code = category.getString(1).split(" - ")(0)
      l1Category(l1code) = l1Category(l1code) :+ (category.getInt(0), category.getString(1))
    })
    var filteredCategories = Seq.empty[(Int, String)]
    l1Category.foreach(x => {
      val subCategoriesCount = x._2.map(z => z._1).sum
      if (subCategoriesCount.toFloat / totalCount >= (p * Constants.l1Percentile(x._1) / 10000.0)) {
        filteredCategories = filteredCategories ++ x._2
      }
    })
    filteredCategories
  }, Schemas.categorySchema)

  override def setArguments(): Unit = {
    minCategoryPercentile = setArgument("min_category_percentile", 10)
    minL1Percentile = setArgument("min_l1_percentile", 30)
  }

  override def load(): Unit = {
    transposeDF = ParquetToDF.getDF(setInputPath("transpose_catalogue_attributes"))
      .withColumn("attributevalue", lower(col("attributevalue")))
      .filter(col("attributename").isin(Constants.SOLR_ENTITIES: _*))
      .na.drop(Seq("attributevalue"))

    historyData = CSVToDF.getDF(setInputPath("history_data"))
      .withColumn("search_term", lower(col("search_term")))
      .withColumn("colorGroup_string",
        lower(concat_ws("_", regexp_extract(col("OPTION_CODE"), "[0-9]*", 0), regexp_extract(col("OPTION_CODE"), "([0-9]*)([a-zA-Z]*)", 2))))

    r2x = ParquetToDF.getDF(setInputPath("word_analysis_df"))
      .select("rightword", "entities").distinct
  }

  /**
   * perform the necessary transformation on the loaded data and save the result in class variables.
   */
  override def doTransformations(): Unit = {
    val queryWithProducts = historyData
    var wordWithProducts = queryWithProducts.withColumn("search_term", split(col("search_term"), "\\W+"))
      .withColumn("word", explode(col("search_term")))

    // Matching is by substring, so the word "red" also matches an attribute value such as "dark
    // red".
    wordWithProducts = wordWithProducts.join(transposeDF, (wordWithProducts("colorGroup_string") === transposeDF("colorGroup_string")
      && (transposeDF("attributevalue").contains(wordWithProducts("word")))))
      .withColumnRenamed("attributename", "history_entities")

    // Counts history rows per word and entity, then gathers one array of (count, entity) structs
    // per word.
    wordWithCategories = wordWithProducts.select("word", "history_entities").groupBy("word", "history_entities").count()
      .withColumn("history_entities", struct(col("count").cast(IntegerType).as("count"), col("history_entities")))
      .groupBy("word").agg(collect_list("history_entities").as("history_entities"))
      .withColumn("history_entities_backup", col("history_entities"))

    // Descending sort compares the count field first, so the most frequent entity comes first; the
    // backup column keeps the unsorted order.
    wordWithCategories = wordWithCategories.withColumn("history_entities", sort_array(col("history_entities"), false))

    // Inner join, so words absent from the word analysis table are dropped.
    corpusWordsCategoryPerformance = wordWithCategories.join(r2x, wordWithCategories("word") === r2x("rightword"))
      .drop(r2x("rightword"))
      .withColumn("entities_identified", extractIdentifiedCategories(col("history_entities"), col("entities")))
      .withColumn("identified_score", countProducts(col("entities_identified")))
      .withColumn("total_score", countProducts(col("history_entities")))
      .withColumn("under_score", round(col("identified_score") / col("total_score"), 3))
      .withColumn("categories_non_over_identified", extractOverIdentifiedCategories(col("history_entities"), col("entities")))
      .withColumn("non_over_identified_score", countProductsFromRetrieved(col("categories_non_over_identified")))
      .withColumn("total_retrieved", countProductsFromRetrieved(col("entities")))
      .withColumn("over_score", round(col("total_retrieved") / col("non_over_identified_score"), 3))
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("corpus_words_entity_performance", "CorpusWordsEntityPerformance"), corpusWordsCategoryPerformance)
    // The CSV drops the array columns and is sorted by under_score, then total_score, into one
    // file.
    DFToCSV.putDF(setOutputPath("corpus_words_category_performance_csv", "CorpusWordsCategoryPerformanceCSV") + "OnlyNumbers",
      corpusWordsCategoryPerformance.drop("history_entities", "entities_identified", "entities", "history_entities_backup", "categories_non_over_identified", Constants.L1L3_CATEGORY)
        .sort(sql.functions.desc("under_score"), sql.functions.desc("total_score")).coalesce(1))
  }
}
