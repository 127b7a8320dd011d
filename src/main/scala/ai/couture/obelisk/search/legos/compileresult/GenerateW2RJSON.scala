/*
 * Turns a table of misspelt words mapped to corrected words into lookup outputs. load reads the
 * table and reduces float precision. doTransformations turns each attribute struct array into
 * [name, value] string pairs and serialises every array column to a JSON string. It then writes a
 * tab-separated W2R file keyed by wrong word and an R2X file keyed by right word. save writes
 * Parquet copies of the table and its splits, plus the JSON table that doTransformations builds,
 * so it must run after it.
 */
package ai.couture.obelisk.search.legos.compileresult

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.util.{Persist, Variants}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, Row}

object GenerateW2RJSON extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * wrong2Right is set by load and analysisJSON by doTransformations; both are read again in save.
   */
  var wrong2Right, analysisJSON: DataFrame = _
  var correctWordColumn, wrongWordColumn, tokenTypeColumn: String = _

  /**
   * Column names come from arguments, falling back to rightword, wrongword and token_type.
   */
  override def setArguments(): Unit = {
    correctWordColumn = setArgument("correct_word_column_name", "rightword")
    wrongWordColumn = setArgument("wrong_word_column_name", "wrongword")
    tokenTypeColumn = setArgument("token_type_column_name", "token_type")
  }

  override def load(): Unit = {
    wrong2Right = ParquetToDF.getDF(setInputPath("wrong_to_right_words"))
      .transform(Variants.reducePrecisionOfFloatValues)
  }

  /**
   * Null arrays become an empty Seq, and each element becomes Array(attribute_name,
   * attribute_value as text).
   */
  val structToArray = udf[Seq[Array[String]], Seq[Row]]((arrayOfObjs: Seq[Row]) => {
    var ans: Seq[Array[String]] = Nil
    if (arrayOfObjs != null) {
      ans = arrayOfObjs.map(x => Array(x.getAs[String]("attribute_name"), x.getAs[Any]("attribute_value").toString))
    }
    ans
  })

  // Strips the {"data": ... } wrapper produced by to_json
  val valueString = udf[String, String](x => x.substring(8, x.length - 1))

  /**
   * The right-word column becomes a two-element [word, score] array before all array columns are
   * turned into JSON text.
   */
  override def doTransformations(): Unit = {
    // Keeps the plain right word before its column becomes a [word, score] array; the R2X output
    // restores it from here.
    analysisJSON = wrong2Right
      .withColumn("rightword_string", col(correctWordColumn))
      .withColumn(correctWordColumn, array(correctWordColumn, "score"))
      .drop("score")
      .withColumn(L1L2_CATEGORY, structToArray(col(L1L2_CATEGORY)))
      .withColumn(L1L3_CATEGORY, structToArray(col(L1L3_CATEGORY)))
      .withColumn("synonyms", structToArray(col("synonyms")))
      .withColumn("entities", structToArray(col("entities")))
      .withColumn("substitutes", structToArray(col("substitutes")))
      .drop("score")

    // This matches every array-typed column, including the [word, score] column, so, for example,
    // ["shirt","0.9"] is stored as that JSON string.
    analysisJSON.columns.filter(analysisJSON.schema(_).dataType.toString.startsWith("ArrayType"))
      .foreach(c => analysisJSON = analysisJSON.withColumn(c, valueString(to_json(struct(col(c).as("data"))))))

    // The result is persisted so the two CSV writes and save reuse it without recomputing.
    analysisJSON = analysisJSON
      .repartition(ai.couture.obelisk.commons.Constants.NUM_PARTITIONS)
      .transform(Persist.persistToHDFS)

    DFToCSV.putDF(setOutputPath("analysis_csv_w2r", "Wrong2RightWordsAnalysisCSVW2R"),
      analysisJSON.select(col(wrongWordColumn).as("key"), col(correctWordColumn).as("value"), col(tokenTypeColumn)).coalesce(1), sep = "\t")

    // Distinct rows are kept because several wrong words can share one right word and its
    // properties.
    DFToCSV.putDF(setOutputPath("analysis_csv_r2x", "Wrong2RightWordsAnalysisCSVR2X"),
      analysisJSON
        .withColumn("rightword", col("rightword_string"))
        .select("rightword", L1L2_CATEGORY, L1L3_CATEGORY, tokenTypeColumn, "is_category", "entities", "synonyms", "substitutes")
        .distinct()
        .coalesce(1), sep = "\t")
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("wrong_to_right_words_analysis_df", "Wrong2RightWordsAnalysisDF"), wrong2Right)
    DFToParquet.putDF(setOutputPath("w2r", "W2R"), wrong2Right.select(col(wrongWordColumn).as("wrongword"), col(correctWordColumn).as("rightword"), col("score"), col("variant_type")).distinct())
    // Dropping the per-wrong-word columns leaves one distinct row per right word, and it is
    // persisted because two writes read it.
    val r2Props = wrong2Right.drop(wrongWordColumn, "variant_type", "score").withColumnRenamed(correctWordColumn, "rightword").distinct()
      .persist()
    DFToParquet.putDF(setOutputPath("r2cats", "R2Cats"), r2Props.select("rightword", L1L2_CATEGORY, L1L3_CATEGORY))
    DFToParquet.putDF(setOutputPath("r2otherprops", "R2OtherProps"), r2Props.drop(L1L2_CATEGORY, L1L3_CATEGORY))
    DFToParquet.putDF(setOutputPath("wrong_to_right_words_analysis_json", "Wrong2RightWordsAnalysisJSON"), analysisJSON.repartition(ai.couture.obelisk.commons.Constants.NUM_PARTITIONS))
  }

}
