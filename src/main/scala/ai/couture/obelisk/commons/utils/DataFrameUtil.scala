package ai.couture.obelisk.commons.utils

import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.types.StructType
import ai.couture.obelisk.commons.io.{DFToParquet, ParquetToDF}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, max, min}

object DataFrameUtil {

  /**
   * Writes the DataFrame as Parquet to path and reads it back, so that later steps start from the
   * written data instead of recomputing its lineage. The one-list forms return the step as a
   * function, since an overloaded method is not turned into one in .transform(...).
   */
  def persistToHDFS(path: String): DataFrame => DataFrame = { df =>
    DFToParquet.putDF(path, df)
    ParquetToDF.getDF(path)
  }

  def persistToHDFS(path: String, df: DataFrame): DataFrame = persistToHDFS(path)(df)

  /** Persists under basePath/name; with no name, under a fresh name below basePath. */
  def persistToHDFS(name: String, basePath: String): DataFrame => DataFrame = { df =>
    val folder = Option(name).getOrElse("persisted_" + java.util.UUID.randomUUID().toString)
    persistToHDFS(basePath.stripSuffix("/") + "/" + folder)(df)
  }

  def persistToHDFS(name: String, basePath: String, df: DataFrame): DataFrame = persistToHDFS(name, basePath)(df)

  /**
   * Full outer join of an old and a new DataFrame on the primary column(s): the other column(s)
   * keep their names for the new values and get the suffix "_old" for the old ones, so a row found
   * only in the new DataFrame has null "_old" values and the reverse. Columns are a name or a Seq of names.
   */
  def compareDFs(oldDF: DataFrame, newDF: DataFrame): (Any, Any) => DataFrame = { (primaryCols, otherCols) =>
    def names(cols: Any): Seq[String] = cols match {
      case name: String => Seq(name)
      case names: Seq[_] => names.map(_.toString)
      case names: Array[_] => names.map(_.toString).toSeq
    }
    val keys = names(primaryCols)
    val others = names(otherCols)
    val oldRenamed = oldDF.select(keys.map(col) ++ others.map(c => col(c).as(s"${c}_old")): _*)
    newDF.select((keys ++ others).map(col): _*).join(oldRenamed, keys, "full_outer")
  }

  def compareDFs(oldDF: DataFrame, newDF: DataFrame, primaryCols: Any, otherCols: Any): DataFrame =
    compareDFs(oldDF, newDF)(primaryCols, otherCols)

  /**
   * Rescales each of the columns to (x - min) / (max - min), min and max taken within each group of
   * partitionColumns (over all rows when none are given).
   */
  def minMaxScaler(columns: Seq[String], partitionColumns: Seq[String] = Seq.empty)(df: DataFrame): DataFrame = {
    val window = Window.partitionBy(partitionColumns.map(col): _*)
    columns.foldLeft(df) { (data, c) =>
      data.withColumn(c, (col(c) - min(col(c)).over(window)) / (max(col(c)).over(window) - min(col(c)).over(window)))
    }
  }

  /** Adds each column of the schema that the DataFrame lacks, as nulls of the schema's type. */
  def addColumnsWithDefault(schema: StructType)(df: DataFrame): DataFrame =
    schema.fields.filterNot(f => df.columns.contains(f.name))
      .foldLeft(df)((data, field) => data.withColumn(field.name, lit(null).cast(field.dataType)))
}
