/*
 * Measures how often each right word is typed correctly versus misspelled, and lists its most
 * frequent wrong variants. load reads two Parquet inputs into the shared df and w2r fields,
 * doTransformations rewrites df in place, and save writes df out. The three methods must run in
 * that order, because each one reads the fields set by the one before. Each step persists its
 * result to HDFS so the stages after it reuse it instead of recomputing it.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.util.Persist._
import org.apache.spark.sql.expressions.{UserDefinedFunction, Window}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row}

/**
 * Reports, per right word, how often it is written correctly versus misspelled,
 * together with its most frequent wrong variants.
 */
object WordCorpusCoverage extends ArgumentsSetterUtils with BaseBlocks {
  var df: DataFrame = _
  var w2r: DataFrame = _
  val infoSchema: ArrayType = ArrayType.apply(
    StructType.apply(
      Seq(
        StructField.apply("wrongword", StringType),
        StructField.apply("count", LongType),
        StructField.apply("variant_type", StringType),
        StructField.apply("query", ArrayType.apply(StringType))
      )
    )
  )

  // Reorders each (count, wrongword, variant_type, query) struct to match infoSchema and slices its query list
  private def sliceNestedProperty: UserDefinedFunction = {
    udf((array: Seq[Row], from: Int, to: Int) => {
      array
        .map(x => (x.getString(1), x.getLong(0), x.getString(2), x.getAs[Seq[String]](3).slice(from, to)))
    }, infoSchema)
  }

  override def load(): Unit = {
    // Renaming to freq keeps the later join free of a duplicate count column, so count after the
    // join always means w2r's count.
    df = ParquetToDF
      .getDF(setInputPath("word_query_path", taskConfigs))
      .withColumnRenamed("count", "freq")
      .transform(persistToHDFS)

    w2r = ParquetToDF
      .getDF(setInputPath("wrong_2_right_analysis_path", taskConfigs))
      .transform(persistToHDFS)
  }

  override def doTransformations(): Unit = {
    df = df.join(w2r, col("normalizedQuery") === col("wrongword"))
      .repartition(Constants.NUM_PARTITIONS)
      .transform(persistToHDFS)

    // Rank runs up to 6 because the right word itself can take one rank, which still leaves five
    // wrong variants. Rows failing the condition become null, and collect_list drops nulls.
    df = df.withColumn("rank", row_number().over(Window.partitionBy("rightword").orderBy(desc("count"))))
      .groupBy("rightword")
      .agg(
        sum(when(col("wrongword") === col("rightword"), col("count")).otherwise(0)).as("right_count"),
        sum(when(col("wrongword") =!= col("rightword"), col("count")).otherwise(0)).as("wrong_count"),
        collect_list(when(col("wrongword") =!= col("rightword") && col("rank") <= 6, struct(col("count"), col("wrongword"), col("variant_type"), col("query")))).as("info")
      )

    // Structs compare field by field, so count, being first, decides the descending order.
    df = df.withColumn("info", sort_array(col("info"), asc = false))
      .withColumn("info", sliceNestedProperty(col("info"), lit(0), lit(5)))
      .withColumn("wrongword1", to_json(col("info")(0)))
      .withColumn("wrongword2", to_json(col("info")(1)))
      .withColumn("wrongword3", to_json(col("info")(2)))
      .withColumn("wrongword4", to_json(col("info")(3)))
      .withColumn("wrongword5", to_json(col("info")(4)))
      .drop(col("info"))
  }

  override def save(): Unit = {
    // coalesce(1) writes one tab-delimited file.
    DFToCSV.putDF(setOutputPath("word_corpus_coverage_path", "word_corpus_coverage", taskConfigs), df.coalesce(1), delimiter = "\t", quote = "\"")
  }
}
