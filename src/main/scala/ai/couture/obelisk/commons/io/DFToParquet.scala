package ai.couture.obelisk.commons.io

import org.apache.spark.sql.{DataFrame, SaveMode}

object DFToParquet {

  /**
   * Writes a DataFrame as Parquet under path, replacing what stood there by default, partitioned
   * by the columns given in any of the partition parameters.
   */
  def putDF(path: String,
            df: DataFrame,
            saveMode: SaveMode = SaveMode.Overwrite,
            partitionColumn: String = null,
            partitionColumns: Seq[String] = Seq.empty,
            partitionBy: String = null): Unit = {
    val partitions = partitionColumns ++ Option(partitionColumn).toSeq ++ Option(partitionBy).toSeq
    val writer = df.write.mode(saveMode)
    (if (partitions.nonEmpty) writer.partitionBy(partitions: _*) else writer).parquet(path)
  }

  def putDF(path: String, df: DataFrame, partitionColumns: Seq[String]): Unit =
    putDF(path, df, SaveMode.Overwrite, partitionColumns = partitionColumns)

  def putDF(path: String)(df: DataFrame): Unit = putDF(path, df, SaveMode.Overwrite)
}
