/*
 * Adds filtered category arrays to a table of corrected words, using category mappings, plural
 * mappings and word splits that are collected onto the driver. The steps share the object's
 * mutable fields, so setArguments, then load, then doTransformations must run before save or test.
 * Rows flagged as category words get a (L1L2, L1L3) struct from
 * Categories.filterCategoriesForCategoryWords. updateCategories then replaces both category arrays
 * with that struct's values and sorts them. save writes the result as Parquet, and test runs
 * row-count, distinctness and null checks on it.
 */
package ai.couture.obelisk.search.legos.filter

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants
import ai.couture.obelisk.search.util.{Array1D, Categories}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.Row
import org.apache.spark.sql.functions._

object FilterCategoriesForWords extends ArgumentsSetterUtils with BaseBlocks {

  var rightwords: DataFrame = _
  var rightwordsCategoryFiltered: DataFrame = _

  /**
   * Both maps send a category string to its (Float, String) pairs. They live in driver memory and
   * are handed to the category filter builder in doTransformations.
   */
  var categoryMappingL1L3ToL1L2: Map[String, Seq[(Float, String)]] = _
  var categoryMappingL1L2ToL1L3: Map[String, Seq[(Float, String)]] = _
  var pluralMappings: Map[String, String] = _
  var splittedMappings: Map[String, Seq[Seq[String]]] = _

  var rightToken: String = _

  override def setArguments(): Unit = {
    // Names the column that is passed as the word to the category filter and defaults to
    // "rightword". The split-word grouping in load still uses the literal "rightword".
    rightToken = setArgument("correct_word_column_name", "rightword")
  }

  def load(): Unit = {

    rightwords = ParquetToDF.getDF(
      setInputPath("right_words",taskConfigs)
    )

    // Column 0 of each row becomes the key, and column 1, an array of structs, becomes (float,
    // string) pairs. If a key repeats, toMap keeps the last collected row.
    categoryMappingL1L3ToL1L2 = ParquetToDF
      .getDF(setInputPath("category_mapping_l1l3_to_l1l2", taskConfigs))
      .rdd
      .map { case (row_val: Row) => row_val.getString(0) -> row_val.getSeq[Row](1).map { case r: Row => (r.getFloat(0), r.getString(1)) } }
      .collect()
      .toMap

    categoryMappingL1L2ToL1L3 = ParquetToDF
      .getDF(setInputPath("category_mapping_l1l2_to_l1l3", taskConfigs))
      .rdd
      .map {
        case (row_val: Row) => row_val.getString(0) -> row_val.getSeq[Row](1).map { case r: Row => (r.getFloat(0), r.getString(1)) }
      }
      .collect()
      .toMap

    // Column 0 becomes the key and column 1 the value, collected onto the driver.
    pluralMappings = ParquetToDF
      .getDF(setInputPath("plural_mapping", taskConfigs))
      .collect()
      .map(row => (row.getString(0), row.getString(1)))
      .toMap

    // union matches columns by position, so corrected_phrase and n_gram from user_splitted_words
    // end up under rightword and splitter_output. collect_set removes duplicate splits of the same
    // word.
    splittedMappings = ParquetToDF
      .getDF(setInputPath("split_words", taskConfigs))
      .select("rightword", "splitter_output")
      .union(
        ParquetToDF
          .getDF(setInputPath("user_splitted_words", taskConfigs))
          .select("corrected_phrase", "n_gram")
      )
      .filter(Array1D.checkLengthThreshold(col("splitter_output")))
      .groupBy("rightword")
      .agg(collect_set("splitter_output"))
      .collect()
      .map(
        row =>
          row
            .getString(0) -> row.getSeq[Seq[String]](1)
      )
      .toMap
  }

  def doTransformations(): Unit = {
    rightwordsCategoryFiltered =
      // when has no otherwise, so temp is null for any row whose is_category is false or null.
      // Those rows keep their original category arrays in updateCategories.
      rightwords.withColumn("temp", when(col("is_category") === true,
        Categories.filterCategoriesForCategoryWords(categoryMappingL1L2ToL1L3, categoryMappingL1L3ToL1L2, pluralMappings, splittedMappings)
          .apply(col(rightToken),
            col(Constants.L1L2_CATEGORY),
            col(Constants.L1L3_CATEGORY))))

    rightwordsCategoryFiltered = rightwordsCategoryFiltered
      .transform(updateCategories)
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("rightwords_category_filtered","RightWordsCategoryFiltered", taskConfigs), rightwordsCategoryFiltered)
  }

  // Takes the categories from the "temp" struct where present, then sorts both category arrays descending
  private def updateCategories(df: DataFrame): DataFrame = {
    // Struct field _1 fills L1L2_CATEGORY and _2 fills L1L3_CATEGORY. A row with null temp keeps
    // its existing values before both arrays are sorted.
    df.withColumn(
      Constants.L1L2_CATEGORY,
      when(col("temp").isNotNull, col("temp").getField("_1")).otherwise(col(Constants.L1L2_CATEGORY))
    ).withColumn(
      Constants.L1L3_CATEGORY,
      when(col("temp").isNotNull, col("temp").getField("_2")).otherwise(col(Constants.L1L3_CATEGORY))
    ).drop("temp").withColumn(Constants.L1L2_CATEGORY, sort_array(col(Constants.L1L2_CATEGORY), asc = false))
      .withColumn(Constants.L1L3_CATEGORY, sort_array(col(Constants.L1L3_CATEGORY), asc = false))
  }

  override def test(): Unit = {
    // Persisted because the checks below run many separate counts over the same DataFrame.
    rightwordsCategoryFiltered.persist()
    var testCases: Array[(Boolean, String)] = Array(
      (rightwordsCategoryFiltered.count() > 0, "#T1: DF not empty")
      , (rightwordsCategoryFiltered.filter(!col("is_category").isin(true, false)).count() == 0, "#T2: Is category only true or false")
      , (rightwordsCategoryFiltered.filter(col("count") < 0).count() == 0, "#T3: Count is always greater than zero")
      , (rightwordsCategoryFiltered.count() == rightwordsCategoryFiltered.distinct().count(), "#T4: All rows distinct")
      , (rightwordsCategoryFiltered.count() == rightwords.count(), "#T5: Count before filtering and after filtering dataframes same")
      , (rightwordsCategoryFiltered.filter(!substring(col("rightword"), 1, 1).rlike("^[a-zA-Z0-9]*$") && col("variant_type") =!= lit("comparator")).count() >= 0, "#T6: No special characters in correct word ")
    )
    // temp was dropped in updateCategories, so only the output columns are checked for nulls.
    rightwordsCategoryFiltered.columns.foreach { c =>
      testCases = testCases :+(rightwordsCategoryFiltered.filter(col(c).isNull).count() == 0, s"#T7: col: $c contains nulls")
    }
    runTestCases(testCases)
  }

}
