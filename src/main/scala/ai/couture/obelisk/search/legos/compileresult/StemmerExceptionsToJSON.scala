/*
 * Reads a CSV of token and stemmed_token pairs, collapses every row into one JSON string, and
 * writes it out as a single text partition. The calls must run in order: load, then
 * doTransformations, then save, because the two fields carry data between them. The test method
 * checks the loaded rows for repeated tokens and nulls.
 */
package ai.couture.obelisk.search.legos.compileresult

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToText}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object StemmerExceptionsToJSON extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Persisted because both the JSON build and each test count scan it again.
   */
  private var stemExceptionsDF: DataFrame = _
  private var stemExceptionsJSON: DataFrame = _

  def load(): Unit = {
    stemExceptionsDF = CSVToDF
      .getDF(setInputPath("k_stemmer_exceptions", taskConfigs))
      .persist()
  }

  // Folds all (token, stemmed_token) rows into a single JSON document: {"stem_word_list":[...]}
  def doTransformations(): Unit = {
    // For rows (ran, run) and (runs, run), the result is one row holding
    // {"stem_word_list":[{"token":"ran","stemmed_token":"run"},\n{"token":"runs",…}]}. Empty input
    // still gives one row, {"stem_word_list":[]}.
    stemExceptionsJSON = stemExceptionsDF
      .withColumn("stem_word_list", to_json(struct("token", "stemmed_token")))
      .agg(collect_list("stem_word_list").as("stem_word_list"))
      .withColumn("stem_word_list", concat_ws(",\n", col("stem_word_list")))
      .withColumn(
        "stem_word_list",
        concat(
          lit("{\"stem_word_list\":["),
          col("stem_word_list"),
          lit("]}")
        )
      )
  }

  def save(): Unit = {
    // coalesce(1) writes the single JSON row as one output partition.
    DFToText.putDF(
      setOutputPath("stemmer_exception_corpus", "StemmerExceptionsCorpusJSON", taskConfigs),
      stemExceptionsJSON.coalesce(1)
    )
  }

  override def test(): Unit =
  {

    // The counts match only when no token appears twice.
    var testCases:Array[(Boolean,String)]=Array(
      (stemExceptionsDF.count()==stemExceptionsDF.dropDuplicates("token").count(),"#T1: Duplicate rows in stemExceptionsDF (w.r.t. `token`)")
    )

    for(c <- stemExceptionsDF.columns)
      testCases =  testCases :+  (
        stemExceptionsDF.filter(col(c).isNull).count()==0,s"#T2: col: $c contains nulls in stemExceptionsDF"
      )

    runTestCases(testCases)
  }

}
