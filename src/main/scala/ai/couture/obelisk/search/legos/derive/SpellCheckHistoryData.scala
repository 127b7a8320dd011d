/*
 * Expands normalised search queries into every spell-corrected word combination, using Spark
 * DataFrames. setArguments must run first, because load reads queryCol and normalisedCol. The
 * mutable DataFrame fields carry data from load through doTransformations to save and test, so
 * those must run in that order. When the query column is "phrase", split-word rows, right-word
 * flags and a source column are added. The "unnecessary" flag is also computed in that mode.
 */
package ai.couture.obelisk.search.legos.derive

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.util.Postprocess._
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._

object SpellCheckHistoryData extends ArgumentsSetterUtils with BaseBlocks{
  private var wrong2RightWords, spellCorrectedQueries, historyQueries, wrong2RightWordsFiltered, rightwords,splitWords : DataFrame = _
  private var queryCol, normalisedCol : String = _
  private var groupByCols: Seq[String] = _

  // Builds every combination of corrected words, ordered by word position
  private val getCombinations = udf { corrections: Seq[Row] =>
    // Field 0 is the token position and field 1 is a candidate word. Input (0,a),(1,b),(1,c)
    // groups to 0→[a], 1→[b,c] and folds to [[a,b],[a,c]]. Empty input yields one empty sequence.
    corrections.map { row =>
      row.getInt(0) -> row.getString(1)
    }.groupBy(_._1).mapValues(_.map(_._2)).toSeq.sortBy(_._1)
      .foldLeft(Seq(Seq.empty[String])) { case (acc, word) =>
        acc.flatMap { elem =>
          word._2.map { w =>
            elem :+ w
          }
        }
      }
  }

  /**
   * Rejects a string if any \W-separated piece of at most two characters is all lowercase letters
   * or digits. "red tv stand" fails on "tv"; "cotton saree" passes.
   */
  private def filterOnElementLength: UserDefinedFunction = {
    udf((splitted: String) => {
      !splitted.split("\\W+").exists(x => x.length <= 2 && x.matches("[a-z0-9]+"))
    })
  }

  override def setArguments(): Unit = {
    queryCol = setArgument("query_col", "query")
    normalisedCol = setArgument("query_normalised_col", "normalized")
  }

  def load(): Unit = {

    historyQueries = ParquetToDF.getDF(setInputPath("history_queries_normalised"))
    wrong2RightWords = ParquetToDF.getDF(setInputPath("wrong_to_right_words"))
    wrong2RightWordsFiltered = wrong2RightWords.select("wrongword","rightword")
    // These columns identify one query when corrected tokens are regrouped in doTransformations.
    groupByCols = Seq(queryCol, "count", normalisedCol)
    if(queryCol == "phrase")
      {
        rightwords = ParquetToDF.getDF(setInputPath("right_words"))
        // Both split sources are renamed to phrase and normalisedCol. They get count 0 so their
        // columns line up with the history queries for the next union.
        splitWords = UnionFunctions.customUnion(
          ParquetToDF.getDF(setInputPath("user_splitted_words"))
            .select(col("corrected_phrase").as("phrase"),col("n_gram").as(normalisedCol)),
          ParquetToDF.getDF(setInputPath("splitted_right_words"))
            .select(col("rightword").as("phrase"),col("splitter_output").as(normalisedCol)),
          "phrase",
          normalisedCol)
          .filter(filterOnElementLength(concat_ws(" ",col(normalisedCol))))
          .withColumn("count",lit(0))

        historyQueries = UnionFunctions.customUnion(
          historyQueries.withColumn("source",lit("phrase")),
          splitWords.withColumn("source",lit("split")),
          Seq("phrase",normalisedCol),
          "count")

        // Grouping by source keeps a phrase from history and the same phrase from splitting as
        // separate rows.
        groupByCols = groupByCols :+ "source"
        // variant_type is kept here for the manually_tagged filter later. wrong2RightWordsFiltered
        // was selected earlier, so the main correction join does not gain this column.
        wrong2RightWords = wrong2RightWords.select("wrongword","rightword","variant_type")
      }

  }

