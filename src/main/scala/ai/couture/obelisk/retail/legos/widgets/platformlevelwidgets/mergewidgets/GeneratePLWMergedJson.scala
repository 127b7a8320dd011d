/*
 * Turns a CSV of per-product widget flags into JSON records that list the widget columns set to 1
 * for each product. Each record also carries fixed store and source values and a UTC timestamp.
 * load fills mergedOp, doTransformations builds res from it, and save writes res, so they must run
 * in that order.
 */
package ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.mergewidgets
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToJSON}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import java.time.{Instant, ZoneOffset}
import java.time.format.DateTimeFormatter


object GeneratePLWMergedJson extends ArgumentsSetterUtils with BaseBlocks {

  var mergedOp :DataFrame = _
  var res : DataFrame = _
  def get_time_udf = udf(() => {
    val now = Instant.now()
    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    val formattedTime = formatter.format(now)
    formattedTime
  })

  override def setArguments(): Unit = {
  }

  override def load(): Unit = {
    mergedOp = CSVToDF.getDF(setInputPath("merged_op_path"))
  }

  override def doTransformations(): Unit = {
    def removeNullValuesFromArray = udf((arr: Seq[String]) => arr.filter(_ != null))

    val columns = mergedOp.columns
    // Skips the first column; `when` without `otherwise` yields null for any value other than 1.
    // For example, columns productid,w1,w2 with the row p,1,0 give [w1,null], then [w1].
    val colsWithOne = columns.tail.map(c => when(col(c) === 1, c))

    res = mergedOp
      .withColumn("list_of_widgets_with_null", array(colsWithOne: _*))
      .withColumn("widgetIDs", removeNullValuesFromArray(col("list_of_widgets_with_null")))
      .drop("list_of_widgets_with_null")
      .withColumn("store" , lit("rilfnl"))
      .withColumn("source" , lit("couture"))
      .withColumn("timestamp" , get_time_udf())
      .withColumnRenamed("productid","optionCode")
          .select("widgetIDs","optionCode","store","source","timestamp")

  }

  override def save(): Unit = {
    val savePath = setOutputPath("save_path", "save_path")
    // Coalescing to one partition makes the output a single JSON part file.
    DFToJSON.putDF(savePath, res.coalesce(1))
  }
}
