/*
 * Builds per-query product click summaries from search history parquet data. Rows without positive
 * clicks are dropped and search terms have their whitespace normalised. Sessions and clicks are
 * then summed per query and product, and each distinct product gets a sequential index. Rows
 * collapse to one per query holding a list of [index, clicks] pairs plus totals. The date range
 * and distinct-day count found in doTransformations name the output paths in save, so the two must
 * run in that order.
 */
package ai.couture.obelisk.search.legos.history

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.util.Persist
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._

/**
  * The lego formats the history data.
  *
  * Tables:
  * Distinct product ids with a code index:
  * OptionCodeData<minDate>-<maxDate>
  *
  * Aggregated product clicks per query:
  * ProcessedHistoryData<minDate>-<maxDate>_<distinct days>
  */
object FormatHistoryData extends ArgumentsSetterUtils with BaseBlocks{

  private var processedHistoryDF: DataFrame = _
  private var optionCodeDF: DataFrame = _
  private var historyDataDF: DataFrame = _
  /**
   * Number of distinct history dates among rows with positive clicks; it ends the processed
   * history table's name.
   */
  private var allDates: Long = _
  private var minDate = ""
  private var maxDate = ""

  override def load(): Unit = {
    historyDataDF = ParquetToDF.getDFNested(setInputPath("new_history_data_folder"))
  }

  override def doTransformations(): Unit = {

    // Keep only the rows with a positive click value
    historyDataDF = historyDataDF.filter(col(CLICKS_HISTORY) > 0)

    // Remove the extra spaces (more than 1) between the words
    historyDataDF = historyDataDF
      .withColumn(SEARCH_TERM_COLUMN, regexp_replace(trim(col(SEARCH_TERM_COLUMN)), "\\s+", " "))

    // These bounds are taken after the click filter, so they cover only the days that kept at
    // least one clicked row.
    minDate = historyDataDF.agg(min(col(HISTORY_DATE_COLUMN)).as("minDate"))
      .collect()(0).getString(0)
    maxDate = historyDataDF.agg(max(col(HISTORY_DATE_COLUMN)).as("maxDate"))
      .collect()(0).getString(0)

    // Store distinct days count for future path
    allDates = historyDataDF.select(col(HISTORY_DATE_COLUMN)).distinct().count()

    val groupedDF = historyDataDF
      .groupBy(SEARCH_TERM_COLUMN, PRODUCT_ID_HISTORY)
      .agg(
        sum(UNIQUE_SESSION_COLUMN).as(UNIQUE_SESSION_COLUMN),
        sum(CLICKS_HISTORY).as(CLICKS_HISTORY)
      ).transform(Persist.persistToHDFS)

    // Create a dataframe with code-index for further processing
    optionCodeDF = groupedDF.select(col(PRODUCT_ID_HISTORY)).distinct()

    // With no partitioning, row_number numbers every distinct product 1..n in product-id order;
    // ids A, B and C get 1, 2 and 3.
    val windowSpec = Window.orderBy(PRODUCT_ID_HISTORY)
    optionCodeDF = optionCodeDF
      .withColumn("code_index", row_number.over(windowSpec).cast(LongType))
      .transform(Persist.persistToHDFS)

    val joinedDF = groupedDF
      .join(optionCodeDF, Seq(PRODUCT_ID_HISTORY), "left")

    // Query "shoe" with index 3 at 5 clicks and index 7 at 2 clicks becomes [[3,5],[7,2]] with 7
    // total clicks.
    processedHistoryDF = joinedDF
      .groupBy(SEARCH_TERM_COLUMN)
      .agg(
        collect_list(
          array(col("code_index"), col(CLICKS_HISTORY))
        ).as(PRODUCT_CLICKS_MAPPING_COLUMN),
        sum(col(UNIQUE_SESSION_COLUMN)).as(UNIQUE_SESSION_COLUMN),
        sum(col(CLICKS_HISTORY)).as(CLICKS_HISTORY)
      )

    // Each list entry comes from a distinct (query, product) group, so the list size counts the
    // query's distinct products.
    processedHistoryDF = processedHistoryDF.withColumn(UNIQUE_PRODUCT_HISTORY,  size(col(PRODUCT_CLICKS_MAPPING_COLUMN)))
    processedHistoryDF = processedHistoryDF.withColumnRenamed(SEARCH_TERM_COLUMN, "query")
  }

  override def save(): Unit = {
    DFToParquet.putDF(s"${setOutputPath("processed_history_data", s"/$minDate-$maxDate/ProcessedHistoryData$minDate-${maxDate}_$allDates")}/$minDate-${maxDate}/ProcessedHistoryData$minDate-${maxDate}_$allDates", processedHistoryDF)
    DFToParquet.putDF(s"${setOutputPath("option_code_data", s"/$minDate-$maxDate/OptionCodeData$minDate-${maxDate}")}/$minDate-${maxDate}/OptionCodeData$minDate-${maxDate}", optionCodeDF)
  }
}
