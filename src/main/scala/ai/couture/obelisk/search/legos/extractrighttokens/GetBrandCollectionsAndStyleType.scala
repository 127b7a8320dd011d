/*
 * Finds lowercased product-name words that look like brand collection names and writes them out as
 * corpus tokens. load reads catalogue attributes, right-word counts, raw right words and a CSV
 * list of excluded words into shared mutable fields. doTransformations builds the result from
 * these, and save writes it, so the three must run in that order. Rows whose right word matches
 * the alphanumeric-only pattern go to a words output, and all others go to a phrases output.
 */
package ai.couture.obelisk.search.legos.extractrighttokens

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{broadcast, col, explode, lit, lower, regexp_replace, typedLit}
import org.apache.spark.sql.types.{ArrayType, StringType}
import ai.couture.obelisk.commons.Constants.REGEX_PATTERN
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.util.{String, Variants}

object GetBrandCollectionsAndStyleType extends ArgumentsSetterUtils with BaseBlocks {

  var rightWords, rightWordsRaw, catalogueAttributes, brandCollections: DataFrame = _
  var incorrectRightwords: Seq[String] = _

  override def load(): Unit = {
    catalogueAttributes = ParquetToDF.getDF(setInputPath("catalogue_attributes", taskConfigs))
      .select(PRODUCT_ID, PRODUCT_NAME_COLUMN, BRAND_COLUMN)

    // Brands stored as arrays get one row per brand
    if (catalogueAttributes.schema(BRAND_COLUMN).dataType == ArrayType(StringType)) {
      catalogueAttributes = catalogueAttributes.withColumn(BRAND_COLUMN, explode(col(BRAND_COLUMN)))
    }

    rightWords = ParquetToDF.getDF(setInputPath("right_words", taskConfigs))
      .select("rightword", "count")

    rightWordsRaw = ParquetToDF.getDF(setInputPath("right_words_raw", taskConfigs)).drop(
      s"${L1L2_CATEGORY}_original",
      s"${L1L3_CATEGORY}_original"
    )

    // Only the first column of each CSV row is kept, and the whole list is collected to the driver
    // so it can be passed to isin.
    incorrectRightwords = CSVToDF.getDF(setInputPath("incorrect_rightwords", taskConfigs)).collect().map(_.getString(0)).toSeq
  }

  override def doTransformations(): Unit = {
    // The splitter result is exploded twice, so it yields an array of arrays. A word survives only
    // if it matches the collection regex and is not in the excluded list.
    var candidateWords = catalogueAttributes.withColumn(
      "word",
      explode(String.splitter(lower(col(PRODUCT_NAME_COLUMN))))
    ).withColumn("word", explode(col("word"))
    ).filter(
      col("word").rlike(BRAND_COLLECTIONS_FILTER_REGEX) && !col("word").isin(incorrectRightwords: _*)
    ).drop(PRODUCT_NAME_COLUMN)

    candidateWords = candidateWords.transform(Variants.filterBrandCollections(rightWords))

    // The inner join keeps only raw right words that have a candidate, and only rows whose
    // definite flag is true. The result is persisted because save reads it twice.
    brandCollections = rightWordsRaw.join(
      broadcast(candidateWords),
      Seq("rightword"),
      "inner"
    ).withColumn("is_pure_brand", lit(false)
    ).withColumn("is_category", lit(false)
    ).filter(col("definite")
    ).drop("definite", "brand_count"
    ).withColumn("token_type", lit("corpus")
    ).persist()
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("brand_collections_words", "BrandCollectionsWords", taskConfigs),
      brandCollections.filter(col("rightword").rlike(REGEX_PATTERN.IS_ALPHA_NUM_ONLY)))

    // The phrase key is the phrase with every NORMALIZATION match removed.
    DFToParquet.putDF(
      setOutputPath("brand_collections_phrases", "BrandCollectionsPhrases", taskConfigs),
      brandCollections.filter(
        !col("rightword").rlike(REGEX_PATTERN.IS_ALPHA_NUM_ONLY)
      ).withColumnRenamed("rightword", "phrase"
      ).withColumn("phrase_key", regexp_replace(col("phrase"), REGEX_PATTERN.NORMALIZATION, "")
      ).withColumn("origin", typedLit[Array[String]](Array("brand_collections"))))
  }
}
