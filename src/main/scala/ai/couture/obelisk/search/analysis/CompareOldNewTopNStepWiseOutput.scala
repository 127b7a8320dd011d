/*
 * Compares two ranked query-rewrite outputs over their top queries. Each CSV is cut to its
 * highest-count rows, parsed into array columns and inner-joined on query. Each rewrite key,
 * category and shared hard filter column then gets a metric of how the old and new values differ.
 * All intermediate frames live in shared vars, so setArguments, load, doTransformations and save
 * must run in that order, each reading what the previous one set. save writes the full comparison,
 * a diff CSV and counts, then uses catalog product counts to set aside small differences and
 * writes refined diffs and metrics for the rest.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToCSV, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants
import ai.couture.obelisk.search.util.Persist
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.{Column, DataFrame, SparkSession}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{ArrayType, IntegerType, StringType, StructType}
import scala.util.Try

/**
 * This script will help us in comparing two different TopNStepWise output files
 * We basically take two different files as the input and do a inner join based on Query
 * and compare the rewrite query keys, the categories and the hard filters of both outputs
 * Since, we're doing inner Join we leave the old/new TopNQueries that are not present in either of the set
 */

object CompareOldNewTopNStepWiseOutput extends ArgumentsSetterUtils with BaseBlocks {

  val spark: SparkSession = SparkConfig.getSparkSession()

  /**
   * Filled by doTransformations. The hard filter lists hold whatever columns remain after removing
   * the base and category columns, so they can differ between the two files.
   */
  var categoryColumns: Seq[String] = Seq()
  var oldDFHardFilterColumns: Seq[String] = Seq()
  var newDFHardFilterColumns: Seq[String] = Seq()
  var finalColumnsComparison: Seq[String] = Seq()
  /**
   * Null until load runs. doTransformations replaces both with parsed versions, which
   * computeAggDiffMetrics counts again in save.
   */
  var oldTopNStepWiseDF: DataFrame = _
  var newTopNStepWiseDF: DataFrame = _
  var joinedDF: DataFrame = _
  var finalDF: DataFrame = _
  var metricsDF: DataFrame = _
  var finalDFNew: DataFrame = _
  var notABigChangeQueriesDF: DataFrame = _
  var categoryCountsNewCatalog: DataFrame = _
  var refinedFinalDiffDF: DataFrame = _
  var refinedMetricsDF: DataFrame = _
  var hardFilterValueCountsOldCatalogDF : DataFrame = _
  var hardFilterValueCountsNewCatalogDF : DataFrame = _
  var categoryCountsOldCatalog: DataFrame =_

  var oldCorpus: String = _
  var newCorpus: String = _

  /**
   * Label and count pairs built by computeAggDiffMetrics and written as the two metrics CSVs.
   */
  var metricsList: Seq[(String, Long)] = Seq()
  var refinedMetricsList: Seq[(String, Long)] = Seq()
  var topNQueriesNumber: Int = _
  var requiredComparisonBaseColumns: Seq[String] = Seq()
  var rewriteQueryMetrics: Seq[String] = Seq()
  var categoryMetrics: Seq[String] = Seq()
  var hardFiltersMetrics: Seq[String] = Seq()

  override def setArguments(): Unit = {
    // Number of rows kept from each input after sorting by count, with 10000 passed as the
    // default.
    topNQueriesNumber = setArgument("topn_queries_number", 10000)(implicitly, taskConfigs)
  }
  // Filter out null values from an array
  private val filterNullsUDF: UserDefinedFunction = udf((arr: Seq[String]) => arr.filter(_ != null))

  // Transform a string like "[a, b], [c, d]" into a list of lists of strings
  private val transformToListUDF: UserDefinedFunction = udf((brand: String) => Try {
    // Splits on the "], [" between groups, strips the remaining brackets and splits each group on
    // ", ". Example: "[a, b], [c, d]" gives [[a, b], [c, d]]. A null cell throws inside Try and
    // yields one empty list.
    brand.split("], \\[").toList.map(x => x.replaceAll("[\\[\\]]", "")
      .split(", ").toList)
  }.getOrElse(List(List())))

  /**
   * Takes the first entry of each inner list, skipping empty lists, then deduplicates. [[a, b],
   * [c, d], [a, e]] gives [a, c].
   */
  private val extractDistinctFirstElementsUDF: UserDefinedFunction = udf((arrays: Seq[Seq[String]]) => arrays.flatMap(_.headOption).distinct)

  // UDF to parse string to array
  val parseStringToArray: UserDefinedFunction = udf((s: String) => {
    // Keeps only text between single quotes. Example: "['x', 'y']" gives [x, y], and a string with
    // no quotes, or a null (an empty CSV cell), gives an empty array.
    val pattern = "'([^']*)'".r
    pattern.findAllIn(Option(s).getOrElse("")).matchData.map(m => m.group(1)).toArray
  })

