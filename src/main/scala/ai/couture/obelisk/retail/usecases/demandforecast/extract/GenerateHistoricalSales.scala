/*
 * Builds a monthly sales history from checkout events. setArguments fills the parameters, and load
 * reads three Parquet inputs. doTransformations sums quantities per level and date, adds group and
 * month columns, writes and rereads the daily table, then rolls it up by month. save writes the
 * monthly table partitioned by month. The steps share the object's mutable fields, so they must
 * run in that order.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.extract

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.functions.{col, sum}
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.DataFrame

object GenerateHistoricalSales extends ArgumentsSetterUtils with BaseBlocks {

  var daysToMonthMap, interactionsDB, dailySales, monthlySales, productOptionMapper: DataFrame = _
  var numMonths: Int = _
  var level: String = _
  var brickIdList: Array[String] = _

  override def setArguments(): Unit = {
    numMonths = setArgument("numMonths", 15)
    level = setArgument("level", PRODUCTID)
    brickIdList = setArgument("brick_id_list", default = Array(""))
  }

  override def load(): Unit = {

    productOptionMapper = ParquetToDF
      .getDF(setInputPath("product_option_mapper"))
      .select(col(ITEM_ID).as(PRODUCTID), col(ITEM_SKU_ID).as(PRODUCTSKU), col(SIMILAR_GROUP_LEVEL))
      .filter(col(SIMILAR_GROUP_LEVEL).isin(brickIdList: _*))

    daysToMonthMap = ParquetToDF
      .getDF(setInputPath("daysToMonthMap"))
      .select(DATE, "monthsInHis", "month")

    interactionsDB = ParquetToDF
      .getDF(setInputPath("interactionsDB"))
      .filter(col("event") === "Checkout")
      .filter(
        col(USERID).isNotNull && col(PRODUCTID).isNotNull
          && col(PRODUCTSKU).isNotNull && col(QUANTITY) > 0
      )
  }

  override def doTransformations(): Unit = {

    dailySales = interactionsDB
      .groupBy(level, DATE)
      .agg(sum(QUANTITY).cast(DoubleType).as("sales"))
      .join(productOptionMapper.dropDuplicates(level), Seq(level))
      .join(daysToMonthMap, Seq(DATE))

    // Persist daily sales and read them back before aggregating by month
    DFToParquet.putDF(setOutputPath("dailySales", "dailySales"), dailySales)
    dailySales = ParquetToDF.getDF(setOutputPath("dailySales", "dailySales"))

    // With numMonths 15, a row with monthsInHis 16 is dropped and one with 15 is kept.
    monthlySales = dailySales.filter(col("monthsInHis") <= numMonths)
      .groupBy(level, SIMILAR_GROUP_LEVEL, "monthsInHis", "month")
      .agg(sum("sales").as("sales"))

  }

  override def save(): Unit = {
    DFToParquet
      .putDF(setOutputPath("monthlySales", "monthlySales"), monthlySales, partitionColumn = "month")
  }

}
