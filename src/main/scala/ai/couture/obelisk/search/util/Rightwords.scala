package ai.couture.obelisk.search.util

import ai.couture.obelisk.commons.Constants.REGEX_PATTERN.IS_ALPHA_NUM_ONLY
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.arrayutil.{Array1D => ArrayUtil1D}
import ai.couture.obelisk.commons.utils.StringUtil
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.util.String.{preprocess, splitter, splitter_brands}
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.functions.{col, explode, length, lit, lower, size, split, udf, when}

/**
 * Finds, normalises and filters candidate rightwords from catalog attribute values.
 */
object Rightwords {
  /**
   * True if any token of any category name (field 1) equals the word, allowing one trailing
   * character dropped from either side, so "shirts" matches "shirt". Categories must be non-empty,
   * since reduce has no starting value.
   */
  val wordMatchesAnyCategoryWord = udf((word: String, categories: Seq[Row]) => {
    categories.map(
      cat => {
        val categoryName = cat.getString(1).toLowerCase()
        categoryName.split("\\W+")
          .map(
            nameToken =>
              (nameToken == word) ||
                (nameToken.slice(0, nameToken.length - 1) == word) || // Singularize nameToken
                (nameToken == word.slice(0, word.length - 1)) // Singularize word
          )
          .reduce(_ | _)
      }
    )
      .reduce(_ | _)
  })

  def extractRightWordsFromCatalog(incorrectRightwords: Seq[String])(df: DataFrame): DataFrame = {
    // attribute_expansion keeps the value only for brands, or for values of at most 6 tokens from
    // the entity columns other than the three category columns; otherwise it is null.
    val data = df.
      withColumn(
        "attribute_length",
        size(split(col("attributevalue"), "\\W+"))
      ).
      withColumn("attribute_expansion",
        when(
          (
            (col("attribute_length") <= 6) && col("attributename").isin(SOLR_ENTITIES.diff(List(L1L3_CATEGORY, L1L2_CATEGORY, ADDITIONAL_CATEGORY_COLUMN)): _*)) || (col("attributename") === BRAND_COLUMN),
          col("attributevalue")
        ).otherwise(lit(null))
      ).
      drop("attribute_length"). // Dropping attribute length column

      /*
      Creating the preprocessed attribute value column
       */
      withColumn(
        "processed_attributevalue",
        preprocess(col("attributevalue"))
      ).
      na.drop(Seq("processed_attributevalue")). // Dropping rows whose processed attribute value is null
      withColumn(
        "words",
        when(
          col("attributename") === BRAND_COLUMN, splitter_brands(col("processed_attributevalue"))
        ).otherwise(
          splitter(col("processed_attributevalue"))
        )
      ).
      /*
      Each row in the dataframe can produce multiple entries depending on the number of words in
      `processed_attributevalue` column, so the words column is exploded
      */
      withColumn("words", explode(col("words"))).
      withColumn(
        "is_full_brand",
        when(
          (col("attributename") === BRAND_COLUMN) && (size(col("words")) === 1) && (col("words")(0) === col("attributevalue")),
          true
        ).otherwise(false)
      ).
      withColumn(
        "is_brand",
        when(col("attributename") === BRAND_COLUMN, true).otherwise(false)
      )

    // Pairing each word with its index lets next_word read position index+1 from the same array.
    data.
      withColumn("words", ArrayUtil1D.zipWithIndex[String].apply(col("words"))). // Converting the column to an array of (word, index) tuple type
      withColumn("words_exploded", explode(col("words"))).
      withColumn("case_variants", col("words_exploded").getField("_1")).
      withColumn("rightword", StringUtil.removeAccents(lower(col("case_variants")))).
      withColumn(
        "next_word",
        lower(col("words")(col("words_exploded").getField("_2") + lit(1)).getField("_1"))
      ). // Next word in the sentence. Null if there is no next word
      drop("words", "words_exploded", "processed_attributevalue").
      filter(
        (length(col("rightword")) > 0) && (length(col("rightword")) <= MAX_RIGHTWORD_LENGTH) ||
          col("attributename").isin(L1L2_CATEGORY, L1L3_CATEGORY)
      ). // To make sure right word is not an empty string
      filter(
        (!col("rightword").rlike("^[0-9]+(cm|mm|m|ml)$")) &&
          (!col("rightword").rlike("^[0-9]+[a-z]+[0-9]+[a-z]*$")) &&
          (!col("rightword").contains("'")) &&
          (!col("rightword").isin(incorrectRightwords: _*)) ||
          (col("attributename") === BRAND_COLUMN)
      ) // Filtering custom regex patterns
  }

