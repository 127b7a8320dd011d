/*
 * Builds one embedding vector per product title as a TF-IDF-weighted average of its word vectors.
 * load reads the tokenised titles and a space-separated embedding text file; doTransformations
 * trains Word2Vec on the distinct titles, keeps the text-file vector where a word has one and the
 * trained vector otherwise, then weights each title's words by TF-IDF. Intermediate word vectors,
 * titles and TF-IDF frames round-trip through temp parquet under the output base directory. The
 * object's vars carry state between phases, so load must run before doTransformations, and
 * doTransformations before save.
 */
package ai.couture.obelisk.retail.legos.similaritems.deprecated

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{DFToParquet, ParquetToDF, TextToDF}
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.ml.feature.{HashingTF, IDF, Word2Vec}
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.functions._

import scala.collection.mutable

object GenerateWordToVec extends ArgumentsSetterUtils with BaseBlocks{

  /**
   * Filled by load and doTransformations; save reads productTitle2Vec.
   */
  var productTitleMap: DataFrame = _
  var wordToVecEmbeddings: DataFrame = _
  var productTitle2Vec: DataFrame = _

  val wordVecSize = 300
  val windowSize = 10
  /**
   * A minimum count of 1 keeps every word seen in the titles in the Word2Vec vocabulary.
   */
  val minWordCount = 1

  override def load(): Unit = {
    productTitleMap = ParquetToDF.getDF(setInputPath("refined_product_titles", taskConfigs))
    // Each text line is "word v1 v2 …", so after splitting on spaces the head is the word and tail
    // is the embedding as strings, e.g. "cat 0.1 0.2" gives word "cat", embedding ["0.1","0.2"].
    val getTail = udf{wordVector: mutable.WrappedArray[String] => wordVector.tail}
    wordToVecEmbeddings = TextToDF.getDF("/data/ecomm/shopco/metadata/glove.840B.300d.txt")
                               .na.drop()
                               .withColumn("wordVec", split(col("value"), " "))
                               .withColumn("word", col("wordVec").getItem(0))
                               .withColumn("embedding", getTail(col("wordVec")))
                               .select("word", "embedding")
  }

  override def doTransformations(): Unit = {
    //product title vocabulary
    val productTitle = productTitleMap.select(STANDARD_COL_NAMES.TITLE).withColumn("word", explode(col(STANDARD_COL_NAMES.TITLE))).select("word").distinct()
    // Duplicate title arrays are collapsed, so both Word2Vec and IDF count each distinct title
    // once.
    val titlePhrases_idb = productTitleMap.select(STANDARD_COL_NAMES.TITLE).distinct()
    //Word2Vec Model
    val word2VecClass = new Word2Vec()
                                    .setInputCol(STANDARD_COL_NAMES.TITLE)
                                    .setOutputCol("wordvec")
                                    .setVectorSize(wordVecSize)
                                    .setWindowSize(windowSize)
                                    .setMinCount(minWordCount)
    val word2Vec = word2VecClass.fit(titlePhrases_idb)
    val wordVecList = word2Vec.getVectors.persist()

    val vectorToArrayUDF = udf { vec: Vector => vec.toArray }
    // The left join keeps every trained vocabulary word; when the text file has no row for it, the
    // trained vector, converted to an array, fills the embedding.
    val wordVec = broadcast(wordVecList).join(wordToVecEmbeddings, Seq("word"), "left")
                                           .withColumn("embedding", when(col("embedding").isNotNull, col("embedding")).otherwise(vectorToArrayUDF(col("vector"))))
                                           .select("word", "embedding")

    DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/wordVec", wordVec)
    DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/titlePhrases", titlePhrases_idb )

    /******************WordToVec*******************/
    val initialWordVecs = ParquetToDF.getDF(taskConfigs.outputBaseDirPath.stripSuffix("/") +"/temp/wordVec")

    val titlePhrases = ParquetToDF.getDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/titlePhrases")
    // Collects all word vectors to the driver; getTitleVec captures this map, so a title word
    // absent from it would throw.
    val w2vMap = initialWordVecs.collect.map(x => (x.getString(0), x.getAs[Seq[String]](1).map(_.toFloat).toArray)).toMap

    val hashingTF: HashingTF = new HashingTF().setInputCol(STANDARD_COL_NAMES.TITLE).setOutputCol("tf")
    val tf = hashingTF.transform(titlePhrases)
    tf.persist()

    //fit tfidf
    val idf = new IDF().setInputCol("tf").setOutputCol("idf").fit(tf)
    val tfidf = idf.transform(tf)

    DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/tfidf", tfidf )
    // tf was cached only for the IDF fit and transform, and is released once tfidf is written.
    tf.unpersist()
    val getTFIDF = udf { (phrase: mutable.WrappedArray[String], vectf: org.apache.spark.ml.linalg.Vector, vecidf: org.apache.spark.ml.linalg.Vector) =>

      // indexOf hashes a word to its bucket, so the weight is that bucket's tf times idf, e.g. tf
      // 2 and idf 0.5 give 1.0; words sharing a bucket share the weight.
      val arrTFIDF = phrase map { w => vectf(hashingTF.indexOf(w)) * vecidf(hashingTF.indexOf(w)) }
      arrTFIDF
    }

    //zipping title words with tfidf values
    val word2tfidf = udf((phrase: mutable.WrappedArray[String], tfidf: mutable.WrappedArray[Double]) => phrase zip tfidf)

    val getTitleVec = udf { wordtfidf: mutable.WrappedArray[Row] =>
      val tfidf = wordtfidf map { x => x.getAs[Double](1) }
      // reduce throws on an empty title.
      val tfidftotalweight = tfidf reduce (_ + _)
      val wordToVec = wordtfidf map { x => x.getAs[String](0) } map { x => w2vMap(x) } map (_.map(_.toDouble))

      // Scales each word vector by its weight over the total and sums elementwise: vectors [1,2]
      // and [3,4] with weights 1 and 3 give 0.25·[1,2]+0.75·[3,4] = [2.5,3.5].
      wordToVec.zip(tfidf).map(x => x._1.map(y => y * x._2 / tfidftotalweight)) reduce ((a, b) => a.zip(b).map(x => x._1 + x._2))
    }
    productTitle2Vec = ParquetToDF.getDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/tfidf")
    productTitle2Vec = productTitle2Vec.withColumn("tfidf", getTFIDF(col(STANDARD_COL_NAMES.TITLE),col("tf"),col("idf")))
                                       .withColumn("word2tfidf", word2tfidf(col(STANDARD_COL_NAMES.TITLE), col("tfidf")))
                                       .withColumn(s"${STANDARD_COL_NAMES.TITLE}Vec", getTitleVec(col("word2tfidf")))
  }

  override def save(): Unit = {
    // Writes every column built above, including the intermediate tf, idf, tfidf and word2tfidf
    // columns.
    DFToParquet.putDF(setOutputPath("product_titles2Vec", "productTitles2Vec", taskConfigs), productTitle2Vec)
  }

}
