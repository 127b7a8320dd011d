/*
 * Reads four tab-separated corpora (entities, phrases, w2r, r2x) for six verticals, tags each row
 * with its vertical key, and unions them per corpus. load fills the four shared DataFrame vars.
 * doTransformations replaces each var with a version whose JSON string columns are parsed, packed
 * into an entry column and grouped by key. save then writes each var out. The three must run in
 * that order, since each reads what the previous one stored.
 */
package ai.couture.obelisk.search.legos.misc

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToCSV}
import ai.couture.obelisk.commons.sql.ColumnFunctions._
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, collect_list, from_json, lit, map_from_entries, struct, to_json}
import org.apache.spark.sql.types.{ArrayType, BooleanType, MapType, StringType, StructField, StructType}

/**
 * This code unifies the data from all verticals. As a final step, we get four tab-separated files for entities, phrases, w2r, r2x.
 * Each key will have a JSON value which is a map from vertical to the attributes specific to the vertical.
 */
object UnifyAllVerticals extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Shared state across phases: assigned by load, overwritten by doTransformations, read by save.
   */
  var EntitiesJSONDF: DataFrame = _
  var PhrasesJSONDF: DataFrame = _
  var W2RJSONDF: DataFrame = _
  var R2XJSONDF: DataFrame = _
  /**
   * Maps vertical directory names to the keys used in the output JSON maps; a name missing here
   * makes load throw NoSuchElementException.
   */
  val verticalKeys = scala.collection.immutable.Map(
    "Groceries" -> "groceries",
    "Beauty" -> "beauty",
    "Electronics" -> "electronics",
    "Fashion" -> "fashion",
    "Home & Lifestyle" -> "home_lifestyle",
    "OtherVerticals" -> "other_verticals")

  /**
   * Schema of one element of a phrase's JSON array; doTransformations keeps only element 0.
   */
  private val phraseJsonObjSchema = StructType(Seq(
    StructField("right_word", ArrayType(StringType)),
    StructField("synonyms", ArrayType(ArrayType(StringType))),
    StructField("entities", ArrayType(ArrayType(StringType))),
    StructField("substitutes", ArrayType(ArrayType(StringType))),
    StructField("iscategory", BooleanType),
    StructField("token_type", StringType),
    StructField("l1l2category_en_string_mv", ArrayType(ArrayType(StringType))),
    StructField("l1l3category_en_string_mv", ArrayType(ArrayType(StringType)))))

  def load(): Unit = {

    val listVerticals = List("Beauty", "Fashion", "Groceries", "Electronics", "Home & Lifestyle", "OtherVerticals")

    // Builds each path as base_path/<vertical>/<corpus path>, e.g. base_path/Home &
    // Lifestyle/<phrases_path>, and unions the six frames; union matches columns by position, so
    // every vertical's file must share column order.
    val loadAllCorpus = List("entities_path", "phrases_path", "w2r_path", "r2x_path").map(pathKey => {
      val df = listVerticals.map(v => {
        val path = setInputPath("base_path") + "/" + v + "/" + setInputPath(pathKey)
        CSVToDF.getDF(path, sep = '\t').withColumn("vertical", lit(verticalKeys(v)))
      }).reduce(_ union _)

      pathKey -> df
    }).toMap

    EntitiesJSONDF = loadAllCorpus("entities_path")
    PhrasesJSONDF = loadAllCorpus("phrases_path")
    W2RJSONDF = loadAllCorpus("w2r_path")
    R2XJSONDF = loadAllCorpus("r2x_path")
  }

  def doTransformations(): Unit = {

    // The parsed entity map becomes the whole entry.
    EntitiesJSONDF = EntitiesJSONDF
      .transform(parseJsonColumns(Map("value" -> "entity")))
      .withColumn("entry", col("value"))
      .transform(unifyMultiVerticalsToJson)

    // Only the first object of the parsed phrase array becomes the entry.
    PhrasesJSONDF = PhrasesJSONDF
      .transform(parseJsonColumns(Map("value" -> "phrase_object")))
      .withColumn("entry", col("value")(0))
      .transform(unifyMultiVerticalsToJson)

    // The raw value column is renamed to rightword before parsing, so the entry struct holds the
    // parsed array plus token_type.
    W2RJSONDF = W2RJSONDF.withColumnRenamed("value", "rightword")
      .transform(parseJsonColumns(List("rightword").map(k => k -> "array").toMap))
      .transform(structFromColumns(List("rightword", "token_type")))
      .transform(unifyMultiVerticalsToJson)

    // rightword is renamed to key so unifyMultiVerticalsToJson can group on it, and iscategory is
    // cast from text to boolean before being packed.
    R2XJSONDF = R2XJSONDF
      .transform(renameMultipleColumns(Map("is_category" -> "iscategory", "rightword" -> "key")))
      .withColumn("iscategory", col("iscategory").cast(BooleanType))
      .transform(parseJsonColumns(List("l1l2category_en_string_mv", "l1l3category_en_string_mv", "entities", "synonyms", "substitutes").map(k => k -> "nested_array").toMap))
      .transform(structFromColumns(Seq("key", "l1l2category_en_string_mv", "l1l3category_en_string_mv", "token_type", "iscategory", "entities", "synonyms", "substitutes")))
      .transform(unifyMultiVerticalsToJson)
  }

  /**
   * Applies from_json column by column with the type named by each label; an unknown label throws
   * IllegalArgumentException while the plan is built, before any data is read.
   */
  private def parseJsonColumns(cols: Map[String, String])(df: DataFrame): DataFrame = {
    cols.foldLeft(df)((tempDF, c) => {
      val dataType = c._2 match {
        case "array" => ArrayType(StringType)
        case "nested_array" => ArrayType(ArrayType(StringType))
        case "phrase_object" => ArrayType(phraseJsonObjSchema)
        case "entity" => MapType(StringType, ArrayType(ArrayType(StringType)))
        case _ => throw new IllegalArgumentException(s"Unsupported type for column ${c._1}: ${c._2}")
      }

      tempDF.withColumn(c._1, from_json(col(c._1), dataType))
    })
  }

  private def structFromColumns(colNames: Seq[String])(df: DataFrame): DataFrame = {
    df.withColumn("entry", struct(colNames.map(col): _*))
  }

  /**
   * Collects one (vertical, entry) pair per row of a key and turns them into a map. For example,
   * key "x" found in beauty and fashion becomes value {"beauty":{...},"fashion":{...}} serialized
   * as a JSON string.
   */
  private def unifyMultiVerticalsToJson(df: DataFrame): DataFrame = {
    df.groupBy("key")
      .agg(map_from_entries(collect_list(struct(col("vertical"), col("entry")))).as("value"))
      .withColumn("value", to_json(col("value"))).select("key", "value")
  }

  /**
   * coalesce(1) forces one partition per output, so each corpus is written as a single
   * tab-separated part.
   */
  def save(): Unit = {
    DFToCSV.putDF(setOutputPath("entities_path", "RightWordEntitiesCSV"), EntitiesJSONDF.coalesce(1), sep = "\t")
    DFToCSV.putDF(setOutputPath("phrases_path", "InternalPhraseCSV"), PhrasesJSONDF.coalesce(1), sep = "\t")
    DFToCSV.putDF(setOutputPath("w2r_path", "Wrong2RightWordsAnalysisCSVW2R"), W2RJSONDF.coalesce(1), sep = "\t")
    DFToCSV.putDF(setOutputPath("r2x_path", "Wrong2RightWordsAnalysisCSVR2X"), R2XJSONDF.coalesce(1), sep = "\t")
  }

}
