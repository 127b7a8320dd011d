package ai.couture.obelisk.commons.io

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.StructType

object CSVToDF {

  /**
   * Reads CSV files into a DataFrame; without a schema every column is a string. The separator may
   * be given as sep, separator or delimiter; it is ',' when none is.
   */
  def getDF(path: String,
            header: Boolean = true,
            quote: String = "\"",
            sep: Char = ',',
            separator: Char = ',',
            delimiter: Char = ',',
            multiLine: Boolean = false,
            schema: StructType = null,
            escape: String = "\\"): DataFrame = {
    val chosen = Seq(sep, separator, delimiter).find(_ != ',').getOrElse(',')
    val reader = SparkConfig.getSparkSession().read
      .option("header", header)
      .option("quote", quote)
      .option("escape", escape)
      .option("sep", chosen.toString)
      .option("multiLine", multiLine)
    (if (schema != null) reader.schema(schema) else reader).csv(path)
  }

  /** Reads several CSV files (with a header) into one DataFrame. */
  def getDF(paths: Array[String]): DataFrame =
    SparkConfig.getSparkSession().read.option("header", true).csv(paths: _*)
}
