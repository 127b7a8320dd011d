package ai.couture.obelisk.commons.ml.algorithms.topicmodeling.highlevel

import ai.couture.obelisk.commons.io.{DFToParquet, SparkConfig}
import org.apache.spark.ml.clustering.{LDA, LDAModel}
import org.apache.spark.ml.feature.{CountVectorizer, CountVectorizerModel}
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, element_at, posexplode, udf}

/**
 * How topic coherence is measured over the documents of the fit: "extrinsic" scores word pairs by
 * their pointwise mutual information (UCI), any other type by the conditional log probability of
 * the lower ranked word given the higher ranked one (UMass).
 */
class evaluationParams(val evaluationType: String) extends Serializable

/** Entry point to the topic models; each call gives a new, unconfigured one. */
class TopicModeling {
  def LDA(): LDACouture = new LDACouture()
}

/**
 * Fits LDA (online optimizer) on a column of word arrays for every topic count of the range and
 * keeps the best by the evaluation metric: "coherence" (highest), "perplexity" (lowest log
 * perplexity) or "loglikelihood" (highest). When an output path is set, the topic words of every
 * topic count are written under outputPath/numTopics.
 */
class LDACouture {
  private var maxIterations: Int = 100
  private var documentIDColumn: String = _
  private var documentDescriptionColumn: String = _
  private var minTopics: Int = 2
  private var maxTopics: Int = 2
  private var topicSkips: Int = 1
  private var wordsPerTopic: Int = 10
  private var docConcentration: Double = -1
  private var topicConcentration: Double = -1
  private var evaluationMetric: String = "coherence"
  private var evaluationParam: evaluationParams = new evaluationParams("intrinsic")
  private var outputPath: String = _

  def setMaxIterations(maxIterations: Int): this.type = { this.maxIterations = maxIterations; this }

  def setDocumentIDColumn(documentIDColumn: String): this.type = { this.documentIDColumn = documentIDColumn; this }

  def setDocumentDescriptionColumn(column: String): this.type = { this.documentDescriptionColumn = column; this }

  def setTopicsRange(minTopics: Int, maxTopics: Int): this.type = { this.minTopics = minTopics; this.maxTopics = maxTopics; this }

  def setTopicSkips(topicSkips: Int): this.type = { this.topicSkips = topicSkips; this }

  def setWordsPerTopic(wordsPerTopic: Int): this.type = { this.wordsPerTopic = wordsPerTopic; this }

  def setDocConcentration(docConcentration: Double): this.type = { this.docConcentration = docConcentration; this }

  def setTopicConcentration(topicConcentration: Double): this.type = { this.topicConcentration = topicConcentration; this }

  def setEvaluationMetric(evaluationMetric: String): this.type = { this.evaluationMetric = evaluationMetric; this }

  def setEvaluationParam(evaluationParam: evaluationParams): this.type = { this.evaluationParam = evaluationParam; this }

  def setOutputPath(outputPath: String): this.type = { this.outputPath = outputPath; this }

  /**
   * Returns the vocabulary model, the best LDA model, its topic-word distribution (topic, rank,
   * word, weight), its topic distribution per document (id, topicdistribution) and the score of
   * every topic count tried (numtopics, metric).
   */
  def fit(documents: DataFrame): (CountVectorizerModel, LDAModel, DataFrame, DataFrame, DataFrame) = {
    val spark = SparkConfig.getSparkSession()
    import spark.implicits._
    val vectorizer = new CountVectorizer().setInputCol(documentDescriptionColumn).setOutputCol("termfrequencies").fit(documents)
    val corpus = vectorizer.transform(documents).select(documentIDColumn, "termfrequencies").persist()
    val docWords = corpus.select("termfrequencies").rdd.map(_.getAs[Vector](0).toSparse.indices).persist()
    val vocabulary = vectorizer.vocabulary

    val fitted = (minTopics to maxTopics by math.max(topicSkips, 1)).map { k =>
      val lda = new LDA().setK(k).setMaxIter(maxIterations).setOptimizer("online")
        .setFeaturesCol("termfrequencies").setTopicDistributionCol("topicdistribution")
      if (docConcentration > 0) lda.setDocConcentration(docConcentration)
      if (topicConcentration > 0) lda.setTopicConcentration(topicConcentration)
      val model = lda.fit(corpus)
      val topics = model.describeTopics(wordsPerTopic).select("termIndices").as[Seq[Int]].collect().map(_.toArray)
      val score = evaluationMetric.toLowerCase match {
        case "perplexity" => model.logPerplexity(corpus)
        case "loglikelihood" => model.logLikelihood(corpus)
        case _ => LDACouture.coherence(topics, docWords, evaluationParam.evaluationType == "extrinsic")
      }
      val topicWords = topicWordDistribution(model, vocabulary)
      if (outputPath != null) DFToParquet.putDF(s"$outputPath/$k", topicWords)
      (k, score, model, topicWords)
    }
    val best = if (evaluationMetric.equalsIgnoreCase("perplexity")) fitted.minBy(_._2) else fitted.maxBy(_._2)
    val documentTopics = best._3.transform(corpus).select(documentIDColumn, "topicdistribution")
    val scores = fitted.map(f => (f._1, f._2)).toDF("numtopics", evaluationMetric)
    docWords.unpersist()
    (vectorizer, best._3, best._4, documentTopics, scores)
  }

  private def topicWordDistribution(model: LDAModel, vocabulary: Array[String]): DataFrame = {
    val toWords = udf((indices: Seq[Int]) => indices.map(vocabulary(_)))
    model.describeTopics(wordsPerTopic)
      .select(col("topic"), posexplode(toWords(col("termIndices"))).as(Seq("rank", "word")), col("termWeights"))
      .withColumn("weight", element_at(col("termWeights"), col("rank") + 1))
      .drop("termWeights")
  }
}

object LDACouture {
  /**
   * Mean coherence of the topics (each given as its word indices, best first) over documents given
   * as their word indices. A pair counts the documents holding both words, plus one.
   * UMass: sum of log(D(wi, wj) + 1) / D(wj) over pairs with wj ranked above wi.
   * UCI: sum of log((D(wi, wj) + 1) * N / (D(wi) * D(wj))) over the same pairs.
   */
  def coherence(topics: Array[Array[Int]], documents: org.apache.spark.rdd.RDD[Array[Int]], pointwiseMutualInformation: Boolean): Double = {
    val topWords = documents.sparkContext.broadcast(topics.flatten.toSet)
    val counts = documents.flatMap { doc =>
      val present = doc.filter(topWords.value.contains).distinct.sorted
      present.map(w => ((w, w), 1L)) ++ (for (i <- present; j <- present if i < j) yield ((i, j), 1L))
    }.reduceByKey(_ + _).collectAsMap()
    val n = documents.count().toDouble
    def d(a: Int, b: Int): Double = counts.getOrElse((math.min(a, b), math.max(a, b)), 0L).toDouble
    val perTopic = topics.map { words =>
      (for (i <- words.indices; j <- 0 until i) yield {
        val (wi, wj) = (words(i), words(j))
        if (pointwiseMutualInformation) math.log((d(wi, wj) + 1) * n / math.max(d(wi, wi) * d(wj, wj), 1.0))
        else math.log((d(wi, wj) + 1) / math.max(d(wj, wj), 1.0))
      }).sum
    }
    if (perTopic.isEmpty) 0.0 else perTopic.sum / perTopic.length
  }
}
