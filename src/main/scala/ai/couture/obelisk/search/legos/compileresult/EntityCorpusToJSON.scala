/*
 * Reads an entity corpus from Parquet and keeps only the first element of each row's entities
 * array. It then groups the rows by attribute token into lists of category and attribute structs,
 * and writes them out as one JSON document in a single text file. The methods share state through
 * the object's vars, so load, doTransformations and save must run in that order. test reads
 * entityCorpusDF, so it needs load first.
 */
package ai.couture.obelisk.search.legos.compileresult

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToText, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.util.Variants
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object EntityCorpusToJSON extends ArgumentsSetterUtils with BaseBlocks {

  var entityCorpusDF: DataFrame = _
  var entityCorpusFinalDF: DataFrame = _
  var entityCorpusJSON: DataFrame = _

  def load(): Unit = {

    // getItem(0) drops any entities after the first; an empty array yields a null entity, which
    // test's null check would report.
    entityCorpusDF = ParquetToDF.getDF(setInputPath("entity_corpus", taskConfigs))
      .transform(df => Variants.reducePrecisionOfFloatValues(df))
      .withColumn("entity", col("entities").getItem(0))
      .drop("entities")

  }

  def doTransformations(): Unit = {

    entityCorpusFinalDF = entityCorpusDF
      .withColumnRenamed("category" ,"category_name")
      .withColumnRenamed("rightword", "attribute_token")
      .withColumn("categories", struct(
        col("category_name"),
        col("entity").getField("attribute_value").as("attribute_value"),
        col("entity").getField("attribute_name").as("attribute_name")
      ))
      .drop("entity")
      .groupBy("attribute_token")
      .agg(collect_list("categories").as("categories"))
      .withColumn("entity_corpus_details_list", struct(
        col("categories")
      ))

    // Each grouped token becomes one JSON object string, e.g.
    // {"attribute_token":...,"entity_corpus_details_list":{"categories":[...]}}; the step below
    // numbers these strings with an unkeyed window, which gathers every row into one partition,
    // and an empty input stays empty with no brackets.
    entityCorpusJSON = entityCorpusFinalDF
      .withColumn("json", to_json(struct("attribute_token", "entity_corpus_details_list")))
      .select("json")

    // Wrap all rows into a single JSON document: open on the first row, comma-separate, close on the last
    entityCorpusJSON = entityCorpusJSON
      .withColumn("row", row_number().over(Window.partitionBy().orderBy(desc("json"))))
      .withColumn("json",
        when(col("row") === 1 && max("row").over(Window.partitionBy()) === 1,
          concat(lit("{\"entity_word_list\": ["), col("json"), lit("]}")))
        .when(col("row") === 1, concat(lit("{\"entity_word_list\": ["), col("json"), lit(",")))
        .otherwise(when(col("row") =!= max("row").over(Window.partitionBy()), concat(col("json"), lit(",")))
          .otherwise(concat(col("json"), lit("]}")))))
      .drop("row")

  }

  def save(): Unit = {

    // Coalescing to one partition puts every bracketed or comma-suffixed fragment into a single
    // output file.
    DFToText.putDF(setOutputPath("entity_corpus_json", "EntityCorpusJSON", taskConfigs), entityCorpusJSON.coalesce(1))

  }

  override def test(): Unit = {

    var testCases: Array[(Boolean, String)] = Array.empty

    // The uniqueness check uses the pre-rename column names rightword and category.
    testCases = testCases :+
      ((entityCorpusDF.count() == entityCorpusDF.dropDuplicates("rightword", "category").count()),
        "#T1: Duplicate rows in finalDF (EntityCorpus)")

    // Adds one null check per column, including the extracted entity.
    for (c <- entityCorpusDF.columns) {
      testCases = testCases :+
        ((entityCorpusDF.filter(col(c).isNull).count() == 0),
          "#T2: col: " + c + " contains nulls in finalDF (EntityCorpus)")
    }

    runTestCases(testCases)

  }

}
