package ai.couture.obelisk.pharma.visualisation

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql._

/**
 * This class saves the dashboard files into MySQL
 */
object PushDashboardFilesToMySQL extends ArgumentsSetterUtils with BaseBlocks {

  // Setters
  var baseDir : String = _
  var MYSQL_CONNECTION_URL : String = _
  var tables : Array[String] = _
  var paths : Array[String] = _
  var data : DataFrame = _

  /**
   * Abstract method Override to set Variables.
   */
  override def setArguments() = {
    baseDir = setArgument( "base_dir" , "/data/retail/pharma/processed/visualisation", args = taskConfigs )
    tables = setArgument( "tables" , Array("TrendingSapID"), args = taskConfigs )
    paths = setArgument( "paths" , Array("TrendingSapID"), args = taskConfigs )
  }

  /**
   * Abstract method Override to load data from various sources.
   */
  override def load(): Unit = {
    // Database connection and config info
    MYSQL_CONNECTION_URL = setArgument("mysql_connection_url", "jdbc:mysql://203.0.113.10:3305?user=DB_USER_PLACEHOLDER&password=DB_PASSWORD_PLACEHOLDER&useSSL=false", args = taskConfigs)
  }

  /**
   * Abstract method Override to do all transformations.
   */
  override def doTransformations(): Unit = {

    paths.zipWithIndex.foreach{ case(path, index)=>
      // With the defaults this is "/data/retail/pharma/processed/visualisation/TrendingSapID".
      val dfPath = s"${baseDir}/${path}"
      // first file in the directory that is not the _SUCCESS marker decides the format
      val withoutSuccessFile = HdfsUtils.getListOfFiles( dfPath ).map(
       file => file.getName
      ).filter(_ != "_SUCCESS")(0)

      // The format is matched by substring, so "part-00000.snappy.parquet" is read as Parquet.
      if (withoutSuccessFile.contains("parquet")) {
        data = ParquetToDF.getDF(dfPath)
      } else if (withoutSuccessFile.contains("csv")){
        data = CSVToDF.getDF(dfPath)
      } else throw new IllegalArgumentException(s"Unsupported data format at $dfPath")

      // Tables and paths pair by position, so tables needs at least as many entries as paths.
      val table = tables(index)
      // Overwrite with truncate empties the existing MySQL table and keeps its schema instead of
      // dropping it; numPartitions caps concurrent JDBC connections at 10.
      data.write.option("truncate", "true")
        .format("jdbc")
        .option("url", MYSQL_CONNECTION_URL)
        .option("dbtable", table)
        .option("driver", "com.mysql.jdbc.Driver")
        .option("numPartitions", 10)
        .option("rewriteBatchedStatements", true)
        .mode("overwrite").save()

    }

  }

  /**
   * Abstract method Override to Save all main outputs.
   */
  override def save(): Unit = {

  }

}