  // Check if both arrays have the same elements in the same order
  // We make sure that NULLs are converted to empty arrays to avoid NullPointerExceptions.
  val arraysEqualUDF: UserDefinedFunction = udf((arr1: Seq[String], arr2: Seq[String]) => {
    // Example: null and [] compare equal, [a, b] and [b, a] do not, and [a] and [a, a] do not,
    // because corresponds also checks length.
    val safeArr1 = Option(arr1).getOrElse(Seq())
    val safeArr2 = Option(arr2).getOrElse(Seq())
    safeArr1.corresponds(safeArr2)(_ == _)
  })

  // Calculate common elements in arrays
  // Converted null values to empty arrays to avoid issues during processing.
  val arrayIntersectUDF: UserDefinedFunction = udf((arr1: Seq[String], arr2: Seq[String]) => {
    val safeArr1 = Option(arr1).getOrElse(Seq())
    val safeArr2 = Option(arr2).getOrElse(Seq())
    // Scala's multiset intersect keeps duplicates up to the smaller count, so [a, a, b] with [a,
    // a, c] gives [a, a].
    safeArr1.intersect(safeArr2)
  })

  // Difference between the arrays
  // Converted null values to empty arrays to avoid issues during processing.
  val arrayExceptUDF: UserDefinedFunction = udf((arr1: Seq[String], arr2: Seq[String]) => {
    val safeArr1 = Option(arr1).getOrElse(Seq())
    val safeArr2 = Option(arr2).getOrElse(Seq())
    // Multiset difference removes one occurrence per match, so [a, a, b] minus [a] gives [a, b].
    safeArr1.diff(safeArr2)
  })

  // Element-wise equality of two sequences, where elements may also differ by a trailing "s"
  val compareSeqElementWiseUDF: UserDefinedFunction = udf((seq1: Seq[String], seq2: Seq[String]) => {
    // A null on either side gives false, even when both are null. Example: [shoe, bag] against
    // [shoes, bag] is true, while [shoe] against [shoes, bag] fails the length check.
    if (seq1 == null || seq2 == null) false
    else {
      seq1.length == seq2.length && seq1.zip(seq2).forall { case (elem1, elem2) =>
        elem1 == elem2 || elem1 + "s" == elem2 || elem2 + "s" == elem1
      }
    }
  })

  /**
   * Count is cast to Int before sorting, so the order is numeric. A value that cannot be cast
   * becomes null and sorts after every number under desc, so it is the first row dropped by the
   * limit.
   */
  def load(): Unit = {
    // Load the old TopNStepWise output CSV file into a DataFrame
    oldTopNStepWiseDF = CSVToDF.getDF(setInputPath("old_topn_path", taskConfigs), quote = "\"")
      .withColumn(Constants.COUNT, col(Constants.COUNT).cast(IntegerType)).sort(desc(Constants.COUNT)).limit(topNQueriesNumber)

    // Load the new TopNStepWise output CSV file into a DataFrame
    newTopNStepWiseDF = CSVToDF.getDF(setInputPath("new_topn_path", taskConfigs), quote = "\"")
      .withColumn(Constants.COUNT, col(Constants.COUNT).cast(IntegerType)).sort(desc(Constants.COUNT)).limit(topNQueriesNumber)

    // Renamed so refineCategoryDifferences can join on the new and old catalog columns without a
    // name clash. distinct removes repeated category-count rows.
    categoryCountsNewCatalog = ParquetToDF.getDF(setInputPath("category_counts_new_catalog", taskConfigs))
      .select(col(Constants.L1L3_CATEGORY).as("newCatalogL1L3"), col("count").as("newCatalogCategoryProductCount")).distinct()

    categoryCountsOldCatalog = ParquetToDF.getDF(setInputPath("category_counts_old_catalog", taskConfigs))
      .select(col(Constants.L1L3_CATEGORY).as("oldCatalogL1L3"), col("count").as("oldCatalogCategoryProductCount")).distinct()

    // refineHardFilterDifferences reads attributename, attributevalue and product_count from these
    // two frames.
    hardFilterValueCountsOldCatalogDF = ParquetToDF.getDF(setInputPath("hardfilter_value_counts_old_catalog", taskConfigs))
    hardFilterValueCountsNewCatalogDF = ParquetToDF.getDF(setInputPath("hardfilter_value_counts_new_catalog", taskConfigs))
  }

