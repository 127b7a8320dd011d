/*
 * Tags comparator and entity words in a table of derived phrases. load reads the phrase parquet
 * and the comparator and entity-word CSVs into the object's vars. doTransformations rewrites rows
 * that match a comparator or entity word, then appends a row for each word that matched nothing.
 * save writes the result as parquet, and test checks it. The methods share state through those
 * vars, so load must run before doTransformations, and that before save or test; the input phrases
 * must already carry the phrasekey column the joins use.
 */
package ai.couture.obelisk.search.deprecated.generatevariants.phrases

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions.union
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants.{L1L2_CATEGORY, L1L3_CATEGORY}
import ai.couture.obelisk.search.Schemas.categorySchemaInt
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{typedLit, _}

/**
 * This job adds comparators and entity phrases to the data
 * and tags them appropriately with an entity + comparator tag
 */
object FillComparatorsAndEntityPhrases extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * These vars default to null until load and doTransformations assign them, so calling save or
   * test first fails on a null DataFrame.
   */
  var mergedDerivedPhrases: DataFrame = _
  var phrasesFilled: DataFrame = _
  var entityWordsDF: DataFrame = _
  var comparatorsDF: DataFrame = _

  // Wraps an entity name into the entities structure with zero scores
  private val bundleEntity = udf((entity: String) => Seq(Array(entity, "0.0", "0.0")))

  /**
   * Abstraction for the Loading stage
   */
  def load(): Unit = {
    mergedDerivedPhrases = ParquetToDF.getDF(setInputPath("merged_derived_phrases", taskConfigs))
    // Renaming rightword to phrase lets both tables join the data on phrase; the comparator CSV
    // must also supply symbol and the entity CSV entity.
    comparatorsDF = CSVToDF.getDF(setInputPath("comparators", taskConfigs)).withColumnRenamed("rightword", "phrase")
    entityWordsDF = CSVToDF.getDF(setInputPath("entity_words", taskConfigs)).withColumnRenamed("rightword", "phrase")
  }

  /**
   * Abstraction for Transformation Stage
   */
  def doTransformations(): Unit = {
    // Exact-match pass: a phrase equal to a comparator's rightword is replaced by its symbol,
    // loses its entities and categories, and is tagged comparator in tokentype, phrasestype and
    // origin. A null symbol means no match, so that row passes through unchanged.
    val translatedComparators0 = mergedDerivedPhrases.join(broadcast(comparatorsDF), Seq("phrase"), "left")
      .withColumn("phrase", when(col("symbol").isNotNull, col("symbol")).otherwise(col("phrase")))
      .withColumn("iscategory", when(col("symbol").isNotNull, lit(false)).otherwise(col("iscategory")))
      .withColumn("entities", when(col("symbol").isNotNull, typedLit[Seq[Seq[String]]](Seq())).otherwise(col("entities")))
      .withColumn(L1L2_CATEGORY, when(col("symbol").isNotNull, typedLit[Seq[(Int, String)]](Seq()).cast(categorySchemaInt)).otherwise(col(L1L2_CATEGORY)))
      .withColumn(L1L3_CATEGORY, when(col("symbol").isNotNull, typedLit[Seq[(Int, String)]](Seq()).cast(categorySchemaInt)).otherwise(col(L1L3_CATEGORY)))
      .withColumn("tokentype", when(col("symbol").isNotNull, lit("comparator")).otherwise(col("tokentype")))
      .withColumn("phrasestype", when(col("symbol").isNotNull, lit("comparator")).otherwise(col("phrasestype")))
      .withColumn("origin", when(col("symbol").isNotNull, lit("comparator")).otherwise(col("origin")))
      .drop("symbol")

    // Appends comparators that match no row by key. The key first drops runs of non-alphanumerics
    // not preceded by a digit, then drops runs after a digit except ' . / _ % -, so "under-price"
    // becomes "underprice" while "2.5kg" stays. In the right join, an unmatched comparator has
    // null tokentype and becomes a new row: phrase is its symbol, count is 0, entities and
    // categories are empty, and any other data column stays null.
    val translatedComparators = union(translatedComparators0,
      translatedComparators0
        .join(broadcast(
          comparatorsDF
            .withColumn("phrasekey",
              regexp_replace(col("phrase"), "(?<![0-9])[^0-9a-zA-Z]+", ""))
            .withColumn("phrasekey",
              regexp_replace(col("phrasekey"), "(?<=[0-9])[^0-9a-zA-Z'.\\/_%\\-']+", ""))
            .drop("phrase")), Seq("phrasekey"), "right")
        .filter(col("tokentype").isNull)
        .withColumn("phrase", col("symbol"))
        .withColumn("entities", typedLit[Seq[Seq[String]]](Seq()))
        .withColumn(L1L2_CATEGORY, typedLit[Seq[(Int, String)]](Seq()).cast(categorySchemaInt))
        .withColumn(L1L3_CATEGORY, typedLit[Seq[(Int, String)]](Seq()).cast(categorySchemaInt))
        .withColumn("count", lit(0))
        .withColumn("iscategory", lit(false))
        .withColumn("tokentype", lit("comparator"))
        .withColumn("phrasestype", lit("comparator"))
        .withColumn("origin", lit("comparator"))
        .drop("symbol"))

    // Entity pass on the same key. A matched row takes the entity word's own phrase, an entities
    // list holding one entry of the entity name with two "0.0" scores, empty categories and the
    // entity tag, even if it was tagged comparator above. If several entity words share a key, the
    // row is repeated once per match.
    val translatedEntities = translatedComparators.join(broadcast(entityWordsDF
      .withColumn("phrasekey",
        regexp_replace(col("phrase"), "(?<![0-9])[^0-9a-zA-Z]+", ""))
      .withColumn("phrasekey",
        regexp_replace(col("phrasekey"), "(?<=[0-9])[^0-9a-zA-Z'.\\/_%\\-']+", ""))
      .withColumnRenamed("phrase", "phrase_")), Seq("phrasekey"), "left")
      .withColumn("phrase", when(col("entity").isNotNull, col("phrase_")).otherwise(col("phrase")))
      .withColumn("iscategory", when(col("entity").isNotNull, lit(false)).otherwise(col("iscategory")))
      .withColumn("entities", when(col("entity").isNotNull, bundleEntity(col("entity"))).otherwise(col("entities")))
      .withColumn(L1L2_CATEGORY, when(col("entity").isNotNull, typedLit[Seq[(Int, String)]](Seq()).cast(categorySchemaInt)).otherwise(col(L1L2_CATEGORY)))
      .withColumn(L1L3_CATEGORY, when(col("entity").isNotNull, typedLit[Seq[(Int, String)]](Seq()).cast(categorySchemaInt)).otherwise(col(L1L3_CATEGORY)))
      .withColumn("tokentype", when(col("entity").isNotNull, lit("entity")).otherwise(col("tokentype")))
      .withColumn("phrasestype", when(col("entity").isNotNull, lit("entity")).otherwise(col("phrasestype")))
      .withColumn("origin", when(col("entity").isNotNull, lit("entity")).otherwise(col("origin")))
      .drop("entity", "phrase_")

    // Adds entity words that matched no row. This key is built the same way as the key used in
    // the entity join above.
    phrasesFilled = union(translatedEntities,
      translatedEntities
        .join(broadcast(entityWordsDF
          .withColumn("phrasekey",
            regexp_replace(col("phrase"), "(?<![0-9])[^0-9a-zA-Z]+", ""))
          .withColumn("phrasekey",
            regexp_replace(col("phrasekey"), "(?<=[0-9])[^0-9a-zA-Z'.\\/_%\\-']+", ""))
          .withColumnRenamed("phrase", "phrase_")), Seq("phrasekey"), "right")
        .filter(col("tokentype").isNull)
        .withColumn("phrase", col("phrase_"))
        .withColumn("entities", bundleEntity(col("entity")))
        .withColumn(L1L2_CATEGORY, typedLit[Seq[(Int, String)]](Seq()).cast(categorySchemaInt))
        .withColumn(L1L3_CATEGORY, typedLit[Seq[(Int, String)]](Seq()).cast(categorySchemaInt))
        .withColumn("count", lit(0))
        .withColumn("iscategory", lit(false))
        .withColumn("tokentype", lit("entity"))
        .withColumn("phrasestype", lit("entity"))
        .withColumn("origin", lit("entity"))
        .drop("entity", "phrase_"))
  }

  /**
   * Abstraction for Saving Output
   */
  def save(): Unit = {
    // Output goes under the "filled_phrases" path with the name "FilledPhrases".
    DFToParquet.putDF(setOutputPath("filled_phrases", "FilledPhrases", taskConfigs), phrasesFilled)
  }

  /**
   * Abstraction for Testing
   */
  override def test(): Unit = {
    // Cached because more than a dozen counts below would otherwise each rerun the whole join
    // chain.
    phrasesFilled.persist()

    // These right joins on the raw phrase keep every CSV row. Since phrasesFilled has neither a
    // symbol nor an entity column, a null there can only come from the CSV row itself.
    val temp1 = phrasesFilled.join(comparatorsDF, Seq("phrase"), "right").filter(col("symbol").isNull)
    val temp2 = phrasesFilled.join(entityWordsDF, Seq("phrase"), "right").filter(col("entity").isNull)
    // T3 and T4 require the tagged row counts to equal the CSV row counts exactly, so any repeated
    // or retagged row makes them fail. This is a var because a null check for each column is
    // appended below.
    var testCases = Array(
      (phrasesFilled.columns.length == mergedDerivedPhrases.columns.length, "#T1: Output Columns incorrect"),
      (phrasesFilled.count() >= mergedDerivedPhrases.count(), "#T2: Output Rows incorrect. Some rows are lost"),
      (phrasesFilled.filter(col("tokentype") === "comparator").count() == comparatorsDF.count(),
        "#T3: All comparators are not there in Phrases DF or vice versa. " + phrasesFilled.filter(col("tokentype") === "comparator").count() + " vs " + comparatorsDF.count()),
      (phrasesFilled.filter(col("tokentype") === "entity").count() == entityWordsDF.count(),
        "#T4: All entity phrases are not there in Phrases DF or vice versa. " + phrasesFilled.filter(col("tokentype") === "entity").count() + " vs " + entityWordsDF.count()),
      (phrasesFilled.filter(col("tokentype").isin("comparator", "entity")).withColumn("l1l2_size", size(col(L1L2_CATEGORY))).filter(col("l1l2_size") =!= 0).count() == 0, "#T5: Some Comparators or Entity phrases have non-empty l1l2 categories"),
      (phrasesFilled.filter(col("tokentype").isin("comparator", "entity")).withColumn("l1l3_size", size(col(L1L3_CATEGORY))).filter(col("l1l3_size") =!= 0).count() == 0, "#T6: Some Comparators or Entity phrases have non-empty l1l3 categories"),
      (temp1.count() == 0, "#T8: " + temp1.count() + " Comparators are missing"),
      (temp2.count() == 0, "#T9: " + temp2.count() + " Entity phrases are missing")
    )

    // Every column except attributeexpansion must be null-free. This matters because rows added by
    // the right joins leave any untouched data column null.
    phrasesFilled.columns.foreach(c => {
      if (c != "attributeexpansion") {
        testCases = testCases :+ (phrasesFilled.filter(col(c).isNull).count() == 0, "#T10: col: " + c + " contains nulls")
      }
    })

    // The cache can be released here: each count above already ran while the cases were built, so
    // runTestCases receives only Booleans and messages.
    phrasesFilled.unpersist()

    runTestCases(testCases)
  }
}
