/*
 * Finds, for each word not marked as a pure brand, the other words whose vectors have a cosine
 * similarity of at least 0.6. load reads the words and their vectors. doTransformations joins them
 * and collects every vector to the driver. A UDF then compares each word against every other word.
 * save writes the result. The three share the mutable DataFrame fields, so load must run before
 * doTransformations, and save must run last.
 */
package ai.couture.obelisk.search.deprecated

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._

import scala.collection.mutable.ArrayBuffer
import scala.util.Sorting
object GenerateSimilarWordsInCorpus extends ArgumentsSetterUtils with BaseBlocks {

  var wordsDF: DataFrame = _
  var wordVectorsDF: DataFrame = _
  var similarWordsDF: DataFrame = _

  def cosineSimilarity(a: Array[Float], b: Array[Float]): Float = {
    val num = (for ((x, y) <- a zip b) yield x * y).sum
    // For example, a=(1,0) and b=(1,1) give 1/(1*√2) ≈ 0.707. A zero vector makes this 0/0, so the
    // result is NaN, which never passes the 0.6 cutoff.
    val denom = math.sqrt(a.map(i => i * i).sum) * math.sqrt(b.map(i => i * i).sum)
    (num / denom).toFloat
  }

  def doTransformations() {

    // The right join keeps every word, and the filter then drops the words that have no vector.
    val joined = wordVectorsDF.join(broadcast(wordsDF), Seq("word"), "right")
      .filter(col("vector").isNotNull)
      .select("word", "vector")

    // The map of all vectors is built on the driver and captured in the UDF closure.
    val word2Vec = joined.collect()
      .map(row => (row.getString(0),
        row.getAs[Seq[Float]](1).toArray))
      .toMap
    val words = joined.select("word")
      .collect()
      .map(row => row.getString(0))

    similarWordsDF = joined.drop("vector")
      .withColumn("similarwords",
        getSimilar(words, word2Vec)(col("word")))

    similarWordsDF = similarWordsDF
      .filter(size(col("similarwords")) > 0)

  }

  // UDF giving, for a word, the other words with cosine similarity >= 0.6, most similar first
  def getSimilar(words: Array[String], word2Vec: Map[String, Array[Float]]): UserDefinedFunction = {

    udf { word: String =>

      var similarWords = ArrayBuffer[(String, Float)]()

      words.par.foreach { w =>
        if (word != w && word2Vec.contains(w) &&
          word2Vec.contains(word)) {

          val cosSim = cosineSimilarity(word2Vec(word),
            word2Vec(w))

          if (cosSim >= 0.6) {
            // The parallel loop appends from several threads, so each append is synchronized.
            similarWords.synchronized {
              similarWords += ((w, cosSim))
            }
          }

        }
      }

      val similarWords1 = similarWords.toArray
      Sorting.stableSort(similarWords1, (e1: (String, Float), e2: (String, Float)) => e1._2 > e2._2)

      // Each match becomes a two-element string array holding the word and its similarity.
      similarWords1.map(ele => Array(ele._1, ele._2.toString))
    }

  }

  override def load() {
    wordsDF = ParquetToDF.getDF(setInputPath("words_df",taskConfigs))
      .filter(col("ispurebrand") === false)
      .select(col("rightword").as("word"))
    wordVectorsDF = ParquetToDF.getDF(setInputPath("word_vectors_df",taskConfigs))
  }

  override def save() {
    DFToParquet.putDF(setOutputPath("similar_words_df", "similarWordsDF",taskConfigs), similarWordsDF)
  }

}
