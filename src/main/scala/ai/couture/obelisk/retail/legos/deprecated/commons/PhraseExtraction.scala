/*
 * Finds word pairs in product names that tend to occur together. load fills the two DataFrame
 * fields, and doTransformations needs them: it joins each product to its brick name and strips
 * non-letters, brick words and stop words to get a word array per item. It then counts single
 * words and two-word n-grams across all items, splits each distinct pair back into its words and
 * scores it as pair count over word count.
 */
package ai.couture.obelisk.retail.legos.deprecated.commons

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, ParquetToDF}
import ai.couture.obelisk.commons.ml.algorithms.textprocessing.highlevel.{NGramGenerator, RemoveStopWords}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, collect_set, concat, count, explode, lit, lower, regexp_replace, size, split, trim, udf}

import scala.collection.mutable

object PhraseExtraction extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Null until load runs, and doTransformations reads both.
   */
  var prodAttributes: DataFrame = _
  var brickDetails: DataFrame = _

  override def load(): Unit = {
    prodAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH)
      .select(col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY), col(Constants.STANDARD_COL_NAMES.ITEM_ID), trim(lower(col("name"))).as("name")).filter(col("name").isNotNull)
    brickDetails = ParquetToDF.getDF(Constants.BRICK_DETAILS_PATH)
      .select(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, Constants.STANDARD_COL_NAMES.BRICKNAME)
      .withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, trim(lower(col(Constants.STANDARD_COL_NAMES.BRICKNAME))))
  }

  override def doTransformations(): Unit = {
    //join product attributes with brick name
    var data = prodAttributes.join(brickDetails, Seq(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY), "left")
    // The left join keeps products with no brick, but their brick name is null, so
    // removeBrickName's explode drops them.
    data = data.transform(extractAndPreProcessTextData)

    //get singles words
    val oneGramFreq = data.withColumn("onewords", explode(col("namewords")))
      .groupBy("onewords").agg(count("onewords").as("onewordsfreq"))

    //generate combinations of 2 words
    val nGramGenerator = new NGramGenerator().setN(2).setInputColumn("namewords").setOutputColumn("twogram")
    val twoGramWords = nGramGenerator.getNGram(data).withColumn("twowords", explode(col("twogram")))

    //get the frequency of these combinations
    val twoGramFreq = twoGramWords
      .groupBy("twowords").agg(count("twowords").as("twowordsfreq"))

    //map words that are having more than a certain probability of coming together
    var oneWordToPhrase = twoGramWords.select("twowords").dropDuplicates()
      .withColumn("onewords", explode(split(col("twowords"), "[ ]")))
    oneWordToPhrase.show(false)

    // Each pair gives one row per member word and is scored against each word separately. For
    // example, if "slim" occurs 50 times and "slim fit" 15 times, the "slim" row gets 0.3, which
    // passes the 0.2 cut-off.
    oneWordToPhrase = oneWordToPhrase.join(oneGramFreq, Seq("onewords"), "left")
      .join(twoGramFreq, Seq("twowords"), "left")
      .withColumn("probability", col("twowordsfreq") / col("onewordsfreq"))

    oneWordToPhrase.show(false)
    oneWordToPhrase.filter(col("probability") >= 0.2)
  }


  def extractAndPreProcessTextData(df: DataFrame): DataFrame = {
    df
      .transform(removeSpecialChars)
      .transform(removeBrickName)
      .transform(removeStopWords)
  }

  /**
   * Remove all the special characters except space
   */
  def removeSpecialChars(df: DataFrame): DataFrame = {
    // This relies on the lowercasing done in load. A name made only of digits or symbols becomes
    // empty, and its row is dropped.
    df.withColumn("name", regexp_replace(col("name"), "[^a-z ]+", ""))
      .filter(col("name") =!= "")
  }

  /**
   * Removes brick Name and its variation from the product name
   */
  def removeBrickName(df: DataFrame): DataFrame = {

    //get distinct common from array of arrays
    val commonElementsArrayUDF = udf((z: mutable.WrappedArray[mutable.WrappedArray[String]]) =>
      if (z.nonEmpty) {
        // Repeated words are dropped, and the word order follows the first array.
        var x = z(0).distinct
        z.foreach(i => x = x.intersect(i.distinct))
        x
      }
      else null
    )

    var data = df

    // The explode gives one row per brick word, and each row strips only that word and its form
    // without a final "s" from the name.
    data = data.withColumn("brickwords", explode(split(col(Constants.STANDARD_COL_NAMES.BRICKNAME), "[&,\\- ]")))
      .withColumn("brickwordssingular", regexp_replace(col("brickwords"), "s$", ""))
      .withColumn("name", regexp_replace(col("name"), concat(lit("\\b"), col("brickwords"), lit("\\b")), lit("")))
      .withColumn("name", regexp_replace(col("name"), concat(lit("\\b"), col("brickwordssingular"), lit("\\b")), lit("")))
      .withColumn("name", regexp_replace(col("name"), " +", " "))
      .withColumn("name", trim(col("name")))
      .filter(col("name").isNotNull && col("name") =!= "")
      .select(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, Constants.STANDARD_COL_NAMES.ITEM_ID, "name")

    // The rows are regrouped per item so that the UDF can intersect the word lists from all of
    // that item's brick-word rows. For example, with brick "casual shirts" and name "casual cotton
    // shirt", one row leaves [cotton, shirt], the other leaves [casual, cotton], and the result is
    // [cotton].
    data = data.withColumn("namewords", split(col("name"), "[\\s]"))
      .groupBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, Constants.STANDARD_COL_NAMES.ITEM_ID).agg(collect_set("namewords").as("namewordsarray"))

    data.withColumn("namewords", commonElementsArrayUDF(col("namewordsarray")))
      .drop("namewordsarray")
      .filter(col("namewords").isNotNull && size(col("namewords")) > 0)
  }

  def removeStopWords(df: DataFrame): DataFrame = {
    val stopWordsRemover = new RemoveStopWords()
      .setInputColumn("namewords")
      .setOutputColumn("filtered")

    // The output takes the namewords column name again, and items left with only stop words are
    // dropped.
    stopWordsRemover.removeStopWords(df).drop("namewords").withColumnRenamed("filtered", "namewords")
      .filter(size(col("namewords")) > 0)
  }

  override def save(): Unit = {
  }

}