  /**
   * A rightword passes if its product count reaches the threshold percentage of its smallest
   * category's count. For example, a minimum of 200 with 5% needs at least 10 products.
   */
  private def checkAmongCategories(categoryCounts: Map[String, Int], percentageThreshold: Float) = udf((categories: Seq[Row], distinct_products: Long) => {
    // A category name absent from categoryCounts throws here.
    val values = categories.map(cat => categoryCounts(cat.getString(1)))
    // The caller only applies this when the L1L3 list is non-empty, so min always has values.
    distinct_products >= (values.min * percentageThreshold / 100.0)
  })

  /**
    * This function filters out rightwords which are non-entity values like if a rightword is a valid color, material
    * etc , it should not be part of corpus. this type of exclusion list are decided by  [[minCountNonEntityWordThreshold]]
    * along with categories occurence percentage in entire corpus captured by [[categoryCounts]]
    *
    * @param minProductCountForKnownWords
    * minimum counts of products(below this rw will be discarded) to be considered for rightword which does not have vector representation
    * @param minProductCount
    * minimum counts of products(below this rw will be discarded) to be considered for rightword which have vector representation
    * @param categoryCounts
    * overall category counts in corpus
    * @param minRightwordCategoryPercentage
    * minimum categories occurence  vs rightword occurence threshold
    * @param minCountNonEntityWordThreshold
    * minimum threshold for counting non relavant word in a corpus (these words will be excluded)
    */
  def filterRightWords(minProductCountForKnownWords: Int,
                       minProductCount: Int,
                       categoryCounts: Map[String, Int],
                       minRightwordCategoryPercentage: Float,
                       minCountNonEntityWordThreshold: Int)
                      (df: DataFrame): DataFrame = {
    // Category and brand rows skip all count thresholds below.
    val categoryOrBrandFilter = col("is_pure_brand") || col("is_full_brand")||col("is_category")
    // Rows with a vector must reach minProductCount. Rows without a vector must reach
    // minProductCountForKnownWords.
    val productsCountThresholdKnownWords = col("vector").isNotNull && col("distinct_products") >= minProductCount
    val productsCountThresholdUnKnownWords = col("vector").isNull && col("distinct_products") >= minProductCountForKnownWords
    // Both branches keep only alphanumeric rightwords, so the union covers every row that passes
    // that regex.
    val categoryOrBrandRightWords = df.filter(categoryOrBrandFilter && col("rightword").rlike(IS_ALPHA_NUM_ONLY))
    val filteredDf = df.filter(!categoryOrBrandFilter && col("rightword").rlike(IS_ALPHA_NUM_ONLY))
      .withColumn("check", when(
        size(col(L1L3_CATEGORY)) =!= 0,
        //      rightword is in product count threshold in top classes
        checkAmongCategories(categoryCounts, minRightwordCategoryPercentage)(col(L1L3_CATEGORY), col("distinct_products"))
      ).otherwise(false)
      )
      .transform(Persist.persistToHDFS)
      .filter(col("check") || (col("distinct_products") >= minCountNonEntityWordThreshold && col("vector").isNotNull))
      .drop("check")
      .filter(
        productsCountThresholdKnownWords || productsCountThresholdUnKnownWords
      )


    // Every surviving row, whether from the filtered branch or the category/brand branch, is
    // tagged as corpus.
    UnionFunctions.union(filteredDf, categoryOrBrandRightWords)
      .withColumn("token_type", lit("corpus"))
  }
}
