/*
 * Counts the rows in five corpus inputs and writes the counts as a two-column table to CSV. `load`
 * reads four Parquet inputs and one CSV input into the object's shared fields, `doTransformations`
 * turns them into `summary`, and `save` writes it out. The methods must run in that order, because
 * each one reads fields the one before it sets.
 */
package ai.couture.obelisk.search.legos.summarise

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame

object GenerateCorpusSummary extends ArgumentsSetterUtils with BaseBlocks{

  /**
   * Each corpus field stays null until `load` assigns it.
   */
  var wordCorpus: DataFrame = _
  var phraseCorpus: DataFrame = _
  var entityCorpus: DataFrame = _
  var numericalCorpus: DataFrame = _
  var stemmerExceptionsCorpus: DataFrame = _

  var summary: DataFrame = _

  val spark = SparkConfig.getSparkSession

  def load(): Unit = {

    wordCorpus = ParquetToDF.getDF(setInputPath("word_corpus", taskConfigs))
    phraseCorpus = ParquetToDF.getDF(setInputPath("phrase_corpus", taskConfigs))
    entityCorpus = ParquetToDF.getDF(setInputPath("entity_corpus", taskConfigs))
    numericalCorpus = ParquetToDF.getDF(setInputPath("numerical_corpus", taskConfigs))
    stemmerExceptionsCorpus = CSVToDF.getDF(setInputPath("stemmer_exceptions_corpus", taskConfigs))
  }

  /**
   * Each `count()` runs its own Spark job over its input. Each count becomes a string so that
   * every row of `values` has the same type.
   */
  def doTransformations(): Unit = {

    import spark.implicits._

    // Entity, numerical and stemmer exception corpora are counted by distinct key column
    summary = Seq(
      ("Word Corpus", wordCorpus.count().toString()),
      ("Phrase Corpus", phraseCorpus.count().toString()),
      ("Entity Corpus", entityCorpus.dropDuplicates("rightword").count().toString()),
      ("Numerical Corpus", numericalCorpus.dropDuplicates("hierarchy").count().toString()),
      ("Stemmer Exceptions Corpus", stemmerExceptionsCorpus.dropDuplicates("token").count().toString())
    )
      .toDF("description", "values")
  }

  def save(): Unit = {

    // `coalesce(1)` gathers the data into one partition, so the output is a single CSV part file.
    DFToCSV.putDF(setOutputPath("summary_output", "Summary", taskConfigs), summary.coalesce(1))
  }
}
