/*
 * Finds, for the highest-count historical queries, which catalogue products satisfy each query's
 * parsed intent, and writes the retrieved products per query as parquet. `setArguments` fixes
 * `topN`. `load` then fills the shared object fields with intents, catalogue attributes,
 * per-category product codes and interactions. `doTransformations` builds candidate products per
 * intent and flags each attribute value with the UDFs. It folds the flags through "or" and "and"
 * groupings, saving and rereading intermediate parquet between stages. `load` must run before
 * `doTransformations`, since the latter reads only those fields.
 */
package ai.couture.obelisk.search.analysis.deprecated

import ai.couture.obelisk.commons.Constants.REGEX_PATTERN
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.arrayutil.Array1D.intersectArrayCols
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.Schemas.intentSchema
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{array, avg, broadcast, col, collect_list, countDistinct, desc, explode, from_json, lit, lower, regexp_replace, size, struct, typedLit, udf, when}
import org.apache.spark.sql.types.{IntegerType, StringType}

import scala.util.control.Breaks.{break, breakable}

object RetrieveProductsForQueries extends ArgumentsSetterUtils with BaseBlocks{
  var queryIntent: DataFrame = _
  var historyInteractions: DataFrame = _
  var transposeCatalogue: DataFrame = _
  var percentageInteractionCovered: DataFrame = _
  var percentageInteractionCoveredIntentAggregated: DataFrame = _
  var productCodes: DataFrame = _
  var uniqueProductCodesPerCategory: DataFrame = _
  /**
   * Caps how many interaction rows `load` keeps. It must be set before `load` runs.
   */
  var topN: Int = _

  override def setArguments(): Unit = {
    // Defaults to 10 when "top_n" is not supplied.
    topN = setArgument("top_n", 10)
  }

  def load(): Unit = {
    // Rebuilds `identify_intent` as the string cast of a struct of only the four filter parts.
    // That string is the join and dedupe key for each intent from here on.
    queryIntent = ParquetToDF.getDF(setInputPath("query_intent"))
      .withColumn("filters", from_json(col("identify_intent"), intentSchema))
      .select("identify_intent","query", "filters.*")
      .drop("tagged")
      .withColumn("identify_intent", struct(col("categories"), col("hard_filters"), col("weighted_preferences"), col("open_tokens")).cast(StringType))
      .repartition(220)
    productCodes = ParquetToDF.getDF(setInputPath("product_codes"))
    transposeCatalogue = ParquetToDF.getDF(setInputPath("transpose_catalogue_with_hierarchy"))
    // One row per category and product code, used to find every product in an intent's categories.
    uniqueProductCodesPerCategory = transposeCatalogue.select(col(PRODUCT_ID), explode(col(L1L3_CATEGORY)).as(L1L3_CATEGORY))
      .join(productCodes,Seq(PRODUCT_ID)).drop(PRODUCT_ID).dropDuplicates
    // Categorical and numerical attribute rows are merged and deduped, then keyed by product code
    // instead of product id.
    transposeCatalogue = transposeCatalogue.select(PRODUCT_ID, "attributename", "attributevalue")
      .union(ParquetToDF.getDF(setInputPath("transpose_catalogue_numerical")).select(PRODUCT_ID, "attributename","attributevalue")).dropDuplicates
      .join(productCodes,Seq(PRODUCT_ID)).drop(PRODUCT_ID)
    // Runs after both joins above, so those joins matched on the ids with underscores intact.
    productCodes = productCodes.withColumn(PRODUCT_ID,regexp_replace(col(PRODUCT_ID),"_",""))

    // Interactions may be stored as parquet or as CSV
    try {
      historyInteractions = ParquetToDF.getDF(setInputPath("history_interactions")).drop("normalized")
    }
    catch {
      // Any failure to read parquet, not just a format mismatch, falls back to CSV on the same
      // path.
      case _:Throwable =>
        historyInteractions = CSVToDF.getDF(setInputPath("history_interactions")).drop("normalized")
    }

    // Without a count column, every interaction row weighs 1.
    if(!historyInteractions.columns.contains("count"))
      historyInteractions = historyInteractions.withColumn("count", lit(1))

     // Keeps the `topN` rows with the highest count; with the default 10, only the ten most
     // frequent rows go forward.
     historyInteractions = historyInteractions
     .withColumn("count", col("count").cast(IntegerType))
     .sort(desc("count"))
     .limit(topN)
     .repartition(220)
  }