  def doTransformations(): Unit = {

    categoryColumns = Seq(Constants.L1L2_CATEGORY, Constants.L1L3_CATEGORY)

    // A column present in only one file is still parsed for that file, but the intersect below
    // leaves it out of the comparison.
    oldDFHardFilterColumns = oldTopNStepWiseDF.columns.toSeq diff (Constants.TOPN_STEPWISE_BASE_COLUMNS ++ categoryColumns)
    newDFHardFilterColumns = newTopNStepWiseDF.columns.toSeq diff (Constants.TOPN_STEPWISE_BASE_COLUMNS ++ categoryColumns)
    finalColumnsComparison = categoryColumns ++ oldDFHardFilterColumns.intersect(newDFHardFilterColumns)

    // The parsed frame is passed through Persist.persistToHDFS before the join below and before
    // the counts in save reuse it.
    oldTopNStepWiseDF =
      oldTopNStepWiseDF.transform(createRequiredFormatDataFrame(Constants.REWRITE_QUERY, Constants.REWRITE_QUERY_KEYS, Constants.L1L3_CATEGORY,
          Constants.L1L2_CATEGORY, oldDFHardFilterColumns, extractDistinctFirstElementsUDF, transformToListUDF))
        .transform(Persist.persistToHDFS)

    newTopNStepWiseDF =
      newTopNStepWiseDF.transform(createRequiredFormatDataFrame(Constants.REWRITE_QUERY, Constants.REWRITE_QUERY_KEYS, Constants.L1L3_CATEGORY,
          Constants.L1L2_CATEGORY, newDFHardFilterColumns, extractDistinctFirstElementsUDF, transformToListUDF))
        .transform(Persist.persistToHDFS)

    // The metric helpers depend on exactly these old_<name> and new_<name> aliases.
    val oldColumns: Seq[Column] = Seq(
      col(s"old.${Constants.COUNT}").as("old_count"),
      col(s"old.${Constants.REWRITE_QUERY}").as("old_rewrite_query")
    ) ++ Constants.REWRITE_QUERY_KEYS.map(keyName => col(s"old.$keyName").as(s"old_$keyName")).toSeq ++ finalColumnsComparison.map(colName => col(s"old.$colName").as(s"old_$colName"))

    val newColumns: Seq[Column] = Seq(
      col(s"new.${Constants.COUNT}").as("new_count"),
      col(s"new.${Constants.REWRITE_QUERY}").as("new_rewrite_query")
    ) ++ Constants.REWRITE_QUERY_KEYS.map(keyName => col(s"new.$keyName").as(s"new_$keyName")).toSeq ++ finalColumnsComparison.map(colName => col(s"new.$colName").as(s"new_$colName"))

    // Columns every output keeps: the query, both counts, both raw rewrite strings and each parsed
    // rewrite key on both sides.
    requiredComparisonBaseColumns = Seq("query", s"old_${Constants.COUNT}", s"new_${Constants.COUNT}", s"old_${Constants.REWRITE_QUERY}",
      s"new_${Constants.REWRITE_QUERY}") ++ Constants.REWRITE_QUERY_KEYS.flatMap { key => Seq(s"old_$key",s"new_$key")}

    // Performing the join and adding metric columns
    joinedDF = Constants.REWRITE_QUERY_KEYS.foldLeft {
      // The inner join drops queries found in only one top list. A query appearing twice in one
      // file yields one row per pairing. Each rewrite key then gets a boolean metric_<key> that is
      // false when the arrays differ.
      oldTopNStepWiseDF.alias("old").sort(desc("old.count")).join(newTopNStepWiseDF.alias("new").sort(desc("new.count")), Seq("query"), "inner").select(
          Seq(col("query")) ++ oldColumns ++ newColumns: _*)
    }((currentDF, colName) => {
      currentDF.withColumn(s"metric_$colName", arraysEqualUDF(col(s"old_$colName"), col(s"new_$colName")))
    })

    joinedDF = joinedDF.transform(Persist.persistToHDFS)

    // Each category and shared hard filter column gets a struct metric from arrayDiffMetrics.
    finalDF = finalColumnsComparison.foldLeft(joinedDF) { (currentDF, colName) =>
      currentDF.transform(arrayDiffMetrics(colName))
    }

    finalDF =
      // Keeps the base columns plus every metric column. The old_ and new_ category and hard
      // filter arrays are dropped here, but their contents survive inside the metric structs.
      finalDF.select((requiredComparisonBaseColumns ++ finalDF.columns.filter(_.contains("metric"))).map(colName => col(colName)): _*)
        .transform(Persist.persistToHDFS)

    rewriteQueryMetrics = Constants.REWRITE_QUERY_KEYS.map(x => s"metric_$x").toSeq

    // when without otherwise yields the metric name where the key differs and null elsewhere, and
    // filterNullsUDF later strips the nulls.
    val rewriteQueryConditions = rewriteQueryMetrics.flatMap(colName => Seq(when(col(s"$colName") === false, colName)))

    categoryMetrics = Seq(s"metric_${Constants.L1L3_CATEGORY}", s"metric_${Constants.L1L2_CATEGORY}")

    // A category counts as changed when either side has an entry the other lacks.
    val categoryConditions = categoryMetrics.flatMap(colName => Seq(when(col(s"$colName.oldNotInNewCount") > 0 || col(s"$colName.newNotInOldCount") > 0, colName)))

    // Any metric column that is neither a rewrite metric nor a category metric is treated as a
    // hard filter metric.
    hardFiltersMetrics = finalDF.columns.toSeq.filter(_.contains("metric")) diff(rewriteQueryMetrics ++ categoryMetrics)

    val hardFilterconditions = hardFiltersMetrics.flatMap(colName => Seq(when(col(s"$colName.oldNotInNewCount") > 0 || col(s"$colName.newNotInOldCount") > 0, colName)))

    // Each row gets three arrays naming its changed metrics. Example: if only the L1L3 category
    // gained a value, categoryDiffMetrics is [metric_<L1L3 name>] and the other two arrays are
    // empty.
    finalDF = finalDF.withColumn("rewriteQueryDiffMetrics", filterNullsUDF(array(rewriteQueryConditions: _*)))
      .withColumn("categoryDiffMetrics", filterNullsUDF(array(categoryConditions: _*)))
      .withColumn("hardFilterDiffMetrics", filterNullsUDF(array(hardFilterconditions: _*)))
  }

