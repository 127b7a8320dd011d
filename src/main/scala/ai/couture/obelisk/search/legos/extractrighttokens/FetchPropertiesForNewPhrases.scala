/*
 * Loads the new-phrases CSV, tags every row with origin "new_phrases", passes it to
 * Phrases.retrievePropertiesFromMetaData with the metadata and non-category word paths, and writes
 * both returned DataFrames as Parquet. The steps share state through the object's fields, so
 * setArguments and load must run before doTransformations, and save must run last.
 */
package ai.couture.obelisk.search.legos.extractrighttokens

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.util.Phrases
import org.apache.spark.sql.functions.{col, explode, lit, split, trim}
import org.apache.spark.sql.DataFrame

object FetchPropertiesForNewPhrases extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * These fields stay null until load or doTransformations assigns them, so calling save first
   * would write nothing valid.
   */
  private var newPhrases: DataFrame = _
  private var newPhrasesWithProps: DataFrame = _
  private var entityCorpusForNewPhrases: DataFrame = _

  private var phrasesMetaDataPath : String = ""
  private var nonCategoryWordsPath : String = ""

  override def setArguments(): Unit={

    phrasesMetaDataPath= setInputPath("phrases_meta_data")
    nonCategoryWordsPath = setInputPath("non_category_words")
  }
  def load(): Unit = {
    newPhrases = CSVToDF.getDF(setInputPath("new_phrases")).withColumn("origin",lit("new_phrases"))
  }

  def doTransformations(): Unit = {
    val resultTuple = Phrases.retrievePropertiesFromMetaData(newPhrases, Left(phrasesMetaDataPath)
      , nonCategoryWordsPath)
    // one row per "|"-separated phrase key, trimmed
    newPhrasesWithProps = resultTuple._1.withColumn("phrase_key", explode(split(col("phrase_key"), "\\|"))).withColumn("phrase_key", trim(col("phrase_key")))
    // The second tuple element is stored unchanged as the entity corpus output.
    entityCorpusForNewPhrases = resultTuple._2
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("new_phrases_with_properties","NewPhrasesWithProperties"), newPhrasesWithProps )
    DFToParquet.putDF(setOutputPath("entity_corpus_for_new_phrases","EntityCorpusForNewPhrases"), entityCorpusForNewPhrases )
  }
}
