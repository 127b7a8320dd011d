/*
 * Cleans raw search-query history, turns each query into a lowercase token array, and sums counts
 * per query and normalised form. The object's vars carry state between steps, so setArguments must
 * run before load, and load before doTransformations, save and test. load reads the input and
 * picks the grouping columns and the normalisation pattern from queryCol. doTransformations builds
 * the filtered and normalised DataFrames, save writes or merges them into a cumulative output, and
 * test checks the final result.
 */
package ai.couture.obelisk.search.legos.history

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.REGEX_PATTERN
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.{Constants => SearchConstants}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType

object CleanAndNormaliseHistoryData extends ArgumentsSetterUtils with BaseBlocks {

  var allQueriesRaw, allQueries, allQueriesNormalised: DataFrame = _
  var queryCol: String = _
  var normalize_regex: String = _
  var groupByCols: Seq[String] = _
  var preserveAmpersand: Boolean = false

  def load(): Unit = {
    // na.drop() with no arguments removes every row that has a null in any column.
    allQueriesRaw = ParquetToDF
      .getDF(setInputPath("all_raw_queries"))
      .na
      .drop()

    groupByCols = Seq(queryCol, "normalized")
    normalize_regex = REGEX_PATTERN.NORMALIZATION
    // In phrasekey mode, isbrand is true when the attribute_name values of topentities include the
    // brand constant, and the phrase fields join the grouping key.
    if (queryCol == "phrasekey") {
      allQueriesRaw = allQueriesRaw.withColumn(
        "isbrand",
        array_contains(col("topentities").getField("attribute_name"), SearchConstants.BRAND_COLUMN)
      )
      groupByCols ++= Seq("phrase", "isbrand", "iscategory")
      preserveAmpersand = true
      // Inserts & ahead of each run of ] in the pattern, which adds & to its bracketed character
      // class.
      normalize_regex = normalize_regex.replaceAll("]+", "&]+")
    }
  }

  override def setArguments(): Unit = {
    // Defaults to the "query" column when no query_col argument is given.
    queryCol = setArgument("query_col", "query")
  }

  def doTransformations(): Unit = {
    val allQueriesReturnCharReplaced = allQueriesRaw.withColumn(queryCol, regexp_replace(col(queryCol), "\\n|\\r", " "))
    val allQueriesSplit = allQueriesReturnCharReplaced.withColumn("tokens", split(trim(col(queryCol)), "\\s+"))
    val allQueriesFiltered = allQueriesSplit.filter(col(queryCol) =!= "null" && size(col("tokens")) > 0)
    // Drop known placeholder values that are not real queries
    val misc = Seq("history", "slp screen", "search_text", "history_searchbar", "history_search_text",
      "user completed", "auto correction_user completed", "auto suggested")
    // Persisted because it is read once for the main normalisation and again for the extra
    // phrasekey rows.
    allQueries = allQueriesFiltered
      .filter(!col(queryCol).isin(misc:_*))
      .persist

    // Every match of the pattern becomes a space, and the spaces are collapsed later when the
    // value is split into tokens.
    allQueriesNormalised = allQueries.withColumn("normalized", regexp_replace(col(queryCol), normalize_regex, " "))

    /*For the phrase pipeline, the normalised phrase is calculated both keeping
      special characters and without special characters.*/
    if (queryCol == "phrasekey") {
      // Adds a second normalisation with the unmodified pattern, only for rows where it differs
      // from the first one.
      allQueriesNormalised = allQueriesNormalised
        .union(allQueries
          .withColumn(
            "normalized",
            regexp_replace(col(queryCol), Constants.REGEX_PATTERN.NORMALIZATION, " ")
          )
          .filter(col("normalized") =!= regexp_replace(col(queryCol), normalize_regex, " "))
        )
    }

    // For example, "  Red  Shoes " is trimmed, lowercased and split into ["red","shoes"].
    allQueriesNormalised = allQueriesNormalised
      .withColumn("normalized",
        split(lower(trim(col("normalized"))), "\\s+")
      )
    allQueriesNormalised = allQueriesNormalised.filter(size(col("normalized")) > 0)
    // Rows with the same grouping key are merged into one by summing their count column, so the
    // input must have a count column.
    allQueriesNormalised = allQueriesNormalised
      .groupBy(groupByCols.head, groupByCols.tail: _*)
      .agg(sum("count").alias("count"))
  }

