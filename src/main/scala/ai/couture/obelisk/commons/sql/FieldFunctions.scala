package ai.couture.obelisk.commons.sql

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lower}

object FieldFunctions {

  /** Lower-cases the values of the given columns. */
  def lowerColumnValues(columns: Seq[String])(df: DataFrame): DataFrame =
    columns.foldLeft(df)((data, c) => data.withColumn(c, lower(col(c))))
}