  def doTransformations(): Unit = {

    val allQueries = historyQueries
      .transform(getWordPositions(normalisedCol,"wrongword"))

    // The left join keeps tokens that have no correction. A wrongword with several rightwords
    // duplicates the row, and those rows become alternatives at that position.
    var allQueriesMapped = allQueries
      .join(wrong2RightWordsFiltered,Seq("wrongword"),"left")

    var aggExpr = Seq(collect_list("corrected").as("corrected"))

    // Flags category tokens whose right spellings are neither brands nor categories
    if(queryCol == "phrase"){
      val categoryWords = rightwords.filter(col("is_category"))
      var nonCat2Cat = wrong2RightWords.join(rightwords.select("rightword","is_category"),Seq("rightword"))
        .filter(col("variant_type") === "manually_tagged").drop("variant_type")
      nonCat2Cat = nonCat2Cat.transform(filterMapsOnColumns("is_category",categoryWords))

      // A token is flagged only if it matched a nonCat2Cat pair whose rightword is neither a brand
      // nor a category. Tokens with no match get false.
      allQueriesMapped = allQueriesMapped
        .join(rightwords.select("rightword","is_brand","is_category"),Seq("rightword"),"left")
        .join(nonCat2Cat,Seq("rightword","wrongword"),"left")
        .withColumn("unnecessary",when(col("is_category_token").isNotNull,
          (!col("is_brand")) && (!col("is_category")) && col("is_category_token")
        ).otherwise(lit(false)))
        .drop("is_brand","is_category","is_category_token")

      // Taking the max of a boolean marks the whole query as unnecessary if any of its tokens is
      // flagged.
      aggExpr = aggExpr ++ Seq(max("unnecessary").as("unnecessary"))
    }

    // Aggregating and exploding to form all possible combinations
    allQueriesMapped = allQueriesMapped
      .withColumn("corrected"
        , when(col("rightword").isNull, col("wrongword")).otherwise(col("rightword")))

    // Pairing position with word lets getCombinations order the collected tokens. Each combination
    // then becomes its own output row.
    spellCorrectedQueries = allQueriesMapped
      .withColumn("corrected",struct(col("position"),col("corrected")))
      .groupBy(groupByCols.head,groupByCols.tail: _*)
      .agg(aggExpr.head,aggExpr.tail:_*)
      .withColumn("corrected", explode(getCombinations(col("corrected"))))

    if(queryCol == "phrase")
      // Split rows are added directly, using their split output as the correction, with
      // unnecessary set to false.
      spellCorrectedQueries = UnionFunctions.customUnion(
        splitWords
          .withColumn("corrected",col(normalisedCol))
          .withColumn("source",lit("split"))
          .withColumn("unnecessary",lit(false)),
        spellCorrectedQueries,
        Seq("phrase","corrected"),
        "count"
      )
  }

  def save(): Unit = {
    // The normalised column is used only by test and is dropped from the saved output.
    DFToParquet.putDF(setOutputPath("spell_corrected_queries","SpellCorrectedQueries"),spellCorrectedQueries.drop(normalisedCol))
  }

  override def test(): Unit= {
    // The data is persisted because each test case below runs its own count over it.
    spellCorrectedQueries.persist()
    var testCases = Array(
      (spellCorrectedQueries.select(queryCol).count ==
        spellCorrectedQueries.select(queryCol).distinct.count,
        s"#T1: Duplicate rows detected per $queryCol"),
      (spellCorrectedQueries.filter(size(col(normalisedCol)) =!= size(col("corrected"))).count == 0,
        "#T2: Words are lost"),
      (spellCorrectedQueries.filter(col(queryCol) isin("shoes", "shoe","shose","shoose")).count ==
        spellCorrectedQueries.filter((col(queryCol) isin("shoes", "shoe","shose","shoose")) && (col("corrected")(0) === "shoes")).count,
        "#T3: Token shoe/shoes/shose/shoose isn't corrected to shoes"),
      (spellCorrectedQueries.filter(col(queryCol) isin("kurthi", "kurti","kurtis","kurthis")).count ==
        spellCorrectedQueries.filter((col(queryCol) isin("kurthi", "kurti","kurtis","kurthis")) && (col("corrected")(0) === "kurtis")).count,
        "#T4: Token kurthi/kurti/kurtis/kurthis isn't corrected to kurtis")
    )

    spellCorrectedQueries.columns.foreach { c =>
      // One null check is added per output column, so adding a column also adds a test.
      testCases = testCases :+ (spellCorrectedQueries.filter(col(c).isNull).count == 0, s"#T5: col: $c contains nulls")
    }
    runTestCases(testCases)
  }
}