  def save(): Unit = {
    // Only "phrase" mode overwrites the output directly. Every other mode, including "query" and
    // "phrasekey", merges into the cumulative data.
    if(queryCol != "phrase"){
      //each run's output is archived under a name built from the output and input file names,
      //and merged into the cumulative output
      val fileNameInput = setInputPath("all_raw_queries").split("/").last
      val fileNameOutput = setOutputPath("history_queries_normalised", "HistoryQueriesNormalised").split("/").last

      // If the output path ends in HistoryQueriesNormalised and the input ends in q1, the archive
      // entry is <archive dir>/HistoryQueriesNormalised_q1.
      val fileNameProcessed = setOutputPath("archive_history_queries_normalised", "Archive_HistoryQueriesNormalised")+"/"+fileNameOutput + "_" +fileNameInput

      if(!HdfsUtils.existPath(setOutputPath("history_queries_normalised", "HistoryQueriesNormalised"))) {
        // directly write output if output is not present, then archive the written copy
        DFToParquet.putDF(setOutputPath("history_queries_normalised", "HistoryQueriesNormalised"), allQueriesNormalised)
        HdfsUtils.copy(setOutputPath("history_queries_normalised", "HistoryQueriesNormalised"), fileNameProcessed)
      } else {
        // An existing archive entry means this input was already merged, so nothing is written and
        // its counts are not added twice.
        if(!HdfsUtils.existPath(fileNameProcessed)) {
          // archive latest output
          DFToParquet.putDF(fileNameProcessed, allQueriesNormalised)
          allQueriesNormalised = ParquetToDF.getDF(fileNameProcessed)
          //read cumulative output and union with new output
          val cumulativeData = ParquetToDF.getDF(setOutputPath("history_queries_normalised", "HistoryQueriesNormalised"))
          // Merges on the grouping columns. For example, "shoes" with counts 3 and 5 becomes a
          // single row with count 8.
          allQueriesNormalised = UnionFunctions.union(cumulativeData, allQueriesNormalised)
            .groupBy(groupByCols.head, groupByCols.tail: _*)
            .agg(sum("count").cast(IntegerType).alias("count"))

          // Save to a temp path before overwriting
          DFToParquet.putDF(setOutputPath("history_queries_normalised", "HistoryQueriesNormalised") + "Temp", allQueriesNormalised)
          // The merged DataFrame lazily reads the cumulative path, so it is written to Temp first
          // and only then copied over the original.
          HdfsUtils.copy(
            setOutputPath("history_queries_normalised", "HistoryQueriesNormalised") + "Temp",
            setOutputPath("history_queries_normalised", "HistoryQueriesNormalised"),
            true
          )
        }
      }
    } else  DFToParquet.putDF(setOutputPath("history_queries_normalised", "HistoryQueriesNormalised"), allQueriesNormalised)
  }

  override def test(): Unit = {
    // T1 requires each queryCol value to appear once. T2 compares only the 0-9a-z characters: "red
    // shoes" and ["red","shoes"] both reduce to "redshoes".
    var testCases = Array(
      (
        allQueriesNormalised.select(queryCol).count == allQueriesNormalised.select(queryCol).distinct.count,
        s"#T1: Duplicate rows detected per ${queryCol}"
      ),
      (
        allQueriesNormalised
          .filter(
            regexp_replace(col(queryCol),"[^0-9a-z]","") =!=
            regexp_replace(concat_ws("", col("normalized")),"[^0-9a-z]","")
          )
          .count == 0,
        "#T2: Alphabets/Numerals are lost"
      )
    )

    // Adds one null check for each output column.
    allQueriesNormalised.columns.foreach { c =>
      testCases :+= (
        allQueriesNormalised.filter(col(c).isNull).count == 0,
        s"#T3: col: $c contains nulls"
      )
    }

    runTestCases(testCases)
  }

}
