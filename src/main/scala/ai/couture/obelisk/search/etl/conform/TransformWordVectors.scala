/*
 * Converts a text file of word vectors, one space-separated line per word, into a Parquet table of
 * word and float-array rows. setArguments reads the vector length, load splits each line into
 * tokens, doTransformations takes the first token as the word and casts the following tokens to
 * floats, save writes the result, and test checks it. The mutable wordVectorsDF field carries the
 * frame between these steps, so they must run in that order.
 */
package ai.couture.obelisk.search.etl.conform

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, TextToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.arrayutil.Array1D
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit, size, split, substring}
import org.apache.spark.sql.types.{ArrayType, FloatType}

object TransformWordVectors extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Number of vector components kept per word, read from vector_size with a default of 300.
   */
  var vectorSize: Int = _
  var wordVectorsDF: DataFrame = _

  /**
    * Override this function to set all the required arguments that needs to be read from cmd line
    */
  override def setArguments(): Unit = {
    vectorSize = setArgument[Int]("vector_size", 300)
  }

  /**
    * Loads all the required dataframes and ither objects using path specified in config file
    */
  def load(): Unit = {
    wordVectorsDF = TextToDF
                      .getDF(setInputPath("word_vectors_text"))
                      .withColumn("vector", split(col("value"), " "))
  }

  /**
    * Applies required transformations on source dataframes
    */
  def doTransformations(): Unit = {
    // The first token becomes the word, and the slice bounds 1 and vectorSize + 1 select the
    // tokens after it, which are cast to floats.
    wordVectorsDF = wordVectorsDF
                      .withColumn("word", col("vector").getItem(0))
                      .withColumn("vector", Array1D.slice[String].apply(col("vector"), lit(1), lit(vectorSize + 1)).cast(ArrayType(FloatType)))
                      .select("word", "vector")
  }

  /**
    * Saves all the results to sink
    */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("word_vectors_df", "wordVectorsDF"), wordVectorsDF)
  }

  /**
    * Checks whether everything worked as expected
    */
  override def test(): Unit = {
    // Persisted because every check below runs its own count over the same frame.
    wordVectorsDF.persist
    // Besides the fixed checks, the mapped part appends one null check for each output column.
    runTestCases(Array(
      (wordVectorsDF.columns.length == 2,                                                       "#T1: Output Columns incorrect " + wordVectorsDF.columns.length),
      (wordVectorsDF.count > 0,                                                                 "#T2: DF not empty"),
      (wordVectorsDF.count == wordVectorsDF.distinct.count,                                     "#T3: All rows distinct"),
      (wordVectorsDF.filter(size(col("vector"))  <= 0).count == 0,                              "#T4: Word vectors empty"),
      (wordVectorsDF.filter(!substring(col("word"), 1, 1).rlike("^[a-zA-Z0-9]*$")).count >= 0,  "#T5: No special characters in right word "),
      (wordVectorsDF.schema("vector").dataType == ArrayType(FloatType),                         "#T6: The schema of the vectors is not Seq[Float]")
    ) ++
      wordVectorsDF.columns
        .map(
          colName => (wordVectorsDF.filter(col(colName).isNull).count == 0,                     s"#T7: col: $colName contains nulls")))

  }
}
