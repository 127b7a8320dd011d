/*
 * Builds a JSON word-correction corpus from Parquet inputs. Wrong-to-right word pairs are
 * inner-joined with right-word details on right_word, and each wrong word becomes one JSON string
 * holding its corpus details. That JSON is written as text in many appended files and also saved
 * as Parquet. load, doTransformations and save must run in that order, because each reads the
 * shared vars set by the step before.
 */
package ai.couture.obelisk.search.legos.compileresult

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Schemas
import ai.couture.obelisk.search.util.Variants._
import org.apache.spark.sql.{DataFrame, SaveMode}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object W2RToJson extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * State shared by the three steps; each var is null until load or doTransformations assigns it.
   */
  var wrong2Right, rightWords, finalDF: DataFrame = _

  def load(): Unit = {
    wrong2Right = ParquetToDF
      .getDF(setInputPath("wrong_to_right_words")(taskConfigs))
      .withColumnRenamed("wrongword", "wrong_word")
      .withColumnRenamed("rightword", "right_word")

    rightWords = ParquetToDF
      .getDF(setInputPath("right_words")(taskConfigs))
      .withColumnRenamed("rightword", "right_word")
  }

  def doTransformations(): Unit = {

    finalDF = wrong2Right
      .join(rightWords, Seq("right_word"), "inner")
      .transform(reducePrecisionOfFloatValues)
      .withColumn("right_word", struct(col("score"), col("right_word")).cast(Schemas.categoryStructFloat))
      .drop("score")
      .withColumn("corpus_details_list", struct(rightWords.columns.map(x => col(x)): _*))
      .select("wrong_word", "corpus_details_list")

    finalDF = finalDF
      .withColumn("json", to_json(struct(col("wrong_word"), col("corpus_details_list"))))
      .select("json")
      .persist()
  }

  def save(): Unit = {
    // The output is deleted first because every split is appended, so a rerun would otherwise add
    // to old files.
    HdfsUtils.delete(setOutputPath("word_corpus", "WordCorpus")(taskConfigs))
    // 120 equal weights give about 120 random parts of similar size, each written as its own file
    // through coalesce(1).
    val w2rDFs = finalDF.randomSplit(Array.fill(120)(1.0))
    // For example, a split with rows a, b, c (ordered by json descending) becomes
    // "{"word_list":[a,", "b," and "c]}", while a one-row split becomes "{"word_list":[a]}".
    w2rDFs.foreach {
      df =>
        // Wrap the rows of each split into one {"word_list":[...]} object, one row per element
        val df1 = df.withColumn("row", row_number.over(Window.partitionBy().orderBy(desc("json"))))
          .withColumn("json", when(col("row") === 1 && max("row").over(Window.partitionBy()) === 1,
              concat(lit("{\"word_list\":["), col("json"), lit("]}")))
            .when(col("row") === 1, concat(lit("{\"word_list\":["), col("json"), lit(",")))
            .otherwise(when(col("row") =!= max("row").over(Window.partitionBy()), concat(col("json"), lit(",")))
              .otherwise(concat(col("json"), lit("]}"))))).drop("row")
        DFToText.putDF(setOutputPath("word_corpus", "WordCorpus")(taskConfigs), df1.coalesce(1), SaveMode.Append)
    }
    // Unpersisting before the Parquet write means that write recomputes finalDF from the inputs.
    finalDF.unpersist()
    DFToParquet.putDF(setOutputPath("word_corpus_final_df", "WordCorpusFinalDF")(taskConfigs), finalDF)
  }

}
