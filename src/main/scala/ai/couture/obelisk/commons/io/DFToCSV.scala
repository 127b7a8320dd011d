package ai.couture.obelisk.commons.io

import org.apache.spark.sql.{DataFrame, SaveMode}

object DFToCSV {

  /**
   * Writes a DataFrame as CSV files under path, replacing what stood there by default. The
   * separator may be given as sep, separator or delimiter; it is "," when none is.
   */
  def putDF(path: String,
            df: DataFrame,
            header: Boolean = true,
            sep: String = null,
            separator: String = null,
            delimiter: String = null,
            quote: String = "\"",
            saveMode: SaveMode = SaveMode.Overwrite,
            partitionBy: Seq[String] = Seq.empty): Unit = {
    val chosen = Seq(sep, separator, delimiter).find(_ != null).getOrElse(",")
    val writer = df.write
      .mode(saveMode)
      .option("header", header)
      .option("quote", quote)
      .option("sep", chosen)
    (if (partitionBy.nonEmpty) writer.partitionBy(partitionBy: _*) else writer).csv(path)
  }

  /** Writes a DataFrame as CSV files under path, in one folder per value of the partition columns. */
  def putDFMultiColumnPartition(path: String, df: DataFrame, partitionColumns: Seq[String]): Unit =
    putDF(path, df, partitionBy = partitionColumns)

  /**
   * Writes a DataFrame as one CSV file with a header, basePath/fileName, replacing what stood there.
   */
  def putDFSingleFile(df: DataFrame, basePath: String, fileName: String): Unit = {
    val tempPath = s"$basePath/_$fileName.tmp"
    putDF(tempPath, df.coalesce(1))
    val part = HdfsUtils.getListOfFiles(tempPath).filter(_.getName.startsWith("part-")).head
    HdfsUtils.delete(s"$basePath/$fileName")
    HdfsUtils.rename(part.toString, s"$basePath/$fileName")
    HdfsUtils.delete(tempPath)
  }
}
