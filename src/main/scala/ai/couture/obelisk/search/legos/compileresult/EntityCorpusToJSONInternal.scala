/*
 * Reads an entity corpus from Parquet, gathers each token's per-category entity lists into one
 * JSON map, and writes it two ways. load, doTransformations and save must run in that order, since
 * each fills or reads the DataFrame fields. The text output forms one JSON object keyed by token,
 * and the CSV holds tab-separated key/value rows.
 */
package ai.couture.obelisk.search.legos.compileresult

import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.util.Variants._
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object EntityCorpusToJSONInternal extends ArgumentsSetterUtils with BaseBlocks{
  var entityCorpusDF: DataFrame = _
  var entityCorpusSturctured: DataFrame = _
  var entityCorpusJSONified: DataFrame = _

  /**
   * Merges a token's single-entry category maps into one; if a category repeats, toMap keeps the
   * later entry.
   */
  private val flattenMap = udf((maps: Seq[Map[String, Seq[Seq[String]]]]) => maps.flatten.toMap)
  /**
   * Each entity struct becomes its third field and its first field's float as text, e.g. name "x"
   * with score 0.5 gives ["x", "0.5"].
   */
  private val structToArray = udf((entities: Seq[Row]) => entities.map(x => Array(x.getString(2),x.getFloat(0).toString)))

  override def load(): Unit = {
    entityCorpusDF =
      ParquetToDF.getDF(setInputPath("entity_corpus",taskConfigs))
        .transform(reducePrecisionOfFloatValues)
        .withColumn("entities", structToArray(col("entities")))
  }

  override def doTransformations(): Unit = {
    // Quotes in the token are escaped by hand because the token is later spliced into JSON text,
    // while to_json escapes the map's own keys.
    entityCorpusSturctured = entityCorpusDF.withColumnRenamed("category","category_name")
      .withColumnRenamed("token","attribute_token")
      .withColumn("category_entity_map", map(col("category_name")
        ,col("entities"))).drop("category_name","entities")
      .groupBy("attribute_token").agg(collect_list("category_entity_map")
      .as("category_entity_map")).withColumn("category_entity_map",flattenMap(col("category_entity_map")))
      .withColumn("json", to_json(col("category_entity_map")))
      .withColumn("attribute_token", regexp_replace(col("attribute_token"),"\"","\\\\\""))
      .select("attribute_token","json")

    // Stitch the rows into one JSON object: the first row opens the brace, the last one closes it
    entityCorpusJSONified = entityCorpusSturctured.withColumn("row",row_number()
      .over(Window.partitionBy().orderBy(desc("json"))))
      .withColumn("json", when(col("row") === 1 && col("row") === max("row").over(Window.partitionBy()), concat(lit("{\""),col("attribute_token"),lit("\": "),col("json"),lit("}")))
        .when(col("row") === 1, concat(lit("{\""),col("attribute_token"),lit("\": "),col("json"),lit(",")))
        .otherwise(when(col("row") =!= max("row").over(Window.partitionBy()), concat(lit("\""),col("attribute_token"),lit("\": "),col("json"),lit(",")))
          .otherwise(concat(lit("\""),col("attribute_token"),lit("\": "),col("json"),lit("}"))))).drop("attribute_token","row")
  }

  /**
   * Coalescing to one partition writes each output as a single file.
   */
  override def save(): Unit = {
    DFToText.putDF( setOutputPath("entity_corpus_json_internal", "EntityCorpusJSONInternal", taskConfigs )
      ,entityCorpusJSONified.coalesce(1))

    // The CSV takes each token's own JSON map rather than the stitched object.
    DFToCSV.putDF( setOutputPath("rightword_entities_csv", "RightWordEntitiesCSV", taskConfigs )
      ,entityCorpusSturctured.select(col("attribute_token").as("key"),col("json").as("value")).coalesce(1)
      ,sep = "\t")
  }
}
