/*
 * Reads search history and a transposed catalogue attribute table, joins them on product id, and
 * writes three parquet outputs: the categories behind each query, the brands behind each query,
 * and the categories behind each short-query token. setArguments, load, doTransformations and save
 * share the object's vars, so they must run in that order. Category lists are sorted by summed
 * freq and cut with Categories.topPPercentile. Token lists are also filtered with
 * Categories.takeProminantL1Categories.
 */
package ai.couture.obelisk.search.legos.history

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants
import ai.couture.obelisk.search.Constants.{BRAND_COLUMN, L1L3_CATEGORY}
import ai.couture.obelisk.search.util.{Categories, Persist}
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.functions.{col, collect_list, count, explode, lit, sum}
import org.apache.spark.sql.types.{FloatType, IntegerType}

/**
 * constructs structures that contain the projections between query -> product_id -> category / brand
 */
object AccumulateHistoryData extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * These vars are null until load or doTransformations assigns them; historyData and transposeDF
   * are inputs, the rest are outputs.
   */
  var historyData: DataFrame = _
  var transposeDF: DataFrame = _
  var queriesWithProducts: DataFrame = _
  var queriesWithCategories: DataFrame = _
  var queriesWithBrands: DataFrame = _
  var tokensWithCategories: DataFrame = _
  var searchTermColumn: String = _
  var minL1Percentile: Int = _
  var minCategoryPercentile: Float = _

  /**
   * Defaults apply when an argument is absent; minL1Percentile falls back to 0.
   */
  override def setArguments(): Unit = {
    searchTermColumn = setArgument("search_term_column", Constants.SEARCH_TERM_COLUMN)
    minCategoryPercentile = setArgument("min_category_percentile", Constants.SIGMA_3_PERCENTILE)
    minL1Percentile = setArgument("min_l1_percentile", 0)
  }

  def load(): Unit = {
    historyData = ParquetToDF.getDF(setInputPath("history_data", taskConfigs))
    transposeDF = ParquetToDF.getDF(setInputPath("transpose_catalogue_attributes", taskConfigs))
  }

  def doTransformations(): Unit = {

    // dropDuplicates keeps a repeated attribute row from multiplying a query's freq in the join
    // that follows.
    val productsWithCategories = transposeDF
      .filter(col("attributename") === L1L3_CATEGORY)
      .withColumnRenamed(L1L3_CATEGORY, "categories")
      .select(Constants.PRODUCT_ID, "categories")
      .dropDuplicates()

    val queriesWithProductsAndCategories = historyData
      .join(productsWithCategories, col(Constants.PRODUCT_ID) === col(Constants.PRODUCT_ID_HISTORY))
      .drop(Constants.PRODUCT_ID_HISTORY)

    // sort_array on the (attribute_value, attribute_name) structs orders by freq first, so
    // descending puts the heaviest category first. For example, a query with categories A=6, B=3
    // and C=1 gives [(6,A),(3,B),(1,C)] and freq 10. Each category kept by the cut then becomes
    // its own row with categories_count.
    queriesWithCategories = queriesWithProductsAndCategories
      .withColumn("categories", explode(col("categories")))
      // counts of categories for each query
      .groupBy(searchTermColumn, "categories").agg(sum("freq").cast(IntegerType).as("freq"))
      .groupBy(searchTermColumn).agg(collect_list(functions.struct(
      col("freq").cast(FloatType).as("attribute_value"),
      col("categories").as("attribute_name"))
    ).as("categories"), sum("freq").cast(IntegerType).as("freq"))
      // take top categories within minCategoryPercentile for each query
      .withColumn("categories", functions.sort_array(col("categories"), asc = false))
      .withColumn("categories", Categories.topPPercentile(col("categories"), lit(minCategoryPercentile)))
      .withColumn("categories", explode(col("categories")))
      .withColumn("categories_count", col("categories").getField("attribute_value"))
      .withColumn("categories", col("categories").getField("attribute_name"))
      .repartition(2 * ai.couture.obelisk.commons.Constants.NUM_PARTITIONS)
      .transform(Persist.persistToHDFS)

    // No dropDuplicates here, so a product with repeated brand rows adds its freq once for each
    // row.
    val transposeWithBrands = transposeDF.filter(col("attributename") === BRAND_COLUMN)
      .withColumnRenamed("attributevalue", "brands")
      .select(Constants.PRODUCT_ID, "brands")

    val queriesWithProductsAndBrands = historyData
      .join(transposeWithBrands, col(Constants.PRODUCT_ID) === col(Constants.PRODUCT_ID_HISTORY))
      .drop(Constants.PRODUCT_ID_HISTORY)

    // The outer freq is a plain sum of the per-brand ints, with no cast. Each struct puts freq
    // first, so the later sort_array orders brands by it.
    val queriesWithProductsCleanedBrands = queriesWithProductsAndBrands
      .groupBy(searchTermColumn, "brands").agg(sum("freq").cast(IntegerType).as("freq"))
      .groupBy(searchTermColumn)
      .agg(
        sum("freq").as("freq"),
        functions.collect_list(functions.struct("freq", "brands")).as("brands")
      )

    queriesWithBrands = queriesWithProductsCleanedBrands
      .withColumn("history_interacted_brands",
        functions.sort_array(col("brands"), asc = false))
      .drop("brands")

    // Tokens are taken from queriesWithCategories, so every token row carries a category and its
    // categories_count.
    val tokensWithProducts = queriesWithCategories
      .transform(getTokenInfoFromShortQueries)
      .transform(Persist.persistToHDFS)

    // count gives the number of short-query history rows that contain each token, not the sum of
    // their freq.
    val tokenCounts = historyData
      .transform(getShortValidQueries)
      .groupBy("token").agg(count("token").cast(IntegerType).as("freq"))

    // The first freq is the float total of categories_count per token and category. It is packed
    // into (freq, category) structs and then disappears after the collect_list, so the later join
    // takes freq only from tokenCounts.
    tokensWithCategories = tokensWithProducts
      .select("token", "categories", "categories_count")
      .groupBy("token", "categories").agg(sum("categories_count").cast(FloatType).as("freq"))
      .transform(Persist.persistToHDFS)

      .withColumn("categories",
        functions.struct(col("freq"), col("categories")))
      .groupBy("token").agg(functions.collect_list("categories").as("categories_backup"))
      .transform(Persist.persistToHDFS)

      .withColumn("categories_2", Categories.topPPercentile(col("categories_backup"), lit(minCategoryPercentile)))
      .transform(Persist.persistToHDFS)

      // take the prominent L1 categories according to minL1Percentile
      .withColumn("categories_2sigma", Categories.takeProminantL1Categories(col("categories_2"), lit(minL1Percentile)))
      .withColumn("history_interacted_categories",
        functions.sort_array(col("categories_2sigma"), asc = false))

    // The left join keeps tokens with no count and gives them a null freq. This includes
    // concatenated tokens that never occur as a single word.
    tokensWithCategories = tokensWithCategories
      .join(tokenCounts, Seq("token"), joinType = "left")
      .select("token", "freq", "history_interacted_categories")
  }

  def save(): Unit = {
    DFToParquet.putDF(
      setOutputPath("queries_with_categories", "QueriesWithCategories", taskConfigs), queriesWithCategories
    )
    DFToParquet.putDF(
      setOutputPath("queries_with_brands", "QueriesWithBrands", taskConfigs), queriesWithBrands
    )
    DFToParquet.putDF(
      setOutputPath("tokens_with_categories", "TokensWithCategories", taskConfigs), tokensWithCategories
    )
  }


  /**
   * After getShortValidQueries there is one row per word, and each row's search term is the full
   * word array. For "running shoes" this gives rows for running and shoes, plus two more rows
   * whose token is "runningshoes". union matches columns by position, which works because
   * withColumn replaces token in place.
   */
  private def getTokenInfoFromShortQueries(historyData: DataFrame): DataFrame = {
    val wordsWithProducts = historyData.transform(getShortValidQueries)
    val tokensWithProducts = wordsWithProducts
      .filter(functions.size(col(searchTermColumn)) > 0)
      .withColumn("token", functions.concat_ws("", col(searchTermColumn)))

    tokensWithProducts.union(wordsWithProducts)
  }

  /**
   * Splitting on non-word runs can produce short or empty pieces, and these still count toward the
   * word limit. For "red t-shirt" the split gives [red, t, shirt], and only red and shirt pass the
   * length filter.
   */
  private def getShortValidQueries(historyData: DataFrame): DataFrame = {
    historyData
      .withColumn(searchTermColumn, functions.split(col(searchTermColumn), "\\W+"))
      .filter(functions.size(col(searchTermColumn)) <= Constants.MAX_WORDS_IN_SHORT_QUERY)
      .withColumn("token", functions.explode(col(searchTermColumn)))
      .filter(functions.length(col("token")) >= 3)
  }

}
