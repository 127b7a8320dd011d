/*
 * Reads a table of attribute name, value and count rows, and runs the descriptive and category
 * values through a Spark NLP pipeline of sentence detection, regex tokenization and perceptron POS
 * tagging, then through a regex chunker. Counts are summed per chunked phrase. Brick words built
 * from the category columns are then stripped out, and numeric, empty, duplicate and single-token
 * phrases are dropped. The rest is enriched by retrievePropertiesFromMetaData, which returns the
 * phrase table and an entity corpus. Results live in mutable fields, so setArguments and load must
 * run before doTransformations, and doTransformations must run before save and test.
 */
package ai.couture.obelisk.search.legos.extractrighttokens

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.arrayutil.Array2D
import ai.couture.obelisk.search.Constants.{ADDITIONAL_CATEGORY_COLUMN, DESCRIPTIVE_ATTRIBUTES, L1L2_CATEGORY, L1L3_CATEGORY}
import ai.couture.obelisk.search.HyperParams.Models.{LEMMATIZER_MODEL_PATH, PERCEPTRON_MODEL_PATH}
import ai.couture.obelisk.search.util.Phrases.{removeAllWords, retrievePropertiesFromMetaData}
import ai.couture.obelisk.search.util.Persist.persistToHDFS
import com.johnsnowlabs.nlp.annotators.pos.perceptron.PerceptronModel
import com.johnsnowlabs.nlp.DocumentAssembler
import com.johnsnowlabs.nlp.annotators.{Chunker, RegexTokenizer}
import com.johnsnowlabs.nlp.annotators.sbd.pragmatic.SentenceDetector
import org.apache.spark.ml.Pipeline
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame
import ai.couture.obelisk.commons.Constants.NUM_PARTITIONS
import ai.couture.obelisk.commons.Constants.REGEX_PATTERN.IS_FLOAT
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.BRICKNAME
import ai.couture.obelisk.commons.utils.SparkSessionUtils.getSparkSession
import org.apache.spark.sql.types.IntegerType

/*
* Extracts catalogue phrases brickwise: brick words are removed from the
* POS-chunked phrases of descriptive and category attributes.
* */
object ExtractBrickWisePhrases extends ArgumentsSetterUtils with BaseBlocks {

  import getSparkSession.implicits._

  /**
   * These stay null until load and doTransformations assign them; save and test read finalDF and
   * entityCorpusForPhrases.
   */
  private var productAttributesTranspose, finalDF, entityCorpusForPhrases: DataFrame = _
  private var lemmatizerModelPath: String = ""
  private var perceptronModelPath: String = ""
  private var phrasesColumnName: String = ""
  private var phrasesMetaDataPath: String = ""
  private var nonCategoryWordsPath: String = ""

  /**
   * Attribute names treated as category columns; the descriptive filter also uses them, and they
   * are the only source of brick words.
   */
  private val categoryColumns: Array[String] = Array(L1L3_CATEGORY, L1L2_CATEGORY, ADDITIONAL_CATEGORY_COLUMN)
  private val flattenArrayStringUDF = Array2D.flattenArray[String]
  /**
   * For each index i up to size minus 3 where arr1(i) equals elem1 and arr2(i) equals elem2,
   * collects arr1(i+1) and arr1(i+2), so every slice has two elements. For example, arr1 [a,b,c,d]
   * with a match at 0 yields [[b,c]]. Arrays of two or fewer elements give an empty result, and
   * unequal sizes fail the assertion.
   */
  private val checkEquallyCorrespondingElements = udf((arr1: Seq[String], elem1: String, arr2: Seq[String], elem2: String) => {
    assert(arr1.size == arr2.size, "The arrays are not of the same size for some rows")
    val phrases = scala.collection.mutable.ArrayBuffer[Array[String]]()
    for (i <- 0 until arr1.size - 2) {
      if (arr1(i) == elem1 && arr2(i) == elem2)
        phrases += arr1.slice(i + 1, i + 3).toArray
    }
    phrases.toArray
  })

  /**
   * Sets the arguments for data processing pipeline.
   */
  override def setArguments(): Unit = {
    lemmatizerModelPath = setArgument("lemmatizer_model_path", LEMMATIZER_MODEL_PATH)
    perceptronModelPath = setArgument("perceptron_model_path", PERCEPTRON_MODEL_PATH)
    // load reads the attribute table from this same input key.
    phrasesMetaDataPath = setInputPath("phrases_meta_data")
    nonCategoryWordsPath = setInputPath("non_category_words")
  }

