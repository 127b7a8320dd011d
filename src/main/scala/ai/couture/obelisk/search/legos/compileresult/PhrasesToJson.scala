/*
 * Turns a parquet table of phrases into a phrase corpus: columns are renamed and nested into one
 * record per phrase key, and all records are written as a single JSON document and as parquet.
 * State lives in mutable fields on the object, so load must run before doTransformations, and that
 * before save or test. When a key has several rows, only the record that sorts highest is kept.
 */
package ai.couture.obelisk.search.legos.compileresult

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, DFToText, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants.{L1L2_CATEGORY, L1L3_CATEGORY}
import ai.couture.obelisk.search.util.Variants
import org.apache.spark.sql
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._

object PhrasesToJson extends ArgumentsSetterUtils with BaseBlocks {

  var phrasesDF: DataFrame = _
  var structuredPhrasesDF: DataFrame = _
  var structuredJsonPhrasesDF: DataFrame = _
  var phrasesJSON: sql.DataFrame = _
  var storeBrandMappings: DataFrame = _

  def load(): Unit = {
    phrasesDF = ParquetToDF.getDF(setInputPath("phrases_final", taskConfigs)).transform(Variants.reducePrecisionOfFloatValues)
  }

  /**
   * Field order matches the (Float, String) tuples from arrayToStruct, so the cast renames _1 and
   * _2, and a descending sort orders entities by value first.
   */
  val structSchema: ArrayType = ArrayType(StructType((Seq(
    StructField("attribute_value", sql.types.FloatType),
    StructField("attribute_name", sql.types.StringType)))))

  // Turns [name, value] string pairs into (value, name) tuples
  val arrayToStruct = udf((entities: Seq[Seq[String]]) =>
    entities.map(entity =>
      (entity(1).toFloat, entity.head)))

  def doTransformations(): Unit = {

    // Lowercasing then stripping non-word characters turns "T-Shirt" into "tshirt"; the later
    // select leaves this column out of the output.
    structuredPhrasesDF = phrasesDF
      .withColumn(
        "canonicalToken",
        regexp_replace(lower(col("phrase")), "\\W+", ""))
      .withColumn(L1L2_CATEGORY, sort_array(col(L1L2_CATEGORY), asc = false))
      .withColumn(L1L3_CATEGORY, sort_array(col(L1L3_CATEGORY), asc = false))
      .withColumnRenamed("phrase", "right_phrase")
      .withColumnRenamed("phrasekey", "wrong_phrase")
      .withColumnRenamed("count", "score")
      .withColumn("substitutes", lit(array()))
      .withColumnRenamed("tokentype", "token_type")
      .withColumn("comparative_operator", when(col("token_type") === "comparator", lit(true)).otherwise(lit(false)))
      .withColumnRenamed("iscategory", "is_category")

    // Each entity must hold at least two strings, with a numeric second one, or toFloat fails the
    // job.
    structuredJsonPhrasesDF = structuredPhrasesDF
      .withColumn("entities", sort_array(arrayToStruct(col("entities")).cast(structSchema), asc = false))
      .withColumn("right_phrase", struct(col("score").as("attribute_value"), col("right_phrase").as("attribute_name")))
      .withColumn("corpus_details_list", struct(
        col("right_phrase"),
        col("actualsynonyms").as("synonyms"),
        col("entities"),
        col("substitutes"),
        col(L1L2_CATEGORY),
        col(L1L3_CATEGORY),
        col("comparative_operator"),
        col("token_type"),
        col("is_category")))
      .select("wrong_phrase", "corpus_details_list")

    // Structs compare field by field, so the kept record is the one whose right_phrase has the
    // highest score, with the phrase text breaking ties.
    structuredJsonPhrasesDF = structuredJsonPhrasesDF
      .groupBy("wrong_phrase")
      .agg(collect_list("corpus_details_list").as("corpus_details_list"))
      .withColumn("corpus_details_list", sort_array(col("corpus_details_list"), asc = false))
      .withColumn("corpus_details_list", col("corpus_details_list").getItem(0))

    phrasesJSON = structuredJsonPhrasesDF.withColumn("json", to_json(struct(col("wrong_phrase"), col("corpus_details_list"))))
      .select("json")

    // Wrap all rows into one {"phrase_list":[...]} document: open on the first row, close on the last
    phrasesJSON = phrasesJSON.withColumn("row", row_number().over(Window.partitionBy().orderBy(desc("json"))))
      .withColumn("json",
        when(col("row") === 1 && max("row").over(Window.partitionBy()) === 1, concat(lit("{\"phrase_list\":["), col("json"), lit("]}")))
          .when(col("row") === 1, concat(lit("{\"phrase_list\":["), col("json"), lit(",")))
          .otherwise(
            when(col("row") =!= max("row").over(Window.partitionBy()), concat(col("json"), lit(",")))
              .otherwise(concat(col("json"), lit("]}")))))
      .drop("row")
  }

  def save(): Unit = {
    // The JSON rows are written as one partition, so the document pieces land in a single text
    // file.
    DFToText.putDF(setOutputPath("phrase_corpus", "PhraseCorpus", taskConfigs), phrasesJSON.coalesce(1))
    DFToParquet.putDF(
      setOutputPath("structured_phrase_corpus", "StructuredPhraseCorpus", taskConfigs),
      structuredJsonPhrasesDF)
    DFToParquet.putDF(
      setOutputPath("phrase_corpus_final_df", "PhraseCorpusFinalDF", taskConfigs),
      structuredJsonPhrasesDF)
  }

  override def test(): Unit = {
    // T1 requires exactly one row per wrong_phrase after grouping.
    var testCases = Array(
      (structuredJsonPhrasesDF.count() == structuredJsonPhrasesDF.select("wrong_phrase").distinct().count(), "#T1: Duplicate rows in finalDF (Phrase Corpus)"))

    structuredJsonPhrasesDF.columns.foreach(c => {
      // T2 adds one null check per column of the structured output.
      testCases :+= (structuredJsonPhrasesDF.filter(col(c).isNull).count() == 0, s"#T2: col: $c contains nulls in finalDF (Phrase Corpus)")
    })
    runTestCases(testCases)

  }
}
