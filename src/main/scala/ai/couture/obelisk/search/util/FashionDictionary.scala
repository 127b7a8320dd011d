/*
 * Builds a word dictionary from Spark DataFrames through column transformations. Per-word rows are
 * merged into sorted category sets. Each word gets a summed per-category share of rows. Words
 * sharing a Metaphone code and enough categories become spell variants. A corrected word is chosen
 * from candidate lists, and word-pair mappings are filtered by category overlap and
 * Damerau-Levenshtein distance. getPercentile and generateSpellVariants are curried so they can be
 * passed to DataFrame.transform, and all methods depend on the column-name constants below.
 */
package ai.couture.obelisk.search.util

import ai.couture.obelisk.commons.utils.StringUtil
import ai.couture.obelisk.commons.utils.arrayutil.{Array1D => ArrayUtil1D, Array2D => ArrayUtil2D}
import ai.couture.obelisk.search.Constants
import org.apache.commons.codec.language.Metaphone
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

/**
 * Methods to generate fashion Dictionary
 */
object FashionDictionary {

  /**
   * Column names shared by the methods; getPercentile writes PERCENTILE and COUNT, which
   * collectData sums and ValidateRightWord reads.
   */
  private val RIGHTWORD = "rightword"
  private val CATEGORY = "category"
  private val brandTag = "is_pure_brand"
  private val NAME = "name"
  private val BRAND = "brand"
  private val productCount = "distinct_products_count"
  private val PERCENTILE = "percentile_per_category"
  private val categoryTag = "iscategory"
  private val ENTITY = "entity_type"
  private val COUNT = "count"

  /**
   * A single Metaphone instance serves every UDF call, and the code length is capped at 10 before
   * each encode.
   */
  val metaphone = new Metaphone()
  val metaphoneEncode = udf { (str: String) =>
   metaphone.setMaxCodeLen(10)
   metaphone.encode(str)
  }

  /**
   * Merges all rows of a rightword: counts and percentiles are summed, iscategory is true if any
   * row had it, and extra_column values go into a column named with an added "s", so "brand"
   * becomes "brands". The nested category sets are flattened and sorted.
   */
  def collectData(df: DataFrame, extra_column : String): DataFrame = {
    df.groupBy(RIGHTWORD).
      agg(collect_set(col(Constants.L1L3_CATEGORY))as Constants.L1L3_CATEGORY,
        collect_set(col(Constants.L1L2_CATEGORY))as Constants.L1L2_CATEGORY,
        sum(col(COUNT)) as COUNT,
        collect_set(col(categoryTag))as categoryTag,
        collect_set(col(ENTITY))as ENTITY,
        sum(col(PERCENTILE)) as PERCENTILE,
        collect_set(col(extra_column)) as extra_column+"s").
      withColumn(categoryTag, array_contains(col(categoryTag), true)).
      withColumn(Constants.L1L3_CATEGORY, sort_array(ArrayUtil2D.flattenArray[String].apply(col(Constants.L1L3_CATEGORY)))).
      withColumn(Constants.L1L2_CATEGORY, sort_array(ArrayUtil2D.flattenArray[String].apply(col(Constants.L1L2_CATEGORY))))
  }

  // Get Percentile of words per category
  // % of products in which keyword appears in that category
  def getPercentile(columnName: String)(df: DataFrame): DataFrame = {

    // Counts rows per category pair and word, the input for the per-category share below.
    val wordCountsDF = df.groupBy(Constants.L1L2_CATEGORY, Constants.L1L3_CATEGORY, columnName).count()
    // Define a window specification to partition by the category
    val windowSpec = Window.partitionBy(Constants.L1L2_CATEGORY, Constants.L1L3_CATEGORY)

    // Calculate the total word counts for each category
    val totalWordCountsDF = wordCountsDF.withColumn("totalCount", sum("count").over(windowSpec))

    // For example, 2 of 10 rows in one category (20.0) plus 1 of 4 in another (25.0) gives a word
    // percentile 45.0 and count 2, the maximum per category.
    val resultDF =  totalWordCountsDF.withColumn("percentage", col("count") * 100 / col("totalCount")).
      drop("totalCount").
      withColumn("roundedPercentage", round(col("percentage"), 3)).
      groupBy(col(columnName)).agg(
        sum(col("roundedPercentage")).as(PERCENTILE),
        max(col("count")).as(COUNT)
      )
    // The left join keeps every input row and repeats the word's totals on each.
    df.join(resultDF, Seq(columnName), "left")
  }

