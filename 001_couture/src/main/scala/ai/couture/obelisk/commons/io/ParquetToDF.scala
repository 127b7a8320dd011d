package ai.couture.obelisk.commons.io

import org.apache.spark.sql.DataFrame

object ParquetToDF {

  def getDF(path: String): DataFrame = SparkConfig.getSparkSession().read.parquet(path)

  /** Reads the given Parquet paths that exist, leaving out the missing ones. */
  def getDFValidFiles(paths: Seq[String]): DataFrame =
    SparkConfig.getSparkSession().read.parquet(paths.filter(HdfsUtils.existPath): _*)

  /** Reads every Parquet file in the folders below path, however deep. */
  def getDFNested(path: String): DataFrame =
    SparkConfig.getSparkSession().read.option("recursiveFileLookup", "true").parquet(path)
}
