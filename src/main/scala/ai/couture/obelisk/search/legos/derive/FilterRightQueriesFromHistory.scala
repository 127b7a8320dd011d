/*
 * Keeps the search-history queries whose every split token is a known right word, plus unresolved
 * queries whose canonical form matches one of those kept queries. The steps run in order:
 * setArguments fills the column names, load reads both inputs into the shared vars,
 * doTransformations builds historyRightQueries from them, and save writes it out.
 */
package ai.couture.obelisk.search.legos.derive

import ai.couture.obelisk.commons.Constants.REGEX_PATTERN
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.history.Queries
import ai.couture.obelisk.search.util.String.getCanonicalForm
import ai.couture.obelisk.search.util.Persist.persistToHDFS
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType

object FilterRightQueriesFromHistory extends ArgumentsSetterUtils with BaseBlocks {

  var rightwords, historyRightQueries, historyQueries: DataFrame = _
  var queryCol, querySplitCol, freqCol: String = _
  var groupByCols: Seq[String] = _
  var minQueryClicksConfidence: Int = _
  var queryTransformService: Queries = _

  override def setArguments(): Unit = {
    queryCol = setArgument("query_col", "query")
    querySplitCol = setArgument("query_split_col", "query_normalised")
    freqCol = setArgument("freq_col", "freq")
    // History rows are summed per query and split, and groups whose total frequency is below this
    // value, 10 by default, are dropped in load.
    minQueryClicksConfidence = setArgument("min_query_clicks_confidence", 10)
  }

  def load(): Unit = {
    /*
    Queries that were issued before by the users and have their splits
     */
    historyQueries = ParquetToDF.getDF(
      setInputPath("history_queries", taskConfigs)
    ).groupBy(queryCol, querySplitCol)
      .agg(sum(freqCol).cast(IntegerType).as(freqCol))
      .filter(col(freqCol) >= minQueryClicksConfidence)

    //Generated rightwords
    rightwords = ParquetToDF.getDF(
      setInputPath("right_words", taskConfigs)
    ).select("rightword", "count").distinct()

    groupByCols = Seq(queryCol, "query_normalised", "freq")
    queryTransformService = new Queries(queryCol, querySplitCol, freqCol)

  }

  def doTransformations(): Unit = {

    val allQueries =
      // Each split token becomes its own row. The left join leaves count null for tokens missing
      // from rightwords. Float-like and special-character tokens get count 0, so they count as
      // resolved.
      historyQueries.withColumn("rightword", explode(col(querySplitCol)))
        .join(rightwords, Seq("rightword"), "left")
        .withColumn("count", when(col("rightword").rlike(REGEX_PATTERN.IS_FLOAT) || col("rightword").rlike(REGEX_PATTERN.SPECIAL_CHARS), lit(0L)).otherwise(col("count")))
        .persist()

    val reformedQueries =
      allQueries.filter(col("count").isNotNull)
      .groupBy(queryCol, freqCol, querySplitCol)
      .agg(collect_list(col("rightword")).as("query_right_tokens"))

    // A query is kept only when every token resolved. For a split of [storage, box] with both
    // tokens found, the sizes are 2 and 2, so it is kept; if box were missing, they would be 2 and
    // 1.
    val rightQueries = reformedQueries
      .filter(size(col(querySplitCol)) === size(col("query_right_tokens")))
      .withColumn("query_canonical", getCanonicalForm(queryCol))
      .drop("query_right_tokens")
      .persist()

    // These are queries with at least one unknown token, which is a null count.
    val unresolvedQueries =
      allQueries
        .filter(col("count").isNull).select(queryCol, querySplitCol, freqCol)
        .dropDuplicates()
        .withColumn("unresolved_query_canonical", getCanonicalForm(queryCol))
        .transform(persistToHDFS)

    /**
      * These queries have wrong splits in search history (for ex: storageb ox)
      * but are correct on right queries (for storage box)
      * so we pick them from right queries
      */
    val queriesDifferentlySpaced = unresolvedQueries
      .join(rightQueries.select("query_canonical").distinct(),
        unresolvedQueries("unresolved_query_canonical") === rightQueries("query_canonical"),
        "inner")

    // The rename targets the literal name query_normalised, which is the default for
    // query_split_col.
    historyRightQueries =
      UnionFunctions
        .union(rightQueries.drop("query_canonical"), queriesDifferentlySpaced.drop("unresolved_query_canonical"))
        .withColumnRenamed("query_normalised", "query_split")

  }

  def save(): Unit = {
    DFToParquet
      .putDF(setOutputPath("history_right_queries", "HistoryRightQueries", taskConfigs), historyRightQueries)
  }

}
