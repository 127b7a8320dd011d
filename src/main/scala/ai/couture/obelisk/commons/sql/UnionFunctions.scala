package ai.couture.obelisk.commons.sql

import org.apache.spark.sql.functions.col
import org.apache.spark.sql.DataFrame

object UnionFunctions {

  /**
   * The rows of both DataFrames in df1's columns, matched by name; df2 must hold each of them and
   * its other columns are left out. A DataFrame without columns (spark.emptyDataFrame, a left-out
   * part) adds nothing.
   */
  def union(df1: DataFrame, df2: DataFrame): DataFrame =
    if (df1.columns.isEmpty) df2 else if (df2.columns.isEmpty) df1 else df1.unionByName(df2.select(df1.columns.map(col): _*))

  def union(other: DataFrame): DataFrame => DataFrame = df => union(df, other)

  /** The rows of both DataFrames, columns matched by name; a column only one holds is null in the other's rows. */
  def unifyDifferentColumnTables(df1: DataFrame, df2: DataFrame): DataFrame = df1.unionByName(df2, allowMissingColumns = true)

  /** The rows of all the DataFrames, columns matched by name. */
  def union(df1: DataFrame, df2: DataFrame, more: DataFrame*): DataFrame = (df2 +: more).foldLeft(df1)(union)

  /**
   * The rows of df1, and those rows of df2 whose key (keyColumns) df1 does not hold: for a key in
   * both, df1's row and its valueColumn win. Columns are matched by position, df1's names kept.
   */
  def customUnion(df1: DataFrame, df2: DataFrame, keyColumns: Any, valueColumn: String): DataFrame = {
    val keys = keyColumns match {
      case key: String => Seq(key)
      case several: Seq[_] => several.map(_.toString)
      case several: Array[_] => several.map(_.toString).toSeq
    }
    df1.union(df2.join(df1.select(keys.map(col): _*).distinct(), keys, "left_anti").select(df2.columns.map(col): _*))
  }

  def customUnion(df1: DataFrame, df2: DataFrame): (Any, String) => DataFrame =
    (keyColumns, valueColumn) => customUnion(df1, df2, keyColumns, valueColumn)

  /** The rows of both DataFrames over only the columns that both hold, matched by name. */
  def unionOnCommonColumns(df1: DataFrame, df2: DataFrame): DataFrame = {
    val common = df1.columns.filter(df2.columns.contains)
    df1.select(common.map(col): _*).unionByName(df2.select(common.map(col): _*))
  }
}