  def generateSpellVariants()(df: DataFrame): DataFrame = {
    // df should have rightword and l1l2 category columns

    // To get all the word variants using metaphone && l1l2 Layer
    val SpellVariants = df.withColumn("soundex",metaphoneEncode(col(RIGHTWORD)))

    // The two explodes turn each Metaphone group into ordered pairs of different words. Pairs are
    // kept if their category intersection exceeds 2 elements and their edit distance is within a
    // third of the word length. Words without variants drop out.
    var SoundexVariants = SpellVariants.groupBy("soundex").agg(
      collect_set(col(RIGHTWORD)).as("spell_variants"))
      .select(col("spell_variants"),explode(col("spell_variants")).as(RIGHTWORD))
      .select(col(RIGHTWORD),explode(col("spell_variants")).as("spell_variants"))
      .filter(col(RIGHTWORD)=!=col("spell_variants"))
      .join(SpellVariants.select(RIGHTWORD, Constants.L1L2_CATEGORY),Seq(RIGHTWORD))
      .join(SpellVariants.select(col(RIGHTWORD).as("spell_variants"),col(Constants.L1L2_CATEGORY).as("l1l2")),Seq("spell_variants"))
      .filter(size(ArrayUtil1D.intersectArrayCols[String].apply(col(Constants.L1L2_CATEGORY),col("l1l2"))) > 2)
      .withColumn("editdistance", StringUtil.getEditDistance(col(RIGHTWORD),col("spell_variants")))
      .filter(col("editdistance") <=  length(col(RIGHTWORD))/3)
      .groupBy(RIGHTWORD)
      .agg(collect_set(col("spell_variants")).as("spell_variants"))
    SoundexVariants
  }

  def ValidateRightWord(ValidatedRightwords: DataFrame,good_bucket_list: Seq[String]): DataFrame = {

    // Expects suggested_words, percentile, splitted_rightword, split_word and split_bigwords_check
    // columns. The nearest of the best bucket word and best suggestion is replaced by split_word
    // when it is far, the word is common and its split parts meet the bucket. Only rows under a
    // quarter-length distance remain: for an 8-letter word, 0 or 1.
    ValidatedRightwords.withColumn("closest_word",
        String.getClosestWord(typedLit(good_bucket_list), col(RIGHTWORD)))
      .withColumn("closest_suggestion",
        String.getClosestWord(col("suggested_words"), col(RIGHTWORD)))
      .withColumn("closest_rightword",
        String.getClosestWord(array(col("closest_suggestion"), col("closest_word")), col(RIGHTWORD)))
      .withColumn("closest_rightword",
        when(StringUtil.getEditDistance(col("closest_rightword"), col(RIGHTWORD)) + 1 > length(col(RIGHTWORD)) / 3 &&
          col(PERCENTILE) > 5.0 &&
          size(ArrayUtil1D.intersectArrayCols[String].apply(col("splitted_rightword"), typedLit(good_bucket_list))) > 0 && col("split_bigwords_check"),
          col("split_word")).otherwise(col("closest_rightword")))
      .withColumn("valid_change",
        StringUtil.getEditDistance(col("closest_rightword"), col(RIGHTWORD)) <= (length(col(RIGHTWORD)) + length(col("closest_rightword"))) / 7)
      .filter(StringUtil.getEditDistance(col(RIGHTWORD), col("closest_rightword")) < length(col(RIGHTWORD)) / 4)

  }

  /**
   * Rebuilt at each use, with the fixed cost arguments 1, 1, 2, 1.
   */
  private def damerauLevenshteinDistanceEqualCostsUDF = udf { (s1: String, s2: String) =>
  StringUtil.damerauLevenshteinDistance(s1,s2,1,1,2,1)
  }
  def FilterMappings(Wrong2RightWords: DataFrame)(mappings: DataFrame): DataFrame = {
    // With 4 categories the two-thirds threshold is 2.67, so at least 3 must be shared. The outer
    // join followed by the null type filter drops pairs whose nonajiorw already appears as a
    // rightword in Wrong2RightWords.
    mappings.filter(size(col("commonl1l3")) > size(col(Constants.L1L3_CATEGORY))*2/3 ||size(col("commonl1l3")) > size(col("l1l3"))*2/3 ).
      select("ajiorw","nonajiorw")
      .distinct
      .withColumn("distance",damerauLevenshteinDistanceEqualCostsUDF(col("nonajiorw"),col("ajiorw")))
      .filter(col("distance") <  (greatest(length(col("nonajiorw")),length(col("ajiorw")))/3))
      .join(Wrong2RightWords.select(col("rightword").as("nonajiorw"),col("type")).distinct,Seq("nonajiorw"),"outer")
      .filter(col("type").isNull)
      .drop("type")
  }

}
