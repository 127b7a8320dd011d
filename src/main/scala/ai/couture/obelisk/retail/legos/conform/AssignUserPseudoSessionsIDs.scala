/*
 * Reads user-product interaction rows from parquet, adds a calendar date derived from their
 * millisecond timestamp, and writes them back to parquet. The shared field is filled by load,
 * replaced by doTransformations, then written by save, so these must run in that order.
 */
package ai.couture.obelisk.retail.legos.conform

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DateType

/**
 * Takes [[Constants.STANDARD_FILE_NAMES.USER_PRODUCT_INTERACTIONS_WEEKS]] and
 * appends [[Constants.STANDARD_COL_NAMES.DATE]] column.
*/
object AssignUserPseudoSessionsIDs extends ArgumentsSetterUtils with BaseBlocks{

  var userProdInteractions: DataFrame = _

  override def load(): Unit = {
    userProdInteractions = ParquetToDF.getDF(setInputPath("userProductInteractionWeeks"))
  }

  override def doTransformations(): Unit = {
    // Dividing by 1000 turns milliseconds into seconds for from_unixtime; for example, 86400000
    // becomes 1970-01-02, formatted in the Spark session time zone.
    userProdInteractions = userProdInteractions.withColumn(STANDARD_COL_NAMES.DATE, from_unixtime(col(STANDARD_COL_NAMES.TIMESTAMP)/1000, "yyyy-MM-dd").cast(DateType))
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("userProductInteractionDaily", "UserProductInteractionDaily"), userProdInteractions)
  }
}
