package ai.couture.obelisk.commons.io

import org.apache.spark.sql.DataFrame

object ParquetToDF {

  def getDF(path: String): DataFrame = SparkConfig.getSparkSession().read.parquet(path)

  /** Reads the given Parquet paths that exist, leaving out the missing ones; an empty DataFrame when none exists. */
  def getDFValidFiles(paths: Seq[String]): DataFrame = {
    val validPaths = paths.filter(HdfsUtils.existPath)
    if (validPaths.isEmpty) SparkConfig.getSparkSession().emptyDataFrame
    else SparkConfig.getSparkSession().read.parquet(validPaths: _*)
  }

  /** Reads every Parquet file in the folders below path, however deep. */
  def getDFNested(path: String): DataFrame =
    SparkConfig.getSparkSession().read.option("recursiveFileLookup", "true").parquet(path)
}
