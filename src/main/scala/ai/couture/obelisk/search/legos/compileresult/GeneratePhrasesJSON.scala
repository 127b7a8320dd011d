/*
 * Builds a phrase-mapping lookup from a phrases table, keyed by the wrong-word column, and writes
 * it both as a tab-separated CSV and as one JSON object; save then writes the loaded table back
 * out as Parquet. setArguments must run first, since the grouping and selects use the column names
 * it sets. load must fill phrases before doTransformations or save reads it.
 */
package ai.couture.obelisk.search.legos.compileresult

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants
import ai.couture.obelisk.search.util.Variants
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object GeneratePhrasesJSON extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Filled by load and read by both doTransformations and save.
   */
  var phrases: DataFrame = _

  /**
   * Set in setArguments, with defaults "phrase" for the correct word and "phrase_key" for the
   * wrong word used as the grouping key.
   */
  var correctWordColumn: String = _
  var wrongWordColumn: String = _

  import org.apache.spark.sql.types._
  val categorySchema = ArrayType(StructType(Seq(
    StructField("_2", IntegerType), StructField("_1", StringType))))

  // UDFs
  val arrayToStruct = udf((entities: Seq[Seq[String]]) => entities.map {
    entity => (entity(1).toFloat, entity.head)
  })

  /**
   * Flattens an array of records into [attribute_name, attribute_value as string] pairs, and turns
   * a null array into an empty one.
   */
  val structToArray = udf(
    (arrayOfObjs: Seq[Row]) => {
      var ans: Seq[Array[String]] = Seq()
      if(arrayOfObjs != null)
        ans = arrayOfObjs.map(
        x =>
          Array(
            x.getAs[String]("attribute_name"),
            x.getAs[Any]("attribute_value").toString))
      ans
    })

  override def setArguments(): Unit = {
    correctWordColumn = setArgument("correct_word_column_name", "phrase")
    wrongWordColumn = setArgument("wrong_word_column_name", "phrase_key")
  }

  override def load(): Unit = {
    phrases = ParquetToDF.getDF(setInputPath("phrases"))
      .transform(Variants.reducePrecisionOfFloatValues)
  }

  override def doTransformations(): Unit = {

    // One row per wrong word, holding every matching phrase as a record whose right_word is
    // [correct word, "1.0"], serialised into a JSON string for the CSV value.
    val structData = phrases
      .groupBy(wrongWordColumn)
      .agg(collect_list(
        struct(
          array(col(correctWordColumn), lit("1.0")).as("right_word"),
          structToArray(col("synonyms")).as("synonyms"),
          structToArray(col("entities")).as("entities"),
          array().as("substitutes"),
          col("is_category").as("iscategory"),
          col("token_type"),
          structToArray(col(Constants.L1L2_CATEGORY)).as(Constants.L1L2_CATEGORY),
          structToArray(col(Constants.L1L3_CATEGORY)).as(Constants.L1L3_CATEGORY)
        )
      ).as("values"))
      .withColumn("values", to_json(col("values")))


    // Coalescing to one partition yields one tab-separated file of key and value columns.
    DFToCSV.putDF(
      setOutputPath("phrases_csv", "PhrasesInternalCSV"),
      structData.select(col(wrongWordColumn).as("key"), col("values").as("value")).coalesce(1),
      separator = "\t"
    )

    // toJSON gives rows like {"phrase_key":"abc","values":[...]}; the replacements below reduce
    // this to "abc":[...].
    val structFinalData = phrases
      .groupBy(wrongWordColumn)
      .agg(collect_list(
        struct(
          array(col(correctWordColumn), lit("1.0")).as("right_word"),
          col("synonyms"),
          col("entities"),
          array().as("substitutes"),
          col("is_category").as("iscategory"),
          col("token_type"),
          col(Constants.L1L3_CATEGORY),
          col(Constants.L1L2_CATEGORY)
        )
      ).as("values"))
      .toJSON

    // post processing of json
    val phrasesJSON = structFinalData
      .withColumn("value", regexp_replace(col("value"), ",\"values\"", ""))

      .withColumn("value", regexp_replace(col("value"), "\"" + wrongWordColumn + "\":", ""))

      .withColumn("value", regexp_replace(col("value"), "(^\\{)", ""))
      .withColumn("value", regexp_replace(col("value"), "(\\}$)", ""))

      // add prologue json
      .withColumn("row", row_number().over(Window.partitionBy().orderBy(desc("value"))))
      .withColumn(
        "value",
        when(
          col("row") === 1,
          concat(lit("""{"map_name":"PhraseMapping", """), col("value"),
            when(col("row") === max("row").over(Window.partitionBy()), lit("}")).otherwise(lit(",")))
        ).otherwise(
          when(
            col("row") =!= max("row").over(Window.partitionBy()),
            concat(col("value"), lit(","))
          ).otherwise(
            concat(col("value"), lit("}"))
          )
        )
      ).drop("row")

    // Rows are numbered in descending value order. Row 1 gets the {"map_name":"PhraseMapping",
    // prefix, every other row gets a trailing comma, and the last row gets "}". A single row gets
    // both the prefix and "}". Repartitioning to one then yields one valid JSON text file.
    phrasesJSON
      .repartition(1).write.mode("overwrite")
      .option("header", "false").text(setOutputPath("phrases_json", "adad"))
  }

  /**
   * Writes phrases as it was after load, with reduced float precision.
   */
  override def save(): Unit = {
    //save the phrases dataframe back
    DFToParquet.putDF(
      setOutputPath("phrases_analysis_df", "PhrasesAnalysisJSON"),
      phrases
    )
  }
}
