/*
 * Builds a topic distribution for each product description, split by item hierarchy value. load
 * reads phrase data and keeps one row per base item id. doTransformations tokenizes and
 * stop-word-filters the descriptions, then fits one LDA sweep per hierarchy value, writing that
 * value's models and distributions under its own folder. It then reads all the folders back as
 * combined DataFrames for save. The object's vars carry state between these phases, so load must
 * run before doTransformations, and doTransformations before save.
 */
package ai.couture.obelisk.retail.legos.deprecated.similaritems

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.ml.algorithms.topicmodeling.highlevel.{TopicModeling, evaluationParams}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.ml.clustering.LDAModel
import org.apache.spark.ml.feature.{CountVectorizerModel, RegexTokenizer, StopWordsRemover}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object GenerateProductTopicDistribution extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Holds the deduplicated phrase rows from load. It is persisted because doTransformations reads
   * it twice, once for descriptions and once for the hierarchy list.
   */
  var productPhrases: DataFrame = _
  /**
   * This field and the two below stay null until doTransformations fills them from the
   * per-hierarchy parquet folders.
   */
  var optimalTopicWordDistributionComplete: DataFrame = _
  var optimalTopicDocumentDistributionComplete: DataFrame = _
  var coherenceScoresComplete: DataFrame = _

  override def load(): Unit = {

    val processedProductPhrasesPath = "/data/ecomm/shopco/processed/PhrasesData"

    val spark = SparkConfig.getSparkSession()

    // The base id is the text before the first underscore, so "123_RED" and "123_BLUE" both become
    // "123". Only one of those rows survives, and which one is not fixed.
    productPhrases = spark.read.option("header", "true").csv(processedProductPhrasesPath + "/*")
      .withColumn("base" + Constants.STANDARD_COL_NAMES.ITEM_ID,split(col(Constants.STANDARD_COL_NAMES.ITEM_ID),"_").getItem(0))
      .dropDuplicates("base" + Constants.STANDARD_COL_NAMES.ITEM_ID)
      .drop("base" + Constants.STANDARD_COL_NAMES.ITEM_ID)
      .persist()

    println("products with Phrased-data of key-features combined ", productPhrases.count())
    productPhrases.show(false)

  }

  override def doTransformations(): Unit = {

    // -------------------------------------------------------------------------------------------------------------- //
    // ------------------------------------------- LDA Pre-Processing (Starts) -------------------------------------- //
    // -------------------------------------------------------------------------------------------------------------- //
    val primaryCol = Constants.STANDARD_COL_NAMES.ITEM_ID
    // This column must exist in the phrase CSV, or the select below fails.
    val descriptionCol = "phrasedDescription"

    // Rows with a null description are dropped. The hierarchy column is kept so cleanedData can be
    // filtered per value later.
    val prodFeatureVector = productPhrases.filter(col(descriptionCol).isNotNull).select(primaryCol, Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, descriptionCol)

    // Splits on runs of whitespace, commas, periods, parentheses and apostrophes, and drops tokens
    // shorter than two characters. For example, "men's shirt (cotton)" gives men, shirt, cotton,
    // and the lone "s" is dropped.
    val tokenizer = new RegexTokenizer().setInputCol(descriptionCol).setOutputCol("words")
      .setMinTokenLength(2).setPattern("[\\s,.()']+")

    val tokenizedData = tokenizer.transform(prodFeatureVector).select(primaryCol, Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, "words")

    // No word list is set, so the remover uses Spark's default English stop words.
    val remover = new StopWordsRemover().setInputCol("words").setOutputCol("clean-text")

    val cleanedData = remover.transform(tokenizedData).select(primaryCol, Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, "clean-text")
    // ------------------------------------------------------------------------------------------------------------- //
    // --------------------------------------------- LDA Pre-Processing (Ends) ---------------------------------------------- //
    // ------------------------------------------------------------------------------------------------------------ //


    // ------------------------------------------------------------------------------------------------------------- //
    // --------------------------------------- Learning Optimal LDA Model (Starts) ------------------------------------ //
    // ------------------------------------------------------------------------------------------------------------ //
    val evalParams = new evaluationParams("extrinsic")

    // The model is configured once and reused for every hierarchy value. Only the output path
    // changes per iteration, through setOutputPath.
    val lda = new TopicModeling().LDA()
      .setMaxIterations(600)
      .setDocumentIDColumn(primaryCol)
      .setDocumentDescriptionColumn("clean-text")
      .setTopicsRange(5,31)
      .setTopicSkips(5)
      .setWordsPerTopic(20)
      .setDocConcentration(1.1)
      .setTopicConcentration(1.01)
      .setEvaluationMetric("coherence")
      .setEvaluationParam(evalParams)

    // find brick list on which we will iterate and learn LDA Model

    val bricksList = productPhrases.select(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY).dropDuplicates()
      .collect().map(x => x(0).toString)
    println("brickslist : ", bricksList.toList)
    val metaFilesPath = outputPath + "/LDA_Analysis/MetaFiles"
    // Clears meta files left by an earlier run so they do not mix with this run's per-brick
    // output.
    HdfsUtils.delete(metaFilesPath)

    for(brick <- bricksList) {
      println("brick is: " + brick)
      val brickCleanedData = cleanedData.filter(col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)===brick).drop(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)

      // The typed tuple pattern fails with a MatchError at runtime if fit returns elements of
      // other types.
      val (countVectorizerModel: CountVectorizerModel, localLDAModel: LDAModel, optimalTopicWordDistribution: DataFrame, optimalTopicDocumentDistribution: DataFrame, coherenceScores: DataFrame) =
        lda.setOutputPath(metaFilesPath + "/" + brick).fit(brickCleanedData)

      // The hierarchy column was dropped before fitting, so it is added back here. Without it,
      // rows from different bricks would be indistinguishable after the combined read.
      val wordDistribution = optimalTopicWordDistribution.withColumn(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, lit(brick))
      val documentDistribution = optimalTopicDocumentDistribution.withColumn(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, lit(brick))
      val scores = coherenceScores.withColumn(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, lit(brick))

      HdfsUtils.writeObject(countVectorizerModel, outputPath + "/LDA_Analysis/CountVectorizerModelBrickWise/" + brick)
      DFToParquet.putDF(outputPath + "/LDA_Analysis/CoherenceScoresBrickWise/" + brick, scores)
      HdfsUtils.writeObject(localLDAModel, outputPath + "/LDA_Analysis/LocalLDAModelBrickWise/" + brick)
      DFToParquet.putDF(outputPath + "/LDA_Analysis/TopicWordWDistributionBrickWise/" + brick, wordDistribution)
      DFToParquet.putDF(outputPath + "/LDA_Analysis/TopicDocumentDistributionBrickWise/" + brick, documentDistribution)

    }
    // The glob reads every brick subfolder as one DataFrame, which yields the union of all bricks'
    // rows.
    optimalTopicWordDistributionComplete = ParquetToDF.getDF(outputPath + "/LDA_Analysis/TopicWordWDistributionBrickWise/*" )
    optimalTopicDocumentDistributionComplete = ParquetToDF.getDF(outputPath + "/LDA_Analysis/TopicDocumentDistributionBrickWise/*")
    coherenceScoresComplete = ParquetToDF.getDF(outputPath + "/LDA_Analysis/CoherenceScoresBrickWise/*")


  }
  override def save(): Unit = {

    DFToParquet.putDF(outputPath + "/LDA_Analysis/TopicWordWDistribution", optimalTopicWordDistributionComplete)
    DFToParquet.putDF(outputPath + "/LDA_Analysis/TopicDocumentDistribution", optimalTopicDocumentDistributionComplete)
    // coalesce(1) makes the coherence scores come out as a single CSV part file.
    DFToCSV.putDF(outputPath + "/LDA_Analysis/CoherenceScores", coherenceScoresComplete.coalesce(1))
  }

}