  /**
   * Loads the input data for data processing pipeline.
   */
  def load(): Unit = {
    productAttributesTranspose = ParquetToDF.getDF(setInputPath("phrases_meta_data"))
  }

  /**
   * Performs data transformations for data processing pipeline.
   */
    def doTransformations(): Unit = {

      // Drops the first element and returns empty for arrays of size 0 or 1. For example, [women,
      // casual shirts] becomes [casual shirts].
      def tail = udf[Seq[String], Seq[String]](arr => if (arr.size > 1) arr.tail else Seq.empty[String])

      // Runs the NLP pipeline (sentences, tokens, POS tags) and chunks the result with the given regex parsers
      def extractMeaningfulPhrases(customRegexParsers: Array[String])(df: DataFrame) = {
        // The input DataFrame must have a "description" column, which is why the caller renames
        // attributevalue.
        val documentAssembler = new DocumentAssembler()
          .setInputCol("description")
          .setOutputCol("document")

        val sentenceDetector = new SentenceDetector()
          .setInputCols(Array("document"))
          .setOutputCol("sentences")

        // Splits on whitespace together with any adjacent characters other than lowercase letters,
        // digits and apostrophes, and trims such runs at both ends. Uppercase letters therefore
        // act as separators.
        val tokenizer = new RegexTokenizer()
          .setInputCols(Array("sentences"))
          .setOutputCol("tokens")
          .setPattern("(^[^a-z0-9']+)|[^a-z0-9']*\\s+[^a-z0-9']*|([^a-z0-9']+$)")

        // The model is loaded from the path given in setArguments, and it is reloaded on every
        // call.
        val posTagger = PerceptronModel.load(perceptronModelPath)
          .setInputCols(Array("sentences", "tokens"))
          .setOutputCol("pos_tokens")

        val pipeline = new Pipeline()
          .setStages(Array(
            documentAssembler,
            sentenceDetector,
            tokenizer,
            posTagger
          ))

        // Every stage here is already a transformer or a loaded model, so fit only wraps them into
        // a PipelineModel.
        val outDF = pipeline.fit(df).transform(df)

        // Runs after the pipeline because it needs the pos_tokens column. "<JJ>+<CC>?<NN>+"
        // matches one or more adjectives, an optional conjunction, then one or more nouns.
        val chunker = new Chunker()
          .setInputCols(Array("sentences", "pos_tokens"))
          .setOutputCol("chunks")
          .setRegexParsers(customRegexParsers)

        chunker.transform(outDF)

      }

      // Persisted because only description and count are carried forward from here.
      val transposeDescriptive = productAttributesTranspose
        .filter(col("attributename").isin((DESCRIPTIVE_ATTRIBUTES ++ categoryColumns): _*))
        .select(col("attributename"), col("attributevalue").as("description"), col("count"))
        .transform(persistToHDFS)

      val dataset = transposeDescriptive.select("description", "count")

      //language=RegExp
      val cataloguePOSTagged = dataset.transform(extractMeaningfulPhrases(Array("<JJ>+<CC>?<NN>+", "<NN>+<CC>?<NN>+")))
        .withColumn("tokens_list", col("tokens").getField("result"))
        .withColumn("pos_tokens_list", col("pos_tokens").getField("result"))
        .withColumn("new_phrases", explode(col("chunks").getField("result")))
        .withColumn("phrase", concat_ws(" ", col("new_phrases")))

      // Each exploded chunk is its own row, so a description that yields two chunks adds its count
      // to both phrases.
      finalDF = cataloguePOSTagged
        .groupBy("phrase")
        .agg(sum(col("count"))
          .cast(IntegerType)
          .as("count_extract"))
        .withColumn("origin", lit("catalogue_extracted_phrases"))
        .transform(persistToHDFS)

      //Source phrase: Remove brick words from phrases
      //source_phrases: 1a) descriptive attributes (DA) 1b) category columns from catalog
      val allBrickSingularWords = productAttributesTranspose
        .filter((col("attributename")).isin(L1L3_CATEGORY, L1L2_CATEGORY, ADDITIONAL_CATEGORY_COLUMN))
        .withColumn(BRICKNAME, when(col("attributename") === ADDITIONAL_CATEGORY_COLUMN, trim(concat_ws("-", tail(split(col("attributevalue"), "-"))))).otherwise(col("attributevalue")))
        .select(BRICKNAME)
        .dropDuplicates()
        .select(explode(split(col(BRICKNAME), "[& -]"))
          .as("brickname"))
        .withColumn("brickname", trim(col("brickname")))
        .select(trim(regexp_replace(lower(col("brickname")), "s$", "")))
        .collect()
        .map(row => row.getString(0))
        .filterNot(_.equals("&"))
        .distinct

      //Source brick words: pluralize(combine single brick wrds + space & hyphenate brick words which are 2 words)
      val allBrickPluralWords = allBrickSingularWords.map(_ + "s")
      val separatedSingularWords = allBrickSingularWords.filter(str => str.split(" ").length == 2).map(_.replace(" ", "-"))
      val separatedPluralWords = allBrickSingularWords.filter(str => str.split(" ").length == 2).map(_.replace(" ", "-"))

      val combinedBrickWords = (allBrickSingularWords ++ separatedSingularWords ++ separatedPluralWords ++ allBrickPluralWords ++ Array("t-shirt")).distinct

      // Strips leading and trailing runs of non-alphanumeric characters.
      val terminalSpecialCharsRgx = """^[^a-z0-9]+|[^a-z0-9]+$"""

      // removeAllWords yields a collection per row, which is exploded. After that, float-like and
      // empty strings are removed, duplicates are dropped, and only phrases with more than one
      // word token are kept.
      finalDF = finalDF
        .repartition(NUM_PARTITIONS)
        .withColumn("phrase", regexp_replace(col("phrase"), terminalSpecialCharsRgx, ""))
        .withColumn("phrase", removeAllWords(combinedBrickWords)(col("phrase")))
        .withColumn("phrase", explode(col("phrase")))
        .filter(!col("phrase").rlike(IS_FLOAT) && (col("phrase") =!= ""))
        .dropDuplicates("phrase")
        .filter(size(split(col("phrase"), "\\W+")) > 1)

      //Join with phrase's meta data
      val resultTuple = retrievePropertiesFromMetaData(finalDF, Left(phrasesMetaDataPath), nonCategoryWordsPath)
      // The first element replaces the phrase table, and the second is the entity corpus written
      // by save.
      finalDF = resultTuple._1
      entityCorpusForPhrases = resultTuple._2

    }

