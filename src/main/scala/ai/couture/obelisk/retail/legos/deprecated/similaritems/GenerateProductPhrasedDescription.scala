/*
 * Loads cleaned text, two-word phrases and selected hierarchy values from Parquet, then for each
 * hierarchy value joins known word pairs in the cleaned text with hyphens and writes one Parquet
 * output per value. load must run before doTransformations, which reads the three DataFrames it
 * fills; save does nothing.
 */
package ai.couture.obelisk.retail.legos.deprecated.similaritems

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.functions._

object GenerateProductPhrasedDescription extends ArgumentsSetterUtils with BaseBlocks {

  val spark = SparkConfig.getSparkSession()
  import spark.implicits._

  var CleanedData: DataFrame = _
  var PhraseWords: DataFrame = _
  var selectedFeatures: DataFrame = _

  override def load(): Unit = {

    CleanedData = ParquetToDF.getDF("/home/ubuntu/OutputData/CleanedData/*")
    PhraseWords = ParquetToDF.getDF("/home/ubuntu/OutputData/Phrases/*")
    selectedFeatures = ParquetToDF.getDF("/home/ubuntu/SelectedAttributes.snappy.parquet")
  }

  // Applies every (pattern, replacement) pair in turn to the input text
  def createPhrases(wordPairs: Seq[(String, String)]): UserDefinedFunction = {
    udf((str: String) => {
      // Order matters: each replacement sees the output of the earlier ones.
      wordPairs.foldLeft(str) { case (z, (s, r)) => z.replaceAll(s, r) }
    })
  }

  override def doTransformations(): Unit = {
    // Hierarchy values are collected to the driver and walked as a parallel collection, so several
    // per-brick Spark jobs may run at once.
    var bricks = selectedFeatures.select(ITEM_HIERARCHY).collect().map(_.getStruct(0)).par
    bricks.foreach(brickid => {
      // lit takes no struct value; the literal is made with the struct's own type.
      val brick = new Column(Literal.create(brickid, brickid.schema))
      val phraseWords = PhraseWords.filter(col(ITEM_HIERARCHY) === brick)
      val cleanedData = CleanedData.filter(col(ITEM_HIERARCHY) === brick)

      // Each phrase row becomes "word1 word2;word1-word2", e.g. "red wine;red-wine".
      var wordPair = phraseWords.withColumn("from", concat_ws(" ", col("word1"), col("word2"))
      ).withColumn("to", concat_ws("-", col("word1"), col("word2"))
      ).withColumn("map", concat_ws(";", col("from"), col("to"))
      ).select("map").collect().map(_.getString(0))

      // replaceAll treats the space-joined "from" part as a regular expression.
      val phraseSeq: Seq[(String, String)] = wordPair.map(x => (x.split(";")(0), x.split(";")(1))).toSeq
      var phrasedData = cleanedData.withColumn("phrasedText", createPhrases(phraseSeq)(col("clean-text")))
        .select("text", ITEM_ID, "processedtext", "clean-text", "phrasedText")
        .withColumn(ITEM_HIERARCHY, brick)
      // The folder name is the struct's string form.
      var path = "/home/ubuntu/OutputData/FinalPhrasedData/" + brickid
      // coalesce(1) writes one file per brick.
      DFToParquet.putDF(path, phrasedData.coalesce(1))
    })

  }

  override def save(): Unit = {

  }
}
