/*
 * Turns a CSV of attribute values and their synonym lists into one row per synonym with a score,
 * saved as Parquet. load fills the shared attributeSynonyms field, doTransformations rewrites it
 * in three stages and save writes it, so they must run in that order.
 */
package ai.couture.obelisk.search.etl.conform

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils
import org.apache.spark.sql
import org.apache.spark.sql.functions.{col, concat_ws, explode, length, lower, regexp_replace, size, split, trim}
import org.apache.spark.sql.types.FloatType

object ProcessAttributeSynonyms extends ArgumentsSetterUtils with BaseBlocks {

  var attributeSynonyms: sql.DataFrame = _

  override def load(): Unit = {
    attributeSynonyms = CSVToDF.getDF(setInputPath("attribute_synonyms", taskConfigs), quote = "\"")
  }

  override def doTransformations(): Unit = {
    // The regex splits only at the last whitespace: "red cotton shirt" gives attribute "shirt" and
    // value "red cotton", which has two word tokens, so num_tokens is 2.
    attributeSynonyms =
      attributeSynonyms
        .select("normalized_attributevalue", "synonyms")
        .withColumn("normalized_attributevalue",
          //to handle value without attributes
          split(col("normalized_attributevalue"), "\\s(?!.*\\s.*)")) //todo: doubt on logic
        .withColumn("attribute",
          col("normalized_attributevalue").apply(1))
        .withColumn("normalized_attributevalue",
          split(col("normalized_attributevalue").apply(0), "\\W+"))
        .withColumn("num_tokens",
          size(col("normalized_attributevalue")))
        .withColumn("normalized_attributevalue",
          concat_ws(" ", col("normalized_attributevalue")))

    // Brackets, quotes and "(" are removed and the text is split on ")", so each tuple becomes its
    // own row. The last comma then separates the text from the score, e.g. "maroon tee, 0.8".
    attributeSynonyms = attributeSynonyms
      .withColumn("synonyms",
        explode(split(regexp_replace(col("synonyms"), "[\\[\\]\\'\\(]", ""), "\\)")))
      .filter(length(col("synonyms")) =!= 0)
      .withColumn("synonyms",
        split(regexp_replace(col("synonyms"), "^, ", ""), ",(?!(.*,.*))"))
      .withColumn("score",
        col("synonyms").apply(1).cast(FloatType))

    // The lowercased synonym tokens go to sliceTopK with num_tokens + 1, and runs of non-word
    // characters become single spaces.
    attributeSynonyms =
      attributeSynonyms
        .withColumn("synonym", trim(
          regexp_replace(
            concat_ws(" ",
              utils.arrayutil.Array1D.sliceTopK[String].apply(
                split(lower(col("synonyms").apply(0)), "\\s+"), col("num_tokens") + 1)
            ), "\\W+", " ")
        ))
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("processed_attribute_synonyms", "ProcessedAttributeSynonyms", taskConfigs), attributeSynonyms)
  }
}