  def doTransformations(): Unit = {
    // The join is written and read back, so later steps read the stored result instead of
    // recomputing it.
    DFToParquet.putDF("/data1/archive/searchengine/queryIntentWithInteraction",historyInteractions.join(queryIntent, Seq("query")).repartition(220))
    val queryIntentWithInteractions = ParquetToDF.getDF("/data1/archive/searchengine/queryIntentWithInteraction")
    // One row per distinct intent string; query text and counts are rejoined only at the end.
    var queryJSONsUniqueInteracted = queryIntentWithInteractions.drop("query", "count").dropDuplicates("identify_intent")
    // Candidates for an intent are all products in any of its L1L3 categories, one row per intent
    // and product code.
    val productsWithinCatsForQueryJSON = queryJSONsUniqueInteracted.select(col("identify_intent"), col("categories").getItem(L1L3_CATEGORY).as(L1L3_CATEGORY))
      .withColumn(L1L3_CATEGORY, explode(col(L1L3_CATEGORY)))
      .join(uniqueProductCodesPerCategory, L1L3_CATEGORY :: Nil).drop(L1L3_CATEGORY).dropDuplicates
    queryJSONsUniqueInteracted = productsWithinCatsForQueryJSON.join(broadcast(queryJSONsUniqueInteracted), Seq("identify_intent")).repartition(220)
    DFToParquet.putDF("/data1/archive/searchengine/queryJSONsUniqueInteractedCandidate",queryJSONsUniqueInteracted)
    queryJSONsUniqueInteracted = ParquetToDF.getDF("/data1/archive/searchengine/queryJSONsUniqueInteractedCandidate")
    // Each filter type is exploded and paired with the catalogue rows of the same product whose
    // attribute name matches the filter entry.
    var queryCatFilters = getDetailsFromCatalogue(queryJSONsUniqueInteracted, transposeCatalogue, "categories", Seq("attributename"))
    var queryHardFilters = getDetailsFromCatalogue(queryJSONsUniqueInteracted, transposeCatalogue, "hard_filters", Seq("attributename"))
    var queryWeightedFilters = getDetailsFromCatalogue(queryJSONsUniqueInteracted, transposeCatalogue, "weighted_preferences", Seq("attributename"))
    var queryOpenTokens = getDetailsFromCatalogue(queryJSONsUniqueInteracted, transposeCatalogue, "open_tokens", Seq("dummy"), "attributename")
    // Category values use array intersection. Hard and weighted filters use the three-flag token
    // check. Open tokens use substring matching on the "open_tokens" column.
    queryCatFilters = checkValuePresence(queryCatFilters, intersectArrayCols[String])
    queryHardFilters = checkValuePresence(queryHardFilters, checkTokenPresence)
    queryWeightedFilters = checkValuePresence(queryWeightedFilters, checkTokenPresence)
    queryOpenTokens = checkValuePresence(queryOpenTokens, checkOpenTokenPresence, "open_tokens")
    // First fold: per intent, product and attribute, a product matches if any of its catalogue
    // rows for that attribute matched.
    queryCatFilters = combineFilterValues(queryCatFilters, "or", Seq("key"))
    queryHardFilters = combineFilterValues(queryHardFilters, "or", Seq("key"))
    queryWeightedFilters = combineFilterValues(queryWeightedFilters, "or", Seq("key"))
    queryOpenTokens = combineFilterValues(queryOpenTokens, "or", Seq("attributename"))
    DFToParquet.putDF("/data1/archive/searchengine/queryCatFilters3",queryCatFilters)
    DFToParquet.putDF("/data1/archive/searchengine/queryHardFilters3",queryHardFilters)
    DFToParquet.putDF("/data1/archive/searchengine/queryWeightedFilters3",queryWeightedFilters)
    DFToParquet.putDF("/data1/archive/searchengine/queryOpenTokens3",queryOpenTokens)
    queryCatFilters = ParquetToDF.getDF("/data1/archive/searchengine/queryCatFilters3")
    queryHardFilters = ParquetToDF.getDF("/data1/archive/searchengine/queryHardFilters3")
    queryWeightedFilters = ParquetToDF.getDF("/data1/archive/searchengine/queryWeightedFilters3")
    queryOpenTokens = ParquetToDF.getDF("/data1/archive/searchengine/queryOpenTokens3")
    // Second fold across attributes: categories and hard filters need every attribute to match,
    // while weighted preferences and open tokens need only one.
    queryCatFilters = combineFilterValues(queryCatFilters, "and")
    queryHardFilters = combineFilterValues(queryHardFilters, "and")
    queryWeightedFilters = combineFilterValues(queryWeightedFilters, "or")
    queryOpenTokens = combineFilterValues(queryOpenTokens, "or")
    DFToParquet.putDF("/data1/archive/searchengine/queryCatFilters4",queryCatFilters)
    DFToParquet.putDF("/data1/archive/searchengine/queryHardFilters4",queryHardFilters)
    DFToParquet.putDF("/data1/archive/searchengine/queryWeightedFilters4",queryWeightedFilters)
    DFToParquet.putDF("/data1/archive/searchengine/queryOpenTokens4",queryOpenTokens)
    // A product passes here only if it passed the category, hard and weighted results it appears
    // in.
    percentageInteractionCovered = combineFilterValues(queryCatFilters.union(queryHardFilters).union(queryWeightedFilters),"and")
    DFToParquet.putDF("/data1/archive/searchengine/percentageInteractionCovered1",percentageInteractionCovered)
    percentageInteractionCovered = ParquetToDF.getDF("/data1/archive/searchengine/percentageInteractionCovered1")
    // After this "or", a product counts if it passed the stage above or matched an open token.
    percentageInteractionCovered = combineFilterValues(percentageInteractionCovered.union(queryOpenTokens),"or")
    DFToParquet.putDF("/data1/archive/searchengine/percentageInteractionCovered2",percentageInteractionCovered)
    percentageInteractionCovered = ParquetToDF.getDF("/data1/archive/searchengine/percentageInteractionCovered2")
    val productsRetrieved = percentageInteractionCovered.filter(col("check") > 0).groupBy("identify_intent")
      .agg(countDistinct("product_code").as("retrieved_count"), collect_list(col("product_code")).as("retrieved_products"))
    val queriesWithProductsRetrieved = queryIntentWithInteractions.select("query", "count", "identify_intent").join(productsRetrieved, Seq("identify_intent")).drop("identify_intent")
    // The path suffix is the smaller of `topN` and the number of result rows; with `topN` 10 and 7
    // rows the suffix is 7.
    DFToParquet.putDF("/data1/archive/searchengine/productsRetrievedTopN"+topN.min(queriesWithProductsRetrieved.count.asInstanceOf[Int]),queriesWithProductsRetrieved.sort(desc("count")))
  }

