/*
 * Defines a root key string and maps task names, here one, to their runnable blocks.
 */
package ai.couture.obelisk.jewels.etl.transform.sales

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.jewels.Constants
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object PushToPostgress extends ArgumentsSetterUtils with BaseBlocks {

  private var sales: DataFrame=_
  private var stores: DataFrame=_
  private var mergedDF: DataFrame=_
  private var finalDF: DataFrame=_
  private var columns: Array[String]=_
  private var url: String=_
  private var tableName: String=_
  private var saveMode: String=_

  override def setArguments(): Unit = {

    columns = setArgument("columns", Array.empty[String], taskConfigs)
    url = setArgument("url", "", taskConfigs)
    tableName = setArgument("tableName", "", taskConfigs)
    saveMode = setArgument("saveMode", "", taskConfigs)
  }

  def load(): Unit = {
    sales = ParquetToDF.getDF(setInputPath("sales_master", taskConfigs))
    stores = ParquetToDF.getDF(setInputPath("store_master",taskConfigs))
      .select(Constants.STANDARD_COL_NAMES.STORE_ID
        ,Constants.STANDARD_COL_NAMES.PINCODE
        ,Constants.STANDARD_COL_NAMES.CITY
        ,Constants.STANDARD_COL_NAMES.STATE)
  }

  def doTransformations(): Unit = {
    // The configured columns must include store id, discount and gross sale, or later steps fail;
    // e.g. discount -20 on gross sale 200 becomes 10.
    sales = sales.select(columns.map(col):_*)
      .withColumn(Constants.STANDARD_COL_NAMES.DISCOUNT, abs(col(Constants.STANDARD_COL_NAMES.DISCOUNT)/col(Constants.STANDARD_COL_NAMES.GROSS_SALE)*100))
    // An inner join drops sales whose store id has no store row.
    sales = sales.join(stores, Seq(Constants.STANDARD_COL_NAMES.STORE_ID), "inner")
  }

  def save(): Unit = {

    sales
      .write
      .option("truncate", "true")
      .format("jdbc")
      .option("url", url)
      .option("dbtable", tableName)
      .option("driver", "org.postgresql.Driver")
      .option("numPartitions", 10L)
      .option("rewriteBatchedStatements", true)
      .mode(saveMode)
      .save
  }

}
