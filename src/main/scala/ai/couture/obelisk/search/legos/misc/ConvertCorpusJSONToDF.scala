/*
 * Flattens three nested corpus JSON datasets (words, phrases and entities) into flat tables and
 * stores them as parquet. The steps share state through the object's vars, so they must run in
 * order: setArguments fills the paths, load reads the raw frames from json_path, doTransformations
 * builds the flattened frames from them, and save writes those under store_path. Each dataset is
 * handled the same way: explode its top-level list, then lift nested fields into columns.
 */
package ai.couture.obelisk.search.legos.misc

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, SparkConfig}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, explode, struct}

object ConvertCorpusJSONToDF extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Raw word corpus as read by load. Its flattened form, set by doTransformations, is wcdf.
   */
  var wdf: DataFrame = _
  var wcdf: DataFrame = _

  /**
   * Raw phrase corpus and its flattened form, paired the same way as the word frames.
   */
  var pdf: DataFrame = _
  var phdf: DataFrame = _

  /**
   * Raw entity corpus and its flattened form, paired the same way as the word frames.
   */
  var edf: DataFrame = _
  var ecdf: DataFrame = _

  /**
   * Folder names are appended directly to these prefixes, so each must end with a separator. For
   * example, the default json_path plus "WordCorpusJSON" gives the folder
   * ".../CorpusesJSONFeb9/WordCorpusJSON".
   */
  var json_path: String = _
  var store_path: String = _

  // setArguments sets the input and output paths from the task config
  override def setArguments(): Unit = {

    json_path = setArgument(
      "json_path",
      "/data/searchengine/archive/CorpusesJSONFeb9/",
      taskConfigs
    )

    store_path = setArgument(
      "store_path",
      "/data/searchengine/archive/09022022SubmittedCorpus/",
      taskConfigs
    )

  }

  // load reads the word, phrase and entity corpus JSON files
  override def load(): Unit = {

    val spark = SparkConfig.getSparkSession()
    // The multiline option lets a JSON document span several lines instead of needing one record
    // per line.
    wdf = spark.read
      .option("inferSchema", true)
      .option("numPartitions", 200L)
      .option("multiline", true)
      .json(s"${json_path}WordCorpusJSON")

    pdf = spark.read
      .option("inferSchema", true)
      .option("numPartitions", 200L)
      .option("multiline", true)
      .json(s"${json_path}PhraseCorpusJSON")

    edf = spark.read
      .option("inferSchema", true)
      .option("numPartitions", 200L)
      .option("multiline", true)
      .json(s"${json_path}EntityCorpusJSON")

  }

  // save writes the deduplicated outputs as parquet
  override def save(): Unit = {
    // dropDuplicates compares whole rows, and overwrite mode replaces any earlier output in the
    // same folder.
    wcdf.dropDuplicates().write.mode("overwrite").parquet(s"${store_path}W2RDF")
    phdf.dropDuplicates().write.mode("overwrite").parquet(s"${store_path}PhraseDF")
    ecdf.dropDuplicates().write.mode("overwrite").parquet(s"${store_path}EntityDF")
  }

  // doTransformations flattens the nested corpus structures into tabular columns
  override def doTransformations(): Unit = {

    // explode gives one row per word_list element and drops rows whose list is null or empty. Each
    // element's wrong word and details become columns, and the two helper columns are then
    // dropped.
    wcdf = wdf
      .withColumn("word_list", explode(col("word_list")))
      .withColumn("clist", col("word_list").getItem("corpus_details_list"))
      .withColumn("wrongword", col("word_list").getItem("wrong_word"))
      .withColumn("rightword", col("clist").getItem("right_word").getItem("attribute_name"))
      .withColumn("score", col("clist").getItem("right_word").getItem("attribute_value"))
      .withColumn("tokentype", col("clist").getItem("token_type"))
      .withColumn("iscategory", col("clist").getItem("is_category"))
      .withColumn("l1l2category_en_string_mv", col("clist").getItem("l1l2category_en_string_mv"))
      .withColumn("l1l3category_en_string_mv", col("clist").getItem("l1l3category_en_string_mv"))
      .withColumn("comparative_operator", col("clist").getItem("comparative_operator"))
      .withColumn("entities", col("clist").getItem("entities"))
      .withColumn("synonyms", col("clist").getItem("synonyms"))
      .withColumn("substitutes", col("clist").getItem("substitutes"))
      .drop("word_list", "clist")

    // Follows the same pattern as the words: wrong_phrase becomes phrasekey, and the right
    // phrase's attribute_value becomes count.
    phdf = pdf
      .withColumn("phrase_list", explode(col("phrase_list")))
      .withColumn("clist", col("phrase_list").getItem("corpus_details_list"))
      .withColumn("phrasekey", col("phrase_list").getItem("wrong_phrase"))
      .withColumn("phrase", col("clist").getItem("right_phrase").getItem("attribute_name"))
      .withColumn("count", col("clist").getItem("right_phrase").getItem("attribute_value"))
      .withColumn("tokentype", col("clist").getItem("token_type"))
      .withColumn("iscategory", col("clist").getItem("is_category"))
      .withColumn("l1l2category_en_string_mv", col("clist").getItem("l1l2category_en_string_mv"))
      .withColumn("l1l3category_en_string_mv", col("clist").getItem("l1l3category_en_string_mv"))
      .withColumn("comparative_operator", col("clist").getItem("comparative_operator"))
      .withColumn("entities", col("clist").getItem("entities"))
      .withColumn("synonyms", col("clist").getItem("synonyms"))
      .withColumn("substitutes", col("clist").getItem("substitutes"))
      .drop("phrase_list", "clist")

    // Runs two explodes, so an entity word with three categories yields three rows. Each row
    // rebuilds entities from that category's attribute_name and attribute_value, and the final
    // select keeps only rightword, category and entities.
    ecdf = edf
      .withColumn("entity_word_list", explode(col("entity_word_list")))
      .withColumn("clist", col("entity_word_list").getItem("entity_corpus_details_list"))
      .withColumn("rightword", col("entity_word_list").getItem("attribute_token"))
      .withColumn("catg_list", col("clist").getItem("categories"))
      .withColumn("catg_list", explode(col("catg_list")))
      .withColumn("category", col("catg_list").getItem("category_name"))
      .withColumn("entities", struct(col("catg_list").getItem("attribute_name").as("attribute_name"), col("catg_list").getItem("attribute_value").as("attribute_value")))
      .drop("entity_word_list", "clist")
      .select(col("rightword"), col("category"), col("entities"))

  }

}