  def save(): Unit = {

    import spark.implicits._

    // The directory is suffixed with topNQueriesConsidered=<N>, so runs with different N are
    // written to different directories.
    DFToParquet.putDF(s"${setOutputPath("old_new_comparison_path",
      "oldNewTopNStepWiseComparison", taskConfigs)}/topNQueriesConsidered=$topNQueriesNumber/",
      finalDF.select((requiredComparisonBaseColumns ++ Seq("rewriteQueryDiffMetrics", "categoryDiffMetrics",
        "hardFilterDiffMetrics") ++ finalDF.columns.filter(_.contains("metric"))).map(colName => col(colName)): _*)
        .sort(desc("old_count"), desc("new_count")))

    // Reading back joins the three diff arrays into comma-separated strings. An empty array
    // becomes "", which every filter below and computeAggDiffMetrics use as the no-change test.
    finalDF = ParquetToDF.getDF(s"${setOutputPath("old_new_comparison_path",
      "oldNewTopNStepWiseComparison", taskConfigs)}/topNQueriesConsidered=$topNQueriesNumber/")
      .withColumn("rewriteQueryDiffMetrics", concat_ws(",", col("rewriteQueryDiffMetrics")))
      .withColumn("categoryDiffMetrics", concat_ws(",", col("categoryDiffMetrics")))
      .withColumn("hardFilterDiffMetrics", concat_ws(",", col("hardFilterDiffMetrics")))

    // Struct metrics are cast to strings because the CSV writer cannot store structs. The boolean
    // rewrite metrics stay as they are.
    finalDF.columns.filter(_.contains("metric")).diff(rewriteQueryMetrics).foreach(x => finalDF =
      finalDF.withColumn(s"$x", col(s"$x").cast(StringType)))

    // The parsed rewrite keys are dropped from the CSV outputs, but the raw rewrite strings stay.
    val redundantColumns: Array[String] = Constants.REWRITE_QUERY_KEYS.flatMap { key => Seq(s"old_$key",s"new_$key") }

    // Only rows with at least one difference are written, as a single file with ~ as the
    // delimiter.
    DFToCSV.putDF(s"${setOutputPath("old_new_topn_diff_output_path",
      "oldNewTopNDiffOutput", taskConfigs)}/topNQueriesConsidered=$topNQueriesNumber/",
      finalDF.drop(redundantColumns: _*).filter(col("rewriteQueryDiffMetrics") =!= "" or col("categoryDiffMetrics") =!= ""
        or col("hardFilterDiffMetrics") =!= "").sort(desc("old_count"), desc("new_count")).coalesce(1), delimiter = "~")

    // finalDF must already hold string diff columns here, which the read above guarantees.
    metricsList = computeAggDiffMetrics(oldTopNStepWiseDF, newTopNStepWiseDF, finalDF)

    metricsDF = metricsList.toDF("metric", "respective_count")

    DFToCSV.putDF(s"${setOutputPath("metrics_path", "oldNewTopNMetrics", taskConfigs)}" +
      "/topNQueriesConsidered=" + s"$topNQueriesNumber/", metricsDF.coalesce(1))

    // Read again with " ," as the separator, because refineHardFilterDifferences splits on exactly
    // that string. Unchanged rows are dropped, so every flag below concerns a changed query.
    finalDFNew = ParquetToDF.getDF(s"${setOutputPath("old_new_comparison_path",
      "oldNewTopNStepWiseComparison", taskConfigs)}/topNQueriesConsidered=" + s"$topNQueriesNumber/")
      .withColumn("rewriteQueryDiffMetrics", concat_ws(" ,", col("rewriteQueryDiffMetrics")))
      .withColumn("categoryDiffMetrics", concat_ws(" ,", col("categoryDiffMetrics")))
      .withColumn("hardFilterDiffMetrics", concat_ws(" ,", col("hardFilterDiffMetrics")))
      .filter(col("rewriteQueryDiffMetrics") =!= ""  or col("categoryDiffMetrics") =!= ""
        or col("hardFilterDiffMetrics") =!= "")

    // True only when the category change is L1L2 alone. If L1L3 also changed, the string is
    // "metric_<L1L3> ,metric_<L1L2>" and the flag is false.
    finalDFNew = finalDFNew.withColumn("isNotABigChangeInL1L2CategoryAlone",
      when(col("categoryDiffMetrics") === s"metric_${Constants.L1L2_CATEGORY}", lit(true)).otherwise(lit(false)))

    // The column exists only when the corrected key is a rewrite key. condition1 refers to it but
    // is resolved only in the matching branch below.
    if (Constants.REWRITE_QUERY_KEYS.contains(Constants.CORRECTED_KEY_NAME)) {
      finalDFNew = finalDFNew.withColumn("isRewriteQueryCorrectedPlural", when(
        col("rewriteQueryDiffMetrics") === s"metric_${Constants.CORRECTED_KEY_NAME}" &&
        compareSeqElementWiseUDF(col(s"old_${Constants.CORRECTED_KEY_NAME}"),
          col(s"new_${Constants.CORRECTED_KEY_NAME}")), lit(true)).otherwise(lit(false)))
    }

    // Grouping by every column lets refineCategoryDifferences produce one row per distinct input
    // row and join its flag back on the same columns.
    var groupByColumnsList = finalDFNew.columns.toSeq

    finalDFNew =
      finalDFNew.transform(refineCategoryDifferences(categoryCountsNewCatalog, categoryCountsOldCatalog,
        s"metric_${Constants.L1L3_CATEGORY}", groupByColumnsList)).transform(Persist.persistToHDFS)

    groupByColumnsList = finalDFNew.columns.toSeq

    finalDFNew =
      finalDFNew.transform(refineHardFilterDifferences(hardFilterValueCountsOldCatalogDF,
        hardFilterValueCountsNewCatalogDF)).transform(Persist.persistToHDFS)

    // A rewrite difference is small only when the corrected key alone changed and each element
    // differs at most by a trailing s.
    val condition1: Column = col("rewriteQueryDiffMetrics") === "" or (col("rewriteQueryDiffMetrics") === s"metric_${Constants.CORRECTED_KEY_NAME}"
      and col("isRewriteQueryCorrectedPlural") === true)

    // Categories are a small change when they are unchanged, when only L1L2 changed, or when L1L3
    // changed and refineCategoryDifferences marked it as not a big change.
    val condition2: Column = col("categoryDiffMetrics") === "" or (col("categoryDiffMetrics") === s"metric_${Constants.L1L2_CATEGORY}"  and col("isNotABigChangeInL1L2CategoryAlone") === true) or  (col("categoryDiffMetrics").contains(s"metric_${Constants.L1L3_CATEGORY}")  and col("isNotABigChangeL1L3CategoryDiff") === true)

    // Hard filters are a small change when unchanged or when no hard filter change proved valid
    // against the catalogs.
    val condition3: Column = col("hardFilterDiffMetrics") === ""  or (col("hardFilterDiffMetrics") =!= "" and col("isNotABigChangeHardFilterDiff") === true)

    if (Constants.REWRITE_QUERY_KEYS.contains(Constants.CORRECTED_KEY_NAME)) {
      notABigChangeQueriesDF = finalDFNew.filter(condition1 && condition2 && condition3)
    } else {
      // Without the corrected key, any rewrite difference keeps the query out of the small-change
      // set.
      notABigChangeQueriesDF = finalDFNew.filter(col("rewriteQueryDiffMetrics") === "" && condition2 && condition3)
    }

    DFToParquet.putDF(s"${setOutputPath("not_a_big_change_path",
      "notABigChangeOldNewBasedOnRules", taskConfigs)}/topNQueriesConsidered=" +
      s"$topNQueriesNumber/", notABigChangeQueriesDF)

    // Later steps start from the written files instead of recomputing the small-change filter.
    notABigChangeQueriesDF = ParquetToDF.getDF(s"${setOutputPath("not_a_big_change_path",
      "notABigChangeOldNewBasedOnRules", taskConfigs)}/topNQueriesConsidered=" + s"$topNQueriesNumber/")

    // left_anti keeps the changed queries not judged small, and these feed the refined metrics and
    // refined CSV.
    refinedFinalDiffDF = finalDFNew.join(notABigChangeQueriesDF.select("query").distinct(), Seq("query"), "left_anti")

    refinedMetricsList = computeAggDiffMetrics(oldTopNStepWiseDF, newTopNStepWiseDF, refinedFinalDiffDF)

    refinedMetricsDF = refinedMetricsList.toDF("metric", "respective_count")

    DFToCSV.putDF(s"${setOutputPath("refined_metrics_path",
      "oldNewTopNMetricsRefined", taskConfigs)}/topNQueriesConsidered=" +
      s"$topNQueriesNumber/", refinedMetricsDF.coalesce(1))

    refinedFinalDiffDF.columns.filter(_.contains("metric")).diff(rewriteQueryMetrics).foreach(x => refinedFinalDiffDF
      = refinedFinalDiffDF.withColumn(s"$x", col(s"$x").cast(StringType)))

    DFToCSV.putDF(s"${setOutputPath("old_new_topn_diff_refined",
      "oldNewTopNDiffOutputRefined", taskConfigs)}/topNQueriesConsidered=$topNQueriesNumber/",
      refinedFinalDiffDF.drop(redundantColumns: _*).filter(col("rewriteQueryDiffMetrics") =!= "" or col("categoryDiffMetrics") =!= ""
        or col("hardFilterDiffMetrics") =!= "").sort(desc("old_count"), desc("new_count")).coalesce(1),
      delimiter = "~")

  }

  /**
   * Swaps single quotes for double quotes and parses the result with from_json into one
   * array<string> column per key, keeping the raw column. Example: "{'k': ['a', 'b']}" gives k =
   * [a, b]. A missing key or an unparsable string leaves that column null, which the comparison
   * UDFs treat as empty.
   */
  def unparseCorrectedQuery(colName: String, rewriteQueryKeys: Array[String])(df: DataFrame): DataFrame = {

    val jsonSchema = rewriteQueryKeys.foldLeft(new StructType()) { (schema, key) => schema.add(key, ArrayType(StringType)) }

    val dfWithParsedJson = df.withColumn("parsedJson", from_json(regexp_replace(col(colName), "'",
      "\""), jsonSchema))

    rewriteQueryKeys.foldLeft(dfWithParsedJson) { (tempDF, key) =>
      tempDF.withColumn(key, col(s"parsedJson.$key"))
    }.drop("parsedJson")
  }

  /**
   * Converts one input in place into array columns. Rewrite keys go through unparseCorrectedQuery,
   * the two category columns through parseStringToArray, and each hard filter column becomes the
   * distinct first items of its bracketed groups.
   */
  def createRequiredFormatDataFrame
  (rewriteColumn: String,
   rewriteQueryKeys: Array[String],
   l1l3Column: String,
   l1l2Column: String,
   hardFilterColumns: Seq[String],
   extractDistinctFirstElementsUDF: UserDefinedFunction,
   transformToListUDF: UserDefinedFunction)
  (df: DataFrame): DataFrame = {

    val dfWithTransformations =  df.transform(unparseCorrectedQuery(rewriteColumn, rewriteQueryKeys))
        .withColumn(l1l3Column, parseStringToArray(col(l1l3Column)))
        .withColumn(l1l2Column, parseStringToArray(col(l1l2Column)))

    hardFilterColumns.foldLeft(dfWithTransformations) { (tempDF, colName) =>
      tempDF.withColumn(colName, extractDistinctFirstElementsUDF(transformToListUDF(col(colName))))
    }
  }

  def computeAggDiffMetrics
  (oldTopNStepWiseDF: DataFrame,
   newTopNStepWiseDF: DataFrame,
   finalDF: DataFrame): Seq[(String, Long)] = {
    // Each of the eleven counts runs its own Spark job. The join count uses distinct queries, so
    // it is lower than the joined row count when a query repeats.
    Seq(("Old TopN Stepwise Output number of queries count is", oldTopNStepWiseDF.count()),
      ("New TopN Stepwise Output number of queries count is", newTopNStepWiseDF.count()),
      ("Inner Join count on the number of queries on which the comparison is done is ",
        oldTopNStepWiseDF.select("query").distinct().join(newTopNStepWiseDF
          .select("query").distinct(), Seq("query")).count()),
      ("Total Queries count that differs in either of rewrite_query or categories or hard filters is",
        finalDF.filter(col("rewriteQueryDiffMetrics") =!= "" or col("categoryDiffMetrics")
          =!= "" or col("hardFilterDiffMetrics") =!= "").count()),
      ("Queries count that change in rewrite_query is ", finalDF.filter(col("rewriteQueryDiffMetrics")
        =!= "").count()),
      ("Queries count that change in categories is", finalDF.filter(col("categoryDiffMetrics") =!= "")
        .count()),
      ("Queries count that change in hard filters is", finalDF.filter(col("hardFilterDiffMetrics")
        =!= "").count()),
      ("Queries count that change only in rewrite_query alone and nothing else is ",
        finalDF.filter(col("rewriteQueryDiffMetrics") =!= "" and col("categoryDiffMetrics") === ""
          and col("hardFilterDiffMetrics") === "").count()),
      ("Queries count that change only in categories alone and nothing else is  ",
        finalDF.filter(col("rewriteQueryDiffMetrics") === "" and col("categoryDiffMetrics") =!= ""
          and col("hardFilterDiffMetrics") === "").count()),
      ("Queries count that change only in hard filters alone and nothing else is",
        finalDF.filter(col("hardFilterDiffMetrics") =!= "" and col("rewriteQueryDiffMetrics")
          === "" and col("categoryDiffMetrics") === "").count()),
      ("Queries count that change in all of the rewrite_query and categories and hardFilters is ",
        finalDF.filter(col("hardFilterDiffMetrics") =!= "" and col("rewriteQueryDiffMetrics")
          =!= "" and col("categoryDiffMetrics") =!= "").count()))
  }


  /**
   * Returns a transform for DataFrame.transform. Example: old [A, B] and new [B, C] give
   * commonList [B], presentInOldNotInNew [A], presentInNewNotInOld [C], and 1 for each of the
   * three counts.
   */
  def arrayDiffMetrics(colName: String):
  DataFrame => DataFrame = {
    df =>
      df.withColumn(s"metric_$colName", struct(
        arrayIntersectUDF(col(s"old_$colName"), col(s"new_$colName")).as("commonList"),
        arrayExceptUDF(col(s"old_$colName"), col(s"new_$colName")).as("presentInOldNotInNew"),
        arrayExceptUDF(col(s"new_$colName"), col(s"old_$colName")).as("presentInNewNotInOld"),
        size(arrayIntersectUDF(col(s"old_$colName"), col(s"new_$colName"))).as("commonListCount"),
        size(arrayExceptUDF(col(s"old_$colName"), col(s"new_$colName"))).as("oldNotInNewCount"),
        size(arrayExceptUDF(col(s"new_$colName"), col(s"old_$colName"))).as("newNotInOldCount")
      ))
  }

  /**
   * Decides whether a one-sided L1L3 change matters. Lost categories are checked against the new
   * catalog and gained ones against the old. The change is not a big one when none of those
   * categories has more than 10 products in that catalog.
   */
  def refineCategoryDifferences
  (categoryCountsNewCatalogDF: DataFrame,
   categoryCountsOldCatalogDF: DataFrame,
   metricL1L3ColumnName: String,
   groupByColumnsList: Seq[String])
  (df: DataFrame): DataFrame = {

    // condition1 matches values that were only lost and condition2 values that were only gained,
    // so no row is in both aggregates. Two-sided changes match neither.
    val condition1: Column = col(s"$metricL1L3ColumnName.oldNotInNewCount") > 0 and col(s"$metricL1L3ColumnName.newNotInOldCount") === 0 and col("categoryDiffMetrics").contains(s"$metricL1L3ColumnName")

    val condition2: Column = col(s"$metricL1L3ColumnName.oldNotInNewCount") === 0 and col(s"$metricL1L3ColumnName.newNotInOldCount") > 0 and col("categoryDiffMetrics").contains(s"$metricL1L3ColumnName")

    // Example: old [A, B] and new [A] lose B. If B has 50 products in the new catalog, the list is
    // [B] and the flag is false; if B is absent or has 5, the list is empty and the flag is true.
    val aggregatedDF1 = df.filter(condition1)
      .withColumn("l1l3category_en_string_mv", explode(col(s"$metricL1L3ColumnName.presentInOldNotInNew")))
      .join(categoryCountsNewCatalogDF, col("l1l3category_en_string_mv") === col("newCatalogL1L3"),
        "left")
      .groupBy(groupByColumnsList.map(colName => col(colName)): _*)
      .agg(collect_list(when(col("newCatalogL1L3").isNotNull and col("newCatalogCategoryProductCount") > 10,
        col("l1l3category_en_string_mv"))).as("refinedOldNotInNew"))
      .withColumn("isNotABigChangeL1L3CategoryDiff", when(size(col("refinedOldNotInNew")) === 0, lit(true)).otherwise(lit(false)))
      .drop("refinedOldNotInNew")

    val aggregatedDF2 = df.filter(condition2)
      .withColumn("l1l3category_en_string_mv", explode(col(s"$metricL1L3ColumnName.presentInNewNotInOld")))
      .join(categoryCountsOldCatalogDF, col("l1l3category_en_string_mv") === col("oldCatalogL1L3"),
        "left")
      .groupBy(groupByColumnsList.map(colName => col(colName)): _*)
      .agg(collect_list(when(col("oldCatalogL1L3").isNotNull and col("oldCatalogCategoryProductCount") > 10,
        col("l1l3category_en_string_mv"))).as("refinedNewNotInOld"))
      .withColumn("isNotABigChangeL1L3CategoryDiff", when(size(col("refinedNewNotInOld")) === 0, lit(true)).otherwise(lit(false)))
      .drop("refinedNewNotInOld")

    // The left join on every column attaches the flag. Rows with no category change become true,
    // and rows with a change that matched neither aggregate are filled with false.
    df.join(UnionFunctions.union(aggregatedDF1, aggregatedDF2), groupByColumnsList, "left")
      .withColumn("isNotABigChangeL1L3CategoryDiff", when(col("categoryDiffMetrics") === "" and col("isNotABigChangeL1L3CategoryDiff").isNull
        , true).otherwise(col("isNotABigChangeL1L3CategoryDiff"))).na.fill(false, Seq("isNotABigChangeL1L3CategoryDiff"))
  }

  /**
   * Sets isNotABigChangeHardFilterDiff per query by checking each changed hard filter value
   * against catalog counts of that attribute. Example: old [red, blue] and new [red] lose blue; if
   * blue has 20 products in the new catalog the change is valid and the flag is false.
   */
  def refineHardFilterDifferences
  (hardFilterValueCountsOldCatalogDF : DataFrame,
   hardFilterValueCountsNewCatalogDF : DataFrame)(df: DataFrame): DataFrame = {

    import spark.implicits._

    // Collects to the driver the distinct names of the hard filter metrics that changed in any
    // row.
    val metricColumnNames: Array[String] = df.select(split(col("hardFilterDiffMetrics"), " ,")
      .as("hardFilterDiffColumn")).withColumn("hardFilterDiffColumn", explode(col("hardFilterDiffColumn")))
      .filter(col("hardFilterDiffColumn") =!= "").select(col("hardFilterDiffColumn")).distinct().map(_.getString(0))
      .collect()

    val checkedDFs: List[DataFrame] = metricColumnNames.flatMap(metricCol => {
      val condition1: Column = col(s"$metricCol.oldNotInNewCount") > 0 && col(s"$metricCol.newNotInOldCount") === 0

      val condition2: Column = col(s"$metricCol.oldNotInNewCount") === 0 && col(s"$metricCol.newNotInOldCount") > 0

      // A change on both sides is a valid change whatever its values.
      val condition3: Column = col(s"$metricCol.oldNotInNewCount") > 0 && col(s"$metricCol.newNotInOldCount") > 0

      // Values of this attribute with more than 10 products, matched by stripping metric_ from the
      // metric name.
      val filteredNewCatalogDF: DataFrame = hardFilterValueCountsNewCatalogDF
        .filter(col("attributename") === s"${metricCol.replace("metric_", "")}"
          and col("product_count") > 10).select("attributevalue").distinct()

      val filteredOldCatalogDF: DataFrame = hardFilterValueCountsOldCatalogDF
        .filter(col("attributename") === s"${metricCol.replace("metric_", "")}"
          and col("product_count") > 10).select("attributevalue").distinct()

      // Removed values are looked up in the new catalog, and a removed value still stocked there
      // marks a valid change. explode_outer keeps rows whose list is empty.
      val checkedForNewCatalogDF: DataFrame = df
        .filter(col("hardFilterDiffMetrics").contains(metricCol)).filter(condition1 || condition3)
        .withColumn("presentInOldNotInNew", explode_outer(col(s"$metricCol.presentInOldNotInNew")))
        .join(filteredNewCatalogDF, col("presentInOldNotInNew") === filteredNewCatalogDF("attributevalue"),
          "left")

      // Added values are looked up in the old catalog, and an added value already stocked there
      // marks a valid change.
      val checkedForOldCatalogDF: DataFrame = df
        .filter(col("hardFilterDiffMetrics").contains(metricCol)).filter(condition2)
        .withColumn("presentInNewNotInOld", explode_outer(col(s"$metricCol.presentInNewNotInOld")))
        .join(filteredOldCatalogDF, col("presentInNewNotInOld") === filteredOldCatalogDF("attributevalue"),
          "left")

      // Each metric runs two count jobs here. Metrics with no changed rows add nothing.
      if (checkedForNewCatalogDF.count() == 0 && checkedForOldCatalogDF.count() == 0) {
        None
      } else {
        // union matches columns by position. Both frames hold the df columns plus one exploded
        // column and attributevalue, so they line up.
        Some(checkedForNewCatalogDF.union(checkedForOldCatalogDF)
          .withColumn("isAValidChange", when(col("attributevalue").isNotNull || condition3, lit(true))
            .otherwise(lit(false))))
      }
    }).toList


    val unionDF: DataFrame = if (checkedDFs.nonEmpty) {
      checkedDFs.reduce((a, b) => a.union(b))
    } else {
      // Empty frame that still has the columns used by the aggregation below
      df.select(col("query"), lit(false).as("isAValidChange")).limit(0)
    }

    // max over booleans is true when any row of the query, across every metric, is a valid change.
    val aggregatedDF: DataFrame = unionDF
      .groupBy("query")
      .agg(max(col("isAValidChange")).as("hasValidHardFilterChange"))

    // A query with no hard filter difference gets false, which makes its flag true. A query whose
    // diff was two-sided in any hard filter gets true from those rows, and one with no aggregate
    // row is filled with true; both count as a big change.
    df.join(aggregatedDF, Seq("query"), "left")
      .withColumn("hasValidHardFilterChange", when(col("hardFilterDiffMetrics") === ""
        and col("hasValidHardFilterChange").isNull, lit(false)).otherwise(col("hasValidHardFilterChange")))
      .na.fill(true, Seq("hasValidHardFilterChange")).withColumn("isNotABigChangeHardFilterDiff",
      !col("hasValidHardFilterChange"))
  }
}
