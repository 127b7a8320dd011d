package ai.couture.obelisk.commons.nlp.semanticsearch

import com.johnsnowlabs.nlp.DocumentAssembler
import com.johnsnowlabs.nlp.annotator.{LemmatizerModel, Tokenizer}
import org.apache.spark.ml.Pipeline
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, concat_ws}

/** Lemmatization of a text column with a Spark NLP lemmatizer model (e.g. one loaded from a path). */
object Lemmatizer {

  /** Adds outputCol: the lemmas of inputCol's tokens, joined by single spaces. */
  def getLemmatizedData(model: LemmatizerModel, inputCol: String, outputCol: String)(df: DataFrame): DataFrame = {
    val pipeline = new Pipeline().setStages(Array(
      new DocumentAssembler().setInputCol(inputCol).setOutputCol("lemma_document"),
      new Tokenizer().setInputCols("lemma_document").setOutputCol("lemma_token"),
      model.setInputCols("lemma_token").setOutputCol("lemma_annotation")))
    pipeline.fit(df).transform(df)
      .withColumn(outputCol, concat_ws(" ", col("lemma_annotation.result")))
      .drop("lemma_document", "lemma_token", "lemma_annotation")
  }
}
