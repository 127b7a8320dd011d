package ai.couture.obelisk.commons.sql

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{array, col, explode, lit, struct}

object DataFrameFunctions {

  /**
   * Turns the given columns into rows: each row becomes one row per column, with the column's name
   * in nameColumn and its value in valueColumn; the other columns are kept.
   */
  def unpivot(nameColumn: String, valueColumn: String, columns: Seq[String]): DataFrame => DataFrame = { df =>
    val idColumns = df.columns.filterNot(columns.contains).map(col)
    val pairs = array(columns.map(c => struct(lit(c).as(nameColumn), col(c).as(valueColumn))): _*)
    df.select(idColumns :+ explode(pairs).as("_unpivoted"): _*)
      .select(idColumns :+ col(s"_unpivoted.$nameColumn") :+ col(s"_unpivoted.$valueColumn"): _*)
  }

  def unpivot(nameColumn: String, valueColumn: String, columns: Seq[String], df: DataFrame): DataFrame =
    unpivot(nameColumn, valueColumn, columns)(df)

  /** True when both DataFrames hold the same column names with the same types, in any order. */
  def schemaMatches(df1: DataFrame, df2: DataFrame): Boolean =
    df1.schema.fields.map(f => f.name -> f.dataType).toSet == df2.schema.fields.map(f => f.name -> f.dataType).toSet
}
