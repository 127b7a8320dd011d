package ai.couture.obelisk.commons.sql

import org.apache.spark.sql.DataFrame

object ColumnFunctions {

  /** Renames each column that the map names from its key to its value; others stay as they are. */
  def renameMultipleColumns(renameMap: Map[String, String])(df: DataFrame): DataFrame =
    renameMap.foldLeft(df) { case (data, (from, to)) => data.withColumnRenamed(from, to) }

  /** Lower-cases every column name. */
  def lowerColumnNames(df: DataFrame): DataFrame = df.toDF(df.columns.map(_.toLowerCase): _*)

  /**
   * After agg(Map(column -> function)), renames each "function(column)" result back to column.
   */
  def renameAggFields(aggMap: Map[String, String])(df: DataFrame): DataFrame =
    aggMap.foldLeft(df) { case (data, (column, function)) => data.withColumnRenamed(s"$function($column)", column) }
}