  /**
   * Persists the output data for data processing pipeline.
   */
  def save(): Unit = {
    // Both outputs must have been built by doTransformations; if they were not, these fields are
    // still null.
    DFToParquet.putDF(setOutputPath("catalogue_phrases", "CataloguePhrases"), finalDF)
    DFToParquet.putDF(setOutputPath("phrases_with_entities_per_category", "CataloguePhrasesWithEntitiesPerCategory"), entityCorpusForPhrases)
  }

  /**
   * Performs unit tests for resultant data of data processing pipeline.
   */
  override def test(): Unit = {
    // Splits on non-word runs, using the same rule as the single-token filter in
    // doTransformations.
    val phraseTokens = finalDF
      .persist()
      .select(split(col("phrase"), "\\W+")
        .as("phrases"))
      .persist()

    // Each case pairs a condition that must be true with the message to report when it is not.
    var testCases =
      Array(
        (finalDF.count() == finalDF.select("phrase").distinct().count(), "#T2: Duplicates wrt phrase"),
        (phraseTokens.filter(size(col("phrases")) === 1).count() == 0, s"#T3: Single tokens are detected as a phrase, count: ${phraseTokens.filter(size(col("phrases")) === 1).count()}"),
        (
          phraseTokens
            .select(explode(col("phrases"))
              .as("phrases"))
            .dropDuplicates()
            .filter(col("phrases").isin("shoes", "shoe", "jackets", "jacket", "kurtas", "kurta"))
            .count() == 0,
          "#T4: Phrases contain category tokens (shoes, shoe, jackets, jacket, kurtas, kurta)")
      )

    // Adds one null check per column of finalDF.
    finalDF.columns.foreach(c => {
      testCases = testCases :+ (finalDF.filter(col(c).isNull).count() == 0, s"#T5: col: $c contains nulls")
    })

    runTestCases(testCases)
  }

}
