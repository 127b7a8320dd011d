/*
 * For each brick, joins that brick's selected attribute columns into one text and cleans it with
 * Spark ML and Spark NLP stages. The cleaned text is written to Parquet under a per-brick folder,
 * then searched for bigram collocations. load fills rawData and selectedFeatures, which
 * doTransformations reads, so load must run before it. Each selectedFeatures row holds a brick id
 * followed by that brick's attribute column names.
 */
package ai.couture.obelisk.retail.legos.deprecated.commons

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import com.johnsnowlabs.nlp.annotator.PerceptronModel
import com.johnsnowlabs.nlp.annotators.spell.symmetric.SymmetricDeleteApproach
import com.johnsnowlabs.nlp.{DocumentAssembler, Finisher}
import org.apache.spark.ml.feature.{CountVectorizer, RegexTokenizer, StopWordsRemover, Tokenizer}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.ml
import smile.nlp.collocation.BigramCollocationFinder

import scala.collection.mutable

/**
 *
 * Extracts phrases from the text data.
 *
 */
object ExtractBrickWisePhrases extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * frequencyThreshold goes to the spell checker, while minFreq and pValue go to the bigram
   * collocation search.
   */
  val frequencyThreshold = 7
  val minFreq = 10
  val pValue = 0.9999999999999999

  // Keeps only the words whose vocabulary index is set in the feature vector
  private def customCleaner(vocab: mutable.WrappedArray[String]) = udf {
    (vec: ml.linalg.Vector, arr: mutable.WrappedArray[String]) => arr.filter(vec.toSparse.indices.map(vocab(_)).toSet)
  }

  /**
   * Reads the word from the "word" key of field 4's map and the tag from field 3 of each POS
   * annotation, drops words whose tag is listed, and joins the rest with spaces; with tags [NN,
   * VBN] for [red, printed] it gives "red".
   */
  private def removeUnwantedPOS(unwantedPOS: Array[String]) = udf {
    arr: mutable.WrappedArray[Row] =>
      arr
        .map(_.getMap[String, String](4)("word").toString)
        .zip(arr.map(_.getString(3)))
        .filterNot(x => unwantedPOS.contains(x._2))
        .map(_._1).mkString(" ")
  }

  /**
   * Joins an array with single spaces; an empty array gives an empty string.
   */
  val toStr = udf[String, mutable.WrappedArray[String]](_.mkString(" "))

  var rawData: DataFrame = _
  var selectedFeatures: DataFrame = _

  override def load(): Unit = {
    rawData = ParquetToDF.getDF("/home/ubuntu/ProductAttributesSubset.snappy.parquet")
    selectedFeatures = ParquetToDF.getDF("/home/ubuntu/SelectedAttributes.snappy.parquet")
  }

  override def doTransformations(): Unit = {

    // Maps each brick id to its column names; if a brick id repeats, toMap keeps the last row.
    val featureMap = selectedFeatures.collect().map(row => (row.getString(0), row.getSeq[String](1).toArray)).toMap

    // A parallel collection, so bricks run concurrently and share every stage built below.
    val bricksList = selectedFeatures.select(BRICKID).dropDuplicates().collect().map(_.getString(0)).par

    // Adds the separator word inserted between attributes to Spark's default English stop words.
    val stopwords = new StopWordsRemover().getStopWords.union(Array("custstopword"))
    // Splits on runs of non-letters and keeps lowercased tokens of at least three letters, so
    // "Slim-fit 100% cotton" becomes [slim, fit, cotton].
    val regexTokenizer = new RegexTokenizer()
      .setMinTokenLength(3)
      .setInputCol("text")
      .setOutputCol("words")
      .setPattern("[^a-zA-Z]+")
      .setGaps(true)

    val documentAssembler = new DocumentAssembler()
      .setInputCol("text")
      .setOutputCol("annotated-text")

    val tokenizer = new com.johnsnowlabs.nlp.annotator.Tokenizer()
      .setInputCols("annotated-text")
      .setOutputCol("tokens")

    // Unfitted here; it is fitted on each brick's own tokens inside the loop.
    val spellCheckerModel = new SymmetricDeleteApproach()
      .setInputCols("tokens")
      .setOutputCol("spell")
      .setFrequencyThreshold(frequencyThreshold)

    val lemmatizer = com.johnsnowlabs.nlp.annotators.LemmatizerModel.load("/home/ubuntu/lemma")
      .setInputCols("spell")
      .setOutputCol("lemmatized")

    val finisher = new Finisher()
      .setInputCols("lemmatized")
      .setOutputCols("processedtext")

    val tkzr = new Tokenizer()
      .setInputCol("processedtext")
      .setOutputCol("tokens")

    val stopwordsRemover = new StopWordsRemover()
      .setInputCol("tokens")
      .setOutputCol("clean-text")
      .setStopWords(stopwords)

    val tzr = new Tokenizer().setInputCol("merged").setOutputCol("words")

    val swr = new StopWordsRemover().setInputCol("words")
      .setOutputCol("cleanwords")
      .setStopWords(stopwords)

    val vectorizer = new CountVectorizer()
      .setInputCol("words")
      .setOutputCol("features")

    val posModel = PerceptronModel.load("/home/ubuntu/POS/")
      .setInputCols("annotated-text", "tokens")
      .setOutputCol("pos")

    val unwantedPOS = Array("VBN", "VBS")

    // Each brick builds and caches its own frames and releases them at the end of its pass.
    bricksList.foreach(brick => {

      val brickData = rawData.filter(col(BRICKID) === brick).persist()
      var data = brickData

      // Brick ids come from selectedFeatures, so this lookup finds an entry.
      val selectedFeatureCols = featureMap(brick)
      val selectedCols = selectedFeatureCols.union(Array(PRODUCTID))
      data = data.select(selectedCols.head, selectedCols.tail: _*)
      // concat_ws skips null attributes and puts the marker word between the values that remain.
      data = data.withColumn("text", concat_ws(" custstopword ", selectedFeatureCols.map(col): _*))
        .select(PRODUCTID, "text").persist()

      val tokenizedData0 = regexTokenizer.transform(data).select(PRODUCTID, "words")
      val VectorizerModel = vectorizer.fit(tokenizedData0)
      val featureData = VectorizerModel.transform(tokenizedData0)
      val vocab = VectorizerModel.vocabulary

      val customCleanedData = featureData
        .withColumn("tokens", customCleaner(vocab)(col("features"), col("words")))
        .select(PRODUCTID, "tokens")

      // Rejoins the filtered tokens into a string because DocumentAssembler reads plain text.
      val tokenizedData = customCleanedData.withColumn("text", toStr(col("tokens"))).persist()

      val docData = documentAssembler.transform(tokenizedData).select(PRODUCTID, "text", "annotated-text")
      val tokData = tokenizer.fit(docData).transform(docData).select(PRODUCTID, "text", "annotated-text", "tokens")
      val output = posModel.transform(tokData)
      // The POS-filtered words replace "text", so the document is assembled and tokenized again
      // below over the new string.
      val posData = output.withColumn("text", removeUnwantedPOS(unwantedPOS)(col("pos"))).select(PRODUCTID, "text").persist()
      val documentData = documentAssembler.transform(posData).select(PRODUCTID, "text", "annotated-text")
      val tokenData = tokenizer.fit(documentData).transform(documentData).select(PRODUCTID, "text", "tokens")
      val spellCheckedData = spellCheckerModel.fit(tokenData).transform(tokenData).select(PRODUCTID, "text", "spell")
      val lemmatizedData = lemmatizer.transform(spellCheckedData).select(PRODUCTID, "text", "lemmatized")
      // Finisher yields an array of lemmas, which is joined back into one string and tagged with
      // the brick id.
      val processedData = finisher.transform(lemmatizedData)
        .select(PRODUCTID, "text", "processedtext")
        .withColumn("processedtext", toStr(col("processedtext")))
        .withColumn(BRICKID, lit(brick)).persist()

      // coalesce(1) writes each brick's output as a single Parquet part.
      DFToParquet.putDF(s"/home/ubuntu/OutputData/TextData/$brick", processedData.coalesce(1))

      // Each product row becomes one corpus document, whose id is its row position.
      val text = processedData.select("processedtext").collect().map(_.mkString(" ")).toSeq
      val corpus = new smile.nlp.SimpleCorpus
      text.zipWithIndex.foreach { case (t, i) =>
        corpus.add(i.toString, "", t)
      }

      val finder = new BigramCollocationFinder(minFreq)
      finder.find(corpus, pValue)

      // Releasing the cached frames keeps the cache from growing from one brick to the next.
      brickData.unpersist()
      data.unpersist()
      tokenizedData.unpersist()
      posData.unpersist()
      processedData.unpersist()
    })

  }

  override def save(): Unit = {

  }
}
