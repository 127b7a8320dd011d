/*
 * Measures, for each search query and each parsed query intent, what share of clicked products
 * carry the attribute values that intent asks for. load fills the object's DataFrame fields with
 * parsed intents, clicked interactions and a transposed product catalogue. doTransformations joins
 * them, gives each (query, product) pair three 0/1 match flags and rolls the flags up into
 * percentages. save writes both results as single CSV files. The fields are shared state, so
 * setArguments, load, doTransformations and save must run in that order, and load reads the
 * queryCol that setArguments sets.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.Constants.{NUM_PARTITIONS, REGEX_PATTERN}
import ai.couture.obelisk.commons.io.{DFToCSV, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.arrayutil.{Array1D, Array2D}
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.Schemas.intentSchema
import ai.couture.obelisk.search.util.Persist
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.catalyst.ScalaReflection.universe.typeTag
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType

import scala.util.control.Breaks.{break, breakable}

object GetPercentageInteractionCovered extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * load fills the first three fields and doTransformations the two results; save reads only the
   * results.
   */
  var queryIntent : DataFrame = _
  var historyInteractions : DataFrame = _
  var transposeCatalogue : DataFrame = _
  var percentageInteractionCovered : DataFrame = _
  var percentageInteractionCoveredIntentAggregated : DataFrame = _
  var queryCol : String = _

  /**
   * Returns three flags for one filter key against one catalogue value. Index 0 is containment.
   * Index 1 is exact equality for pattern and brand keys and containment for other keys. Index 2
   * is exact equality. Flags are ORed across the value lists, so one matching list is enough.
   */
  private val checkTokenPresence =
    udf((attributename: String, value: Seq[Seq[String]], catalogueValue: String) => {
      // for each filter (value) match with the catalogue value:
      // 1. if the filter is numerical: check whether a number in the catalogue value lies in the filter's range
      // 2. else token match (contains, contains for some, equals)
      var ret = Array(0, 0, 0)
      breakable {
        for (v <- value) {
          try {
            // A list whose first element parses as a float is read as the inclusive range v.head
            // to v(1); a parse failure falls through to the token matching in the catch below.
            val floatVal = v.head.toFloat
            if (catalogueValue.trim.nonEmpty) {
              // The trailing space keeps the look-ahead at j and j + 1 inside the string and lets
              // a number at the very end still be scanned, since the outer loop stops one
              // character early.
              var sentence: String = catalogueValue.replaceAll("\\s+", " ") + " "
              sentence = sentence.replaceAll("-", ",")
              var i: Int = 0
              while (i < sentence.length - 1) {
                if (sentence(i).isDigit || (sentence(i).toString + sentence(i + 1)).matches(REGEX_PATTERN.IS_FLOAT)) {
                  // j runs over digits, dots and an E followed by a digit; in "size 32.5 cm " the
                  // run starting at index 5 ends at 9, giving the slice 32.5.
                  var j: Int = i + 1
                  while (
                    (j < sentence.length - 1 && sentence(j).isDigit) || sentence(j) == '.' || (sentence(j) == 'E' && sentence(j + 1).isDigit)
                  ) {
                    j += 1
                  }
                  try {
                    val num: Float = sentence.slice(i, j).toFloat
                    // A number inside the range sets all three flags and breaks out of the loop
                    // over every value list, since nothing more can be set.
                    if (num >= floatVal && num <= v(1).toFloat) {
                      ret = Array(1, 1, 1)
                      break
                    }
                  } catch {
                    case _: Exception => //do Nothing as the string is part of Alphanumerical containing . or E
                  }
                  // Resume after the run; the i += 1 below also skips the character that ended it.
                  i = j
                }
                i += 1
              }
            }
          } catch {
            // Reached when v.head is not a number, so v.head is compared to the catalogue value as
            // a plain string.
            case _: Exception =>
              if (catalogueValue.contains(v.head)) {
                ret(0) = 1
              }
              if ((Seq(
                PATTERN_COLUMN,
                BRAND_COLUMN
              ).contains(attributename)) && catalogueValue == v.head) {
                ret(1) = 1
              } else if (!Seq(
                PATTERN_COLUMN,
                BRAND_COLUMN
              ).contains(attributename) && catalogueValue.contains(v.head)) {
                ret(1) = 1
              }
              if (catalogueValue == v.head) {
                ret(2) = 1
              }
              // Stop early once all flags are set; flags set by earlier lists stay set.
              if (ret.deep == Array(1, 1, 1).deep) {
                break
              }
          }
        }
      }
      ret
    })

  // 1 if any of the open tokens occurs in the catalogue value, else 0
  private val checkOpenTokenPresence =
    udf((value: Seq[String], catalogueValue: String) => {
      var ret = 0
      breakable {
        for (v <- value) {
          // This is a substring test, so a token also matches inside a longer word.
          if (catalogueValue.contains(v)) {
            ret = 1
            break
          }
        }
      }
      ret
    })

  override def setArguments(): Unit = {
    // Names the query column of the interaction data, defaulting to query; load renames it to
    // query.
    queryCol = setArgument("query_col", "query")
  }

  override def load(): Unit = {
    // identify_intent is rebuilt as the string form of only the four filter groups. Intents that
    // differ only in other fields therefore fall into the same group later.
    queryIntent =
      ParquetToDF
        .getDF(setInputPath("query_intent", taskConfigs))
        .withColumn("filters", from_json(col("identify_intent"), intentSchema))
        .select("identify_intent", "query", "filters.*")
        .drop("tagged")
        .withColumn(
          "identify_intent",
          struct(col("categories"), col("hard_filters"), col("weighted_preferences"), col("open_tokens"))
            .cast(StringType)
        )
    // Keeps rows with no nulls, a query other than the text null and at least one click, then
    // counts rows per (query, product); that count is what the outputs sum.
    historyInteractions =
      ParquetToDF
        .getDF(setInputPath("history_interactions", taskConfigs))
        .na
        .drop()
        .filter(col(queryCol) =!= "null" && col("clicks") > 0)
        .withColumnRenamed(queryCol, "query")
        .groupBy("query", PRODUCT_ID_HISTORY)
        .agg(count(col("query")).as("count"))
        .repartition(NUM_PARTITIONS)
        .transform(Persist.persistToHDFS)
    // The two catalogue tables are unioned by position into (product, attribute name, value) rows
    // and deduplicated, so repeated values do not skew the averages in combineFilterValues.
    transposeCatalogue =
      ParquetToDF
        .getDF(setInputPath("transpose_catalogue_with_hierarchy", taskConfigs))
        .select(PRODUCT_ID, "attributename", "attributevalue")
        .union(
          ParquetToDF
            .getDF(setInputPath("transpose_catalogue_numerical", taskConfigs))
            .select(PRODUCT_ID, "attributename", "attributevalue")
        )
        .na
        .drop()
        .dropDuplicates()
  }

  override def doTransformations(): Unit = {

    // Explodes one filter group into one row per entry and inner-joins the catalogue on the
    // clicked product and attribute name. Products lacking the attribute drop out, and an empty or
    // null group yields no rows. With attributeCol set to attributename, the name condition
    // compares the catalogue column with itself, so every attribute row of the product is kept.
    def getDetailsFromCatalogue(
                                 df: DataFrame,
                                 catalogue: DataFrame,
                                 filter: String,
                                 dropCols: Seq[String],
                                 attributeCol: String = "key"
                               ): DataFrame = {
      df.select(
        col("query"),
        col("identify_intent"),
        col(filter),
        col("count"),
        explode(col(filter)),
        col(PRODUCT_ID_HISTORY)
      ).join(
        catalogue,
        col(PRODUCT_ID_HISTORY) === col(PRODUCT_ID) && col(attributeCol) === col("attributename")
      ).drop(dropCols: _*)
    }

    // Adds check, check1 and check2 as 0/1 flags per row, choosing how to call the UDF by
    // comparing its string form with the known UDFs; a null catalogue value scores 0.
    def checkValuePresence(
                            df: DataFrame,
                            function: UserDefinedFunction,
                            value: String = "value"
                          ): DataFrame = {
      function.toString() match {
        // Categories match when the value list and the catalogue value intersect; that single
        // result fills all three flags.
        case arr if arr == Array1D.intersectArrayCols(typeTag[String]).toString() =>
          df
            .withColumn(
              "check",
              when(col("attributevalue").isNull, lit(0)).otherwise(
                when(size(function(col("value"), array(col("attributevalue")))) =!= 0, lit(1))
                  .otherwise(lit(0))
              )
            )
            .withColumn("check1", col("check"))
            .withColumn("check2", col("check"))
        // check1 and check2 are read from the array before check is overwritten with its first
        // element; reversing these steps would index into an integer.
        case tok if tok == checkTokenPresence.toString() =>
          df
            .withColumn(
              "check",
              when(
                col("attributevalue").isNull,
                typedLit(Array(0, 0, 0))
              )
                .otherwise(function(col("key"), col("value"), lower(col("attributevalue"))))
            )
            .withColumn("check1", col("check")(1))
            .withColumn("check2", col("check")(2))
            .withColumn("check", col("check")(0))
        // Default branch for checkOpenTokenPresence, reading the column named by value against the
        // lowercased catalogue value.
        case _ =>
          df
            .withColumn(
              "check",
              when(col("attributevalue").isNull, lit(0))
                .otherwise(
                  function(
                    col(value),
                    lower(col("attributevalue"))
                  )
                )
            )
            .withColumn("check1", col("check"))
            .withColumn("check2", col("check"))
      }
    }

    // Collapses rows per query, intent, product and count, plus extraCols, by averaging each 0/1
    // flag. Under or (a=0, b=1), any 1 gives 1; under and (a=1, b=0), only all 1s give 1. For
    // example, flags 1, 0, 1 average 0.667, which becomes 1 under or and 0 under and.
    def combineFilterValues(
                             df: DataFrame,
                             operationType: String,
                             extraCols: Seq[String] = Seq()
                           ): DataFrame = {
      var a: Int = -1
      var b: Int = -1
      if (operationType == "or") {
        a = 0
        b = 1
      } else if (operationType == "and") {
        a = 1
        b = 0
      }
      df.groupBy(
        "query",
        Seq("identify_intent", PRODUCT_ID_HISTORY, "count") ++ extraCols: _*
      )
        .agg(
          avg(col("check")).alias("check"),
          avg(col("check1")).alias("check1"),
          avg(col("check2")).alias("check2")
        )
        .withColumn(
          "check",
          when(col("check") =!= lit(a), lit(b))
            .otherwise(a)
        )
        .withColumn(
          "check1",
          when(col("check1") =!= lit(a), lit(b))
            .otherwise(a)
        )
        .withColumn(
          "check2",
          when(col("check2") =!= lit(a), lit(b))
            .otherwise(a)
        )
    }

    // Pairs every intent with the clicked products of its query and persists the result, since all
    // four filter groups read from it.
    val queryIntentWithInteractions =
      queryIntent.join(historyInteractions, Seq("query")).transform(Persist.persistToHDFS)

    var queryCatFilters =
      getDetailsFromCatalogue(
        queryIntentWithInteractions,
        transposeCatalogue,
        "categories",
        Seq(PRODUCT_ID, "attributename")
      )
    var queryHardFilters =
      getDetailsFromCatalogue(
        queryIntentWithInteractions,
        transposeCatalogue,
        "hard_filters",
        Seq(PRODUCT_ID, "attributename")
      )
    var queryWeightedFilters =
      getDetailsFromCatalogue(
        queryIntentWithInteractions,
        transposeCatalogue,
        "weighted_preferences",
        Seq(PRODUCT_ID, "attributename")
      )

    var queryOpenTokens =
      getDetailsFromCatalogue(
        queryIntentWithInteractions,
        transposeCatalogue,
        "open_tokens",
        Seq(PRODUCT_ID),
        attributeCol = "attributename"
      )

    queryCatFilters = checkValuePresence(queryCatFilters, Array1D.intersectArrayCols(typeTag[String]))
    queryHardFilters = checkValuePresence(queryHardFilters, checkTokenPresence)
    queryWeightedFilters = checkValuePresence(queryWeightedFilters, checkTokenPresence)
    queryOpenTokens =
      checkValuePresence(queryOpenTokens, checkOpenTokenPresence, value = "open_tokens")

    // First pass ORs over the catalogue rows of each filter key, so a key matches if any attribute
    // value of the product matches.
    queryCatFilters = combineFilterValues(queryCatFilters, "or", extraCols = Seq("key"))
    queryHardFilters = combineFilterValues(queryHardFilters, "or", extraCols = Seq("key"))
    queryWeightedFilters = combineFilterValues(queryWeightedFilters, "or", extraCols = Seq("key"))
    queryOpenTokens = combineFilterValues(queryOpenTokens, "or", extraCols = Seq("attributename"))

    // Second pass across keys: every category and hard filter must match, while one weighted
    // preference or one open token is enough.
    queryCatFilters = combineFilterValues(queryCatFilters, "and")
    queryHardFilters = combineFilterValues(queryHardFilters, "and")
    queryWeightedFilters = combineFilterValues(queryWeightedFilters, "or")
    queryOpenTokens = combineFilterValues(queryOpenTokens, "or")

    // A product is covered when the category, hard and weighted groups all pass, or when the
    // open-token check passes. A group with no rows for a pair puts no constraint on it. The
    // unions line up by position because every input has the same columns after
    // combineFilterValues.
    percentageInteractionCovered = combineFilterValues(
      combineFilterValues(
        queryCatFilters
          .union(queryHardFilters.union(queryWeightedFilters)),
        "and"
      ).union(queryOpenTokens),
      "or"
    ).persist()
    // Keeps one row per intent, product and flag triple, summing counts and collecting the queries
    // that led there.
    percentageInteractionCoveredIntentAggregated =
      percentageInteractionCovered
        .groupBy(
          "identify_intent",
          PRODUCT_ID_HISTORY,
          "check",
          "check1",
          "check2"
        )
        .agg(sum(col("count")).alias("count"), collect_set("query").as("queries"))
    // Per query, each percentage is the share of clicked products whose flag is 1, not weighted by
    // clicks: 3 matching products out of 4 give 75.0.
    percentageInteractionCovered =
      percentageInteractionCovered
        .groupBy("query", "identify_intent")
        .agg(
          sum(col("count")).alias("count"),
          ((sum(col("check")) * lit(100f)) / count(col("check")))
            .as("percentageProductMatch_StringContains"),
          ((sum(col("check1")) * lit(100f)) / count(col("check1")))
            .as("percentageProductMatch_StringContainsForSome"),
          ((sum(col("check2")) * lit(100f)) / count(col("check2")))
            .as("percentageProductMatch_StringEquals")
        )

    // Same roll-up per intent, with the per-product query sets flattened into one list.
    percentageInteractionCoveredIntentAggregated =
      percentageInteractionCoveredIntentAggregated
        .groupBy("identify_intent")
        .agg(
          Array2D.flattenArray(typeTag[String])(collect_set(col("queries"))).as("queries"),
          sum(col("count")).alias("count"),
          ((sum(col("check")) * lit(100f)) / count(col("check")))
            .as("percentageProductMatch_StringContains"),
          ((sum(col("check1")) * lit(100f)) / count(col("check1")))
            .as("percentageProductMatch_StringContainsForSome"),
          ((sum(col("check2")) * lit(100f)) / count(col("check2")))
            .as("percentageProductMatch_StringEquals")
        )
  }

  override def save(): Unit = {
    // Written as one CSV, highest interaction count first.
    DFToCSV.putDF(
      setOutputPath(
        "percentage_interaction",
        "PercentageInteraction",
        taskConfigs
      ),
      percentageInteractionCovered
        .select(
          "query",
          "count",
          "percentageProductMatch_StringContains",
          "percentageProductMatch_StringContainsForSome",
          "percentageProductMatch_StringEquals"
        )
        .sort(desc("count"))
        .coalesce(1)
    )

    // uniqueQueriesCount is the size of the queries list, taken before queries is cast to a string
    // for the CSV.
    DFToCSV.putDF(
      setOutputPath(
        "percentage_interaction_intent_aggregated",
        "PercentageInteractionIntentAggregated",
        taskConfigs
      ),
      percentageInteractionCoveredIntentAggregated
        .withColumn("uniqueQueriesCount", size(col("queries")))
        .select(
          "queries",
          "uniqueQueriesCount",
          "count",
          "percentageProductMatch_StringContains",
          "percentageProductMatch_StringContainsForSome",
          "percentageProductMatch_StringEquals"
        )
        .withColumn("queries", col("queries").cast(StringType))
        .sort(desc("count"))
        .coalesce(1)
    )

    // Deletes a fixed HDFS path once both CSVs are written.
    HdfsUtils.delete("/data/archive/searchengine/queryIntentWithInteraction")
  }
}
