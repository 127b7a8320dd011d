/*
 * Builds brand-chunk and brand-acronym tables from brand, acronym, phrase, right-word and
 * stop-word inputs, and writes both as Parquet. load fills the shared mutable fields and
 * doTransformations overwrites them, so calls must run in the order setArguments, load,
 * doTransformations, then save or test. Chunk generation is delegated to
 * Variants.generateBrandChunks, and the resulting rows are then pruned by fixed keys and by a
 * length and position pattern.
 */
package ai.couture.obelisk.search.legos.generatevariants.phrases

import ai.couture.obelisk.commons.Constants.REGEX_PATTERN.NORMALIZATION
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.util.Persist._
import ai.couture.obelisk.search.util._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object GenerateBrandChunks extends ArgumentsSetterUtils with BaseBlocks {

  var brands, brandChunks, brandAcronyms, tokenEntities: DataFrame = _
  var stopWordsSet: Array[String] = _
  var categoryWordsSet: Array[String] = _
  private var phrasesMetaDataPath: String = ""

  override def setArguments(): Unit = {
    phrasesMetaDataPath = setInputPath("phrases_meta_data")
  }

  def load(): Unit = {
    brands = ParquetToDF.getDF(setInputPath("brands"))
      .withColumn(L1L3_CATEGORY, col(L1L3_CATEGORY)("attribute_name"))
    brandAcronyms = CSVToDF.getDF(setInputPath("brand_acronyms"))
      .filter(col("is_acronym") === "1")
      .drop("is_acronym")
      .withColumn("phrase_key", regexp_replace(col("phrase_key"), NORMALIZATION, ""))
    val phrases = ParquetToDF.getDF(setInputPath("phrases"))
    val rightwords = ParquetToDF.getDF(setInputPath("right_words"))
    tokenEntities = customUnion(rightwords.select("rightword", "all_entities"),
      phrases.select(regexp_replace(col("phrase"), "\\W+", "").as("rightword"), col("all_entities")),
      "rightword", "all_entities")
      .select(regexp_replace(col("rightword"), "\\W+", "").as("canonical_token"), col("all_entities"))
    // Reassigns tokenEntities from right words only; removing every non-word run makes "t-shirt"
    // into "tshirt".
    tokenEntities = rightwords.select("rightword", "all_entities")
      .select(regexp_replace(col("rightword"), "\\W+", "").as("canonical_token"), col("all_entities"))
      .transform(persistToHDFS)
    // Collected to the driver as plain arrays, since the chunk generator takes word lists rather
    // than DataFrames.
    stopWordsSet = CSVToDF.getDF(setInputPath("stop_words"))
      .filter(col("stopword") === 1)
      .select("word")
      .collect()
      .map(row => row.getString(0))
    categoryWordsSet = rightwords
      .filter(col("is_category"))
      .select("rightword")
      .collect()
      .map(row => row.getString(0)) ++
      Array("saree")
  }

  def doTransformations(): Unit = {
    /** Generate Brand Chunks (and brand acronyms) (Automated) */

    val singleTokenBrands = brands.filter((!col("brandname").contains(" ")) && col("distinct_products") > 100).select(col("brandname").as("phrase_key"))
    // Drops any acronym whose key equals a one-word brand with more than 100 distinct products.
    brandAcronyms = brandAcronyms.join(singleTokenBrands, Seq("phrase_key"), "left_anti")
    //taking only acronyms with unique mapping
    brandAcronyms = brandAcronyms.groupBy("phrase_key")
      .agg(collect_set("phrase").as("phrases"))
      .filter(size(col("phrases")) === 1)
      .withColumn("phrase", col("phrases").getItem(0))
      .drop("phrases")

    brandChunks = brands.transform(Variants.generateBrandChunks("brandname", stopWordsSet, categoryWordsSet, tokenEntities, phrasesMetaDataPath))
      .filter(!col("phrase_key").isin("lacquer", "louis", "belly"))

    //dropping wrong brand chunks following a pattern
    val WrongBrandChunks = brandChunks.withColumn("main_name", split(col("phrase")," by "))
      .withColumn("tokens", split(col("phrase"),"\\W+"))
      .filter(!(col("main_name").getItem(0) === col("phrase_key") && length(col("phrase_key")) > 2))
      .filter(length(col("phrase_key")) < (length(col("phrase"))/4) || length(col("phrase_key")) < 3)
      .filter(!(col("tokens").getItem(0) === col("phrase_key") && length(col("phrase_key")) > 2))
      .select("phrase", "phrase_key")
      .filter(!col("phrase_key").isin("amiras"))

    brandChunks = brandChunks.join(WrongBrandChunks, Seq("phrase", "phrase_key"), "left_anti")

  }

  def save(): Unit = {
    /** Saving Brand Chunks Data */

    DFToParquet.putDF(setOutputPath("brand_chunks", "BrandChunks"), brandChunks)
    DFToParquet.putDF(setOutputPath("brand_acronyms", "BrandAcronyms"), brandAcronyms)

  }

  override def test(): Unit = {
    // Persisted because the checks below scan it once per column plus twice for duplicates.
    brandChunks.persist

    var testCases: Array[(Boolean, String)] = Array(
      (brandChunks.dropDuplicates("phrase_key").count() == brandChunks.count(), "#T2: phrase_key is duplicated")
    )

    brandChunks.columns.foreach { c =>
      testCases = testCases :+ (brandChunks.filter(col(c).isNull).count() == 0, s"#T3: col: $c contains nulls")
    }

    runTestCases(testCases)
  }

}