  def save(): Unit = {

  }

  // Explodes the given filter column and joins each entry with the catalogue rows of the same product and attribute
  private def getDetailsFromCatalogue(df: DataFrame, catalogue: DataFrame, filter : String, dropCols: Seq[String], attributeCol : String = "key"): DataFrame = {
    // The catalogue's product code column is dropped after the join so only one copy remains.
    df.select(col("identify_intent"), col(filter), explode(col(filter)), col(PRODUCT_CODE))
      .join(catalogue, df(PRODUCT_CODE) === catalogue(PRODUCT_CODE)
        && (col(attributeCol) === col("attributename"))).drop(catalogue(PRODUCT_CODE)).drop(dropCols:_*)

  }

  // Adds the "check", "check1" and "check2" match flags computed with the given udf
  private def checkValuePresence(df: DataFrame, function : UserDefinedFunction, value: String = "value"): DataFrame = {
    // The branch is chosen by comparing the passed UDF for equality with these values.
    val function1 = intersectArrayCols[String]
    function match {
      case `function1` =>
        // For categories, all three flags are 1 when the filter's value array shares an element
        // with the single catalogue value.
        df.withColumn("check", when(col("attributevalue").isNull, lit(0)).otherwise(when(size(function(col("value"), array(col("attributevalue")))) =!= 0, lit(1)).otherwise(lit(0))))
          .withColumn("check1", col("check"))
          .withColumn("check2", col("check"))
      case `checkTokenPresence` =>
        // A null catalogue value gives [0,0,0]. The `check1` and `check2` columns are read from
        // the array before `check` is overwritten with its first element.
        df.withColumn("check", when(col("attributevalue").isNull, typedLit(Array(0,0,0))).otherwise(function(col("key"), col("value"), lower(col("attributevalue")))))
          .withColumn("check1", col("check")(1))
          .withColumn("check2", col("check")(2))
          .withColumn("check", col("check")(0))
      case _ =>
        // Open tokens and any other UDF yield one integer, copied into all three flags.
        df.withColumn("check", when(col("attributevalue").isNull, lit(0)).otherwise(function(col(value), lower(col("attributevalue")))))
          .withColumn("check1", col("check"))
          .withColumn("check2", col("check"))
    }
  }

