/*
 * Checks each wrong-word to right-word mapping against search history and the catalogue, and drops
 * from the wrong-mappings set the pairs that the data backs up. Query counts for short queries are
 * split into per-word counts and joined to the mappings and to each product's lowercased attribute
 * words. The code then sums how often the products tied to a wrong word do or don't contain the
 * right word, and separately the wrong word. Pairs with enough volume and a high enough share of
 * right-word matches are retained. The vars are filled by load, built by doTransformations and
 * written by save, so the calls must run in that order after setArguments.
 */
package ai.couture.obelisk.search.legos.removemappings

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object NegateWrongW2RMappings extends ArgumentsSetterUtils with BaseBlocks {

  var historyData: DataFrame = _
  var WrongRightFinal: DataFrame = _
  var transposeDF: DataFrame = _
  var wrongMappings : DataFrame = _
  var wrongMappingsUpdated : DataFrame = _
  var retainedMappings: DataFrame = _

  var minTokenCount : Int = _
  var maxQueryLength : Int = _
  var minPrecisionScore : Double = _

  var queryColumn: String = _
  var querySplitCol: String = _
  var historyFreqColumn: String = _

  /**
   * A function to define all the Arguments that will be used in our Lego
   */
  override def setArguments(): Unit = {
    queryColumn = setArgument("query_column", "query")
    historyFreqColumn = setArgument("history_freq_column", "freq")
    querySplitCol = setArgument("query_split_col", "query_normalised")
    minTokenCount = setArgument("min_token_count", 50)
    minPrecisionScore = setArgument("min_precision_score", 0.55)
    maxQueryLength = setArgument("max_query_length", 3)
  }

  /**
   * A function to load all the Datasets we require
   *
   */
  def load(): Unit = {
    historyData = ParquetToDF.getDF(setInputPath("history_data", taskConfigs))
    transposeDF = ParquetToDF.getDF(setInputPath("transpose_catalogue_attributes", taskConfigs)).select(Constants.PRODUCT_ID,"attributevalue")
    wrongMappings = ParquetToDF.getDF(setInputPath("wrong_w2r_mappings", taskConfigs))

  }

  /**
   * A function to prepare all the Transformations required on the fetched datasets
   */
  def doTransformations(): Unit = {
    // The new count column is the number of history rows for each query and product pair.
    historyData = historyData.groupBy(queryColumn, querySplitCol, Constants.PRODUCT_ID_HISTORY).count

    // With the default of 3, a query split into four tokens is dropped, and each token of a kept
    // query becomes its own row carrying that query's count.
    historyData = historyData.filter(size(col(querySplitCol)) <= maxQueryLength)
      .withColumn("word", explode(col(querySplitCol)))

    // Sums across queries, so "red" from "red shirt" (count 2) and "red dress" (count 3) for one
    // product gives 5.
    historyData = historyData.groupBy("word", Constants.PRODUCT_ID_HISTORY)
      .agg(sum(col("count")).alias("count"))

    historyData = historyData.select(col("word").alias("wrongword"), col(Constants.PRODUCT_ID_HISTORY), col("count"))

    val wrong2RightWords = wrongMappings.select("wrongword", "rightword").dropDuplicates()
    // The inner join keeps only words that appear as a wrongword, and a row repeats once per
    // distinct rightword of that word.
    val historyDataWithRightword = historyData.join(wrong2RightWords, Seq("wrongword"), "inner")

    // collect_set removes repeated attribute values for a product before they are joined and
    // lowercased into one string.
    var catalogText = transposeDF.groupBy(Constants.PRODUCT_ID)
      .agg(lower(concat_ws(" ", collect_set("attributevalue"))).alias("description"))

    catalogText = catalogText.withColumn("description", split(col("description"), "\\W+"))

    var historyDataWithCatalog = historyDataWithRightword.join(catalogText, col(Constants.PRODUCT_ID) === col(Constants.PRODUCT_ID_HISTORY), "inner")
      .drop(Constants.PRODUCT_ID)

    // array_contains matches whole tokens exactly, and description is lowercase, so a mapping word
    // only counts as found when it is lowercase too.
    historyDataWithCatalog = historyDataWithCatalog.withColumn("flag_right", expr("array_contains(description,rightword)"))
    historyDataWithCatalog = historyDataWithCatalog.withColumn("flag_wrong", expr("array_contains(description,wrongword)"))

    val historyDataWithCatalogRightword = historyDataWithCatalog.groupBy("wrongword", "rightword", "flag_right")
      .agg(sum(col("count")).alias("count"))

    val historyDataWithCatalogRightwordTrue = historyDataWithCatalogRightword.filter(col("flag_right") === true)
      .groupBy("wrongword", "rightword").agg(sum(col("count")).alias("countRT"))

    val historyDataWithCatalogRightwordFalse = historyDataWithCatalogRightword.filter(col("flag_right") === false)
      .groupBy("wrongword", "rightword").agg(sum(col("count")).alias("countRF"))

    val historyDataWithCatalogWrongword = historyDataWithCatalog.groupBy("wrongword", "rightword", "flag_wrong")
      .agg(sum(col("count")).alias("count"))

    val historyDataWithCatalogWrongwordTrue = historyDataWithCatalogWrongword.filter(col("flag_wrong") === true)
      .groupBy("wrongword", "rightword").agg(sum(col("count")).alias("countWT"))

    val historyDataWithCatalogWrongwordFalse = historyDataWithCatalogWrongword.filter(col("flag_wrong") === false)
      .groupBy("wrongword", "rightword").agg(sum(col("count")).alias("countWF"))

    // Outer joins keep pairs that are missing from some of the four tables, and na.fill(0L) turns
    // the missing counts into zero so the sums below are not null.
    WrongRightFinal = historyDataWithCatalogRightwordTrue
      .join(historyDataWithCatalogRightwordFalse, Seq("wrongword", "rightword"), "outer")
      .join(historyDataWithCatalogWrongwordTrue, Seq("wrongword", "rightword"), "outer")
      .join(historyDataWithCatalogWrongwordFalse, Seq("wrongword", "rightword"), "outer")
      .na.fill(0L)

    WrongRightFinal = WrongRightFinal.withColumn("count", col("countRT") + col("countRF"))

    // For example, countRT 60 and countRF 40 give a count of 100 and a ratio of 0.6, which passes
    // the defaults of 50 and 0.55.
    WrongRightFinal = WrongRightFinal.withColumn("ratio_right", col("countRT") / (col("countRT") + col("countRF")))
      .withColumn("ratio_right", round(col("ratio_right"), 3))

    retainedMappings = WrongRightFinal.select("wrongword", "rightword", "count", "ratio_right")
      .filter(col("count") >= minTokenCount)
      .filter(col("ratio_right") >= minPrecisionScore)

    // The left join followed by the null filter keeps only the wrong mappings whose pair was not
    // retained.
    wrongMappingsUpdated = wrongMappings
      .join(retainedMappings.select("wrongword", "rightword", "count"), Seq("wrongword", "rightword"), "left")
      .filter(col("count").isNull)
      .drop("count")
  }

  /**
   * A function to define all the save operations we do
   *
   */
  def save(): Unit = {

    // coalesce(1) writes the retained pairs as a single CSV part file.
    DFToCSV.putDF(setOutputPath("retained_mappings","RetainedMappings",taskConfigs), retainedMappings.coalesce(1))

    DFToParquet.putDF(setOutputPath("wrong_mappings_updated","WrongMappingsDefiniteUpdated",taskConfigs), wrongMappingsUpdated)

  }
}
