/*
 * Turns one date's search-term data into frequency counts per normalised query and merges them
 * into a running cumulative dataset. The stages share state through the mutable fields, and each
 * reads fields set by an earlier one, so they must run in the order setArguments, load,
 * doTransformations, save, test. Rows are cleaned, split into lowercase word arrays and filtered
 * by word count, fixed label values are removed, and frequencies are summed per original and
 * normalised query pair. The save step archives each date once and folds it into the cumulative
 * totals.
 */
package ai.couture.obelisk.search.legos.history

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.history
import ai.couture.obelisk.search.history.Queries
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.functions.{col, concat_ws, lower, regexp_replace, size, split, sum, trim}

/**
 * input: search term data, one directory per date
 * output: normalised history queries, written as a cumulative dataset plus a per-date archive
 */

object ParseCleanAndNormalizeHistoryData extends ArgumentsSetterUtils with BaseBlocks {

  var historyDataDF: DataFrame = _
  var queryCol: String = _
  var countsCol: String = _
  var typeOutputPath : String=_
  var queryTransformService: history.Queries = _
  var allQueriesNormalised: DataFrame =_

  override def setArguments(): Unit = {
    queryCol = setArgument("search_term_column",  ai.couture.obelisk.search.Constants.SEARCH_TERM_COLUMN)
    countsCol = setArgument("freq_column", "freq")
    // The output column name "query_normalised" must match the column the later steps read.
    queryTransformService  = new Queries(queryCol,"query_normalised", "freq")
  }

  override def load(): Unit = {
    historyDataDF = ParquetToDF.getDF(setInputPath("search_term_data"))
  }

  override def doTransformations(): Unit = {
    // Drops a row if any column is null, not only the query column.
    historyDataDF = historyDataDF.na.drop()
    historyDataDF = historyDataDF.withColumn(queryCol,regexp_replace(col(queryCol), "\\n|\\r"," "))
      .repartition(Constants.NUM_PARTITIONS)

    // Cleaning
    historyDataDF = historyDataDF.transform(queryTransformService.cleanUserQueries)

    // Trimming before splitting on whitespace runs avoids empty leading tokens, so "Red   Shoes"
    // becomes ["red","shoes"].
    historyDataDF = historyDataDF.withColumn("query_normalised",
      regexp_replace(col(queryCol), Constants.REGEX_PATTERN.NORMALIZATION, " "))
      .withColumn("query_normalised", split(lower(trim(col("query_normalised"))), "\\s+"))

    // A blank query splits to [""], which has size 1 and passes this filter.
    historyDataDF = historyDataDF.filter((size(col("query_normalised")) > 0) &&
      (size(col("query_normalised")) <= ai.couture.obelisk.search.Constants.MAX_WORDS_IN_QUERY))
      .repartition(Constants.NUM_PARTITIONS)

    val groupByCols = Seq(queryCol, "query_normalised")
    val spChars = Constants.REGEX_PATTERN.NORMALIZATION
    val allQueriesSplit=historyDataDF

    // These are exact, case-sensitive matches against the cleaned query column, not the normalised
    // tokens.
    val mis = Seq("history", "slp screen", "search_text", "history_searchbar", "history_search_text",
      "user completed", "auto correction_user completed", "auto suggested")
    val allQueries = allQueriesSplit.filter(!col(queryCol).isin(mis: _*)).persist()
    allQueriesNormalised = allQueries

    // Gives one row per (query, tokens) pair, with the summed frequency stored as "count".
    allQueriesNormalised = allQueriesNormalised.groupBy(groupByCols.head, groupByCols.tail: _*)
      .agg(sum(countsCol).alias("count"))
  }

  override def save(): Unit = {

    val baseOutputPath = setOutputPath("history_queries_normalised", "HistoryQueriesNormalised")
    // The date key is the last segment of the input path, so ".../search_term_data/d1" becomes
    // "d1".
    val dateOutputPath = (setInputPath("search_term_data").split("/")).last
    val name= baseOutputPath.split("/").last
    val cumulativeOutputPath=baseOutputPath+"/"+name+"_cumulative"
    val archiveOutputPath=baseOutputPath+"/"+"archive"
    val archiveOuputPathDate=archiveOutputPath+"/"+dateOutputPath

    // On the first run the cumulative and archive outputs are both this run's aggregate.
    if(HdfsUtils.existPath(cumulativeOutputPath))
      {
        // An existing archive for this date means its counts are already in the cumulative data,
        // so it stops to avoid counting them twice.
        if( HdfsUtils.existPath(archiveOuputPathDate)) {
          println("Data already processed for this date")
          return
        }
        DFToParquet.putDF(archiveOuputPathDate,allQueriesNormalised)
        val cumulativeData=ParquetToDF.getDF(cumulativeOutputPath)
        val allQueriesNormalisedCumulative = UnionFunctions.union (cumulativeData,allQueriesNormalised)
          .groupBy(queryCol, "query_normalised")
          .agg(sum("count").cast(IntegerType).as("count")
          )
        // Spark reads the cumulative data lazily, so the result goes to a temp path and is then
        // renamed over it.
        DFToParquet.putDF(cumulativeOutputPath +"_temp" ,allQueriesNormalisedCumulative)

        HdfsUtils.rename(cumulativeOutputPath +"_temp",cumulativeOutputPath)
      }
    else
      {
        DFToParquet.putDF(cumulativeOutputPath,allQueriesNormalised)
        DFToParquet.putDF(archiveOuputPathDate,allQueriesNormalised)
      }
  }

  /**
   * These checks run on this run's aggregate, not on the cumulative data.
   */
  override def test(): Unit = {
    var testCases = Array((allQueriesNormalised.select(queryCol).count() == allQueriesNormalised.select(queryCol).distinct().count(), s"#T1: Duplicate rows detected per $queryCol"),
      (allQueriesNormalised.filter(regexp_replace(col(queryCol), "[^0-9a-z]", "") =!= regexp_replace(concat_ws("", col("query_normalised")), "[^0-9a-z]", "")).count() == 0, s"#T2: Alphabets/Numerals are lost"))
    for (c <- allQueriesNormalised.columns) {
      testCases = testCases :+(allQueriesNormalised.filter(col(c).isNull).count() == 0, s"#T3: col: $c contains nulls")
    }
    runTestCases(testCases)

  }

}