  // "or": a group is 1 unless all flags are 0; "and": a group is 1 only if all flags are 1
  private def combineFilterValues(df: DataFrame, operationType : String, extraCols : Seq[String] = Seq()): DataFrame = {
    // The grouped flags are averages of 0/1 values. For "or" (a=0), any average other than 0
    // becomes 1. For "and" (a=1), any average other than 1 becomes 0. For example, flags 0,1,0
    // average to 0.33, which gives 1 under "or" and 0 under "and".
    var a = -1
    var b = -1
    if (operationType == "or"){
      a = 0
      b = 1
    }
    else if (operationType == "and") {
      a = 1
      b = 0
    }
    val cols = Seq("identify_intent", PRODUCT_CODE) ++ extraCols
    df.groupBy(cols.head, cols.tail:_*)
      .agg(avg(col("check")).alias("check"), avg(col("check1")).alias("check1"), avg(col("check2")).alias("check2"))
      .withColumn("check", when(col("check").=!=(lit(a)), lit(b)).otherwise(a))
      .withColumn("check1", when(col("check1").=!=(lit(a)), lit(b)).otherwise(a))
      .withColumn("check2", when(col("check2").=!=(lit(a)), lit(b)).otherwise(a))
  }

  // Returns [contains, attribute-specific match, exact match]; numeric ranges match when a number in the value falls inside
  private val checkTokenPresence: UserDefinedFunction = udf((attributename: String, value : Seq[Seq[String]], catalogueValue: String) => {
    var ret = Array(0, 0, 0)
    breakable {
      for (v <- value) {
        try {
          // A numeric first element means the entry is a range [v(0), v(1)]. A non-numeric one
          // throws and falls through to the text matching in the catch below.
          val floatVal = v.head.toFloat
          if (catalogueValue.trim != "") {
            // The trailing space keeps the i+1 lookahead inside the string. Hyphens become commas,
            // so "10-20" is read as two numbers.
            var sentence = catalogueValue.replaceAll("\\s+", " ") + " "
            sentence = sentence.replaceAll("-", ",")
            var i = 0
            while (i < (sentence.length - 1)) {
              // A number starts at a digit, or at a two-character string matching
              // `REGEX_PATTERN.IS_FLOAT`.
              if (sentence(i).isDigit || (sentence(i).toString + sentence(i + 1)).matches(REGEX_PATTERN.IS_FLOAT)) {
                var j = i + 1
                // Extends `j` over digits, dots and an E followed by a digit.
                while (j < (sentence.length - 1) && (sentence(j).isDigit || sentence(j) == '.' || (sentence(j) == 'E' && sentence(j + 1).isDigit)))
                  j += 1
                try {
                  val num = sentence.slice(i, j).toFloat
                  // For example, value ["10","20"] and catalogue text "15-25 cm" become "15,25 cm
                  // ". The number 15 lies in the range, so all three flags are set.
                  if (num >= floatVal && num <= v(1).toFloat) {
                    ret = Array(1, 1, 1)
                    break
                  }
                } catch {
                  case _: Exception =>
                }
                // With `i` set to `j`, the `i += 1` below skips the character that ended the
                // number.
                i = j
              }
              i += 1
            }
          }
        } catch {
          // Text path: flag 0 is containment. Flag 1 requires an exact match for pattern and brand
          // attributes, and containment for others. Flag 2 is an exact match.
          case _: Exception =>
            if (catalogueValue.contains(v.head)) ret(0) = 1
            if (Seq(PATTERN_COLUMN,BRAND_COLUMN).contains(attributename)) {
              if(catalogueValue == v.head) ret(1) = 1
            } else {
              if(catalogueValue.contains(v.head)) ret(1) = 1
            }
            if(catalogueValue == v.head) ret(2) = 1
            // Stops once all flags are set. Otherwise later values can add flags but never clear
            // them.
            if (ret.deep == Array(1,1,1).deep) break
        }
      }
    }
    ret
  })

  private val checkOpenTokenPresence: UserDefinedFunction = udf((value : Seq[String], catalogueValue: String) => {
    // Returns 1 as soon as any token is a substring of the catalogue value, else 0.
    var ret = 0
    breakable {
      for (v <- value) {
        if (catalogueValue.contains(v)) {
          ret = 1
          break
        }
      }
    }
    ret
  })

}
