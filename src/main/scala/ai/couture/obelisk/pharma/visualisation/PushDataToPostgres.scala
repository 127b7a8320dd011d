/*
 * Copies each configured dataset under a base directory into a Postgres table through Spark JDBC,
 * replacing the table's rows. setArguments fills the base directory and the parallel arrays of
 * relative paths and table names, and load supplies the connection URL. doTransformations then
 * reads, adjusts and writes each path in turn, reusing the shared data field.
 */
package ai.couture.obelisk.pharma.visualisation

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.IntegerType

import scala.util.Try

object PushDataToPostgres extends ArgumentsSetterUtils with BaseBlocks {
  var baseDir: String = _
  var POSTGRES_CONNECTION_URL: String = _
  var tables: Array[String] = _
  var paths: Array[String] = _
  var data: DataFrame = _

  /**
   * Function to Set Arguments as Variables
   */
  override def setArguments(): Unit = {
    baseDir = setArgument("base_dir", "/data/retail/pharma/processed/visualisation", args = taskConfigs)
    tables = setArgument("tables", Array("aiocd_analysis"), args = taskConfigs)
    // Paths are paired with tables by position, so tables needs at least as many entries as paths.
    paths = setArgument("paths", Array("console/AIOCDAnalysis_csv"), args = taskConfigs)

  }

  override def load(): Unit = POSTGRES_CONNECTION_URL = setArgument("postgres_connection_url", "jdbc:postgresql://10.144.96.166:5432/assortmentdb?user=dbuser&password=<password>", args = taskConfigs)

  override def doTransformations(): Unit = {

    paths.zipWithIndex.foreach {
      case (path, index) =>

        val dfPath = baseDir + s"/$path"

        // Takes the first listed file other than the _SUCCESS marker; an empty directory fails
        // here with an index error.
        val withoutSuccessFile = HdfsUtils.getListOfFiles(dfPath).map(f => f.getName).filter(f => f != "_SUCCESS")(0)

        // For example, "part-00000.snappy.parquet" picks the parquet reader; names with neither
        // marker fall back to attempting a parquet read.
        if (withoutSuccessFile.contains("parquet")) data = ParquetToDF.getDF(dfPath)
        else if (withoutSuccessFile.contains("csv")) data = CSVToDF.getDF(dfPath)
        else if (Try(ParquetToDF.getDF(dfPath)).isSuccess) data = ParquetToDF.getDF(dfPath)
        else throw new IllegalArgumentException(s"Unsupported data format at $dfPath")

        // SAP ID values that don't parse as integers become null.
        if (data.columns.contains(STANDARD_COL_NAMES.SAP_ID)) data = data.withColumn(STANDARD_COL_NAMES.SAP_ID, col(STANDARD_COL_NAMES.SAP_ID).cast(IntegerType))
        val table = tables(index)

        // With overwrite mode, truncate empties the existing table and keeps its definition rather
        // than dropping and recreating it.
        data.write
          .option("truncate", "true")
          .format("jdbc")
          .option("url", POSTGRES_CONNECTION_URL)
          .option("dbtable", table)
          .option("driver", "org.postgresql.Driver")
          .option("numPartitions", 10)
          .option("rewriteBatchedStatements", true)
          .mode("overwrite")
          .save()
    }

  }

  /**
   * Empty, because doTransformations already writes every table.
   */
  override def save(): Unit = {}
}
