/*
 * Writes the Solr ETL run date as UTF-8 plain text to the solrETLINIT path on Hadoop's file
 * system. Load and transformation steps do nothing, so setArguments must run before save, which
 * writes the date it stored.
 */
package ai.couture.obelisk.retail.legos.solretl

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, SparkConfig}
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import org.apache.hadoop.fs.{FileSystem, Path}

object InitiateDAGSolrETL extends ArgumentsSetterUtils with BaseBlocksRevised {

  var resultsgenerateddate: String = _

  override def load(): Unit = {}

  override def setArguments(): Unit = {
    resultsgenerateddate = setArgument("currdate", currDate)
    // A "None" argument falls back to the current date
    if (resultsgenerateddate == "None") resultsgenerateddate = currDate
  }

  override def doTransformations(): Unit = {}

  override def save(): Unit = {
    writePlainText(resultsgenerateddate, HyperParams.SolrETL.solrETLINIT, overWrite = true)
  }

  def writePlainText(date: String, path: String, overWrite: Boolean = true): Unit = {
    val hdfs = FileSystem.get(SparkConfig.getSparkSession().sparkContext.hadoopConfiguration)
    val hdfsPath = new Path(path)
    // When overWrite is false, an existing file stops the write with an exception; when true,
    // create replaces that file.
    if (hdfs.exists(hdfsPath) && !overWrite) {
      throw new Exception(s"CTR101: $path: already exists and overwrite is set to false.")
    }
    val fileOutStream = hdfs.create(hdfsPath, overWrite)
    val writer = new java.io.BufferedWriter(new java.io.OutputStreamWriter(fileOutStream, "UTF-8"))
    try {
      writer.write(date)
    } finally {
      // Closing the writer first flushes its buffered text into the stream before the stream
      // itself closes.
      writer.close()
      fileOutStream.close()
    }
  }
}
