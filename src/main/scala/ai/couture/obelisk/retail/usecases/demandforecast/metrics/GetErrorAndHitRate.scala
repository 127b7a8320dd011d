/*
 * Scores three demand forecasts by hit rate: a forecast counts as a hit when the actual quantity
 * falls within its prediction plus or minus two historical standard deviations. load reads three
 * prediction CSVs and a parquet test set into shared mutable fields. doTransformations joins the
 * predictions, computes each query's spread of monthly sales, and flags hits, filling analysisDf
 * and hitRate. save writes those two frames, so the three steps must run in that order.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.metrics

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.PRODUCTID
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToCSV, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit, sum, udf, when}
import org.apache.spark.sql.types.DoubleType

object GetErrorAndHitRate extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Nothing to set here, because every path is read from taskConfigs inside load and save.
   */
  override def setArguments(): Unit = {

  }

  /**
   * These fields stay null until load or doTransformations assigns them, and save reads analysisDf
   * and hitRate.
   */
  var prediction1:DataFrame=_
  var prediction2:DataFrame=_
  var prediction3:DataFrame=_
  var errorDf:DataFrame=_
  var testData:DataFrame=_
  var stdDf:DataFrame=_
  var analysisDf:DataFrame=_
  var hitRate:DataFrame=_

  override def load(): Unit = {

    // The casts to Double let the range arithmetic work. The renames keep the three prediction and
    // error columns apart once the frames are joined.
    prediction1 = CSVToDF.getDF(setInputPath("prediction1_path",taskConfigs))
      .withColumn("predictionyQuantity", col("predictionyQuantity").cast(DoubleType))
      .withColumn("yQuantity", col("yQuantity").cast(DoubleType))
      .withColumnRenamed("predictionyQuantity","prediction1")
        .withColumnRenamed("error","error1")
    prediction2 = CSVToDF.getDF(setInputPath("prediction2_path",taskConfigs))
      .withColumn("predictionyQuantity", col("predictionyQuantity").cast(DoubleType))
      .withColumn("yQuantity", col("yQuantity").cast(DoubleType)).
      withColumnRenamed("predictionyQuantity","prediction2")
        .withColumnRenamed("error","error2")
    prediction3 = CSVToDF.getDF(setInputPath("prediction3_path",taskConfigs))
      .withColumn("predictionyQuantity", col("predictionyQuantity").cast(DoubleType))
      .withColumn("yQuantity", col("yQuantity").cast(DoubleType))
      .withColumnRenamed("predictionyQuantity","prediction3")
        .withColumnRenamed("error","error3")
    // Only the query, the product id and the six monthly sales columns are kept, which is all the
    // deviation step needs.
    testData = ParquetToDF.getDF(setInputPath("test_data_path",taskConfigs))
      .select("query",PRODUCTID,"0monthSalesPerLiveDays","1monthSalesPerLiveDays",
        "2monthSalesPerLiveDays","3monthSalesPerLiveDays",
        "4monthSalesPerLiveDays","5monthSalesPerLiveDays")
  }

  override def doTransformations(): Unit = {
   // The inner joins on both query and yQuantity keep a row only when all three files hold that
   // query with the same actual quantity. Repeated keys multiply rows.
   errorDf = prediction1
     .join(prediction2,Seq("query","yQuantity"),"inner")
     .join(prediction3,Seq("query","yQuantity"),"inner")

    // population standard deviation of the six monthly sales values around their mean
    val stdDevValueudf = udf((s1:Double,s2:Double,s3:Double,s4:Double,s5:Double,s6:Double,avg:Double)=>{
      // For monthly totals 1 to 6 the mean is 3.5 and the squared deviations sum to 17.5. Dividing
      // by 6 gives about 2.917, and its square root is about 1.708.
      val total = math.pow(s1-avg,2)+math.pow(s2-avg,2)+math.pow(s3-avg,2) +
        math.pow(s4-avg,2)+math.pow(s5-avg,2)+math.pow(s6-avg,2)
      math.sqrt(total/6)
    })

    // Product-level monthly sales are summed per query first, so the deviation is taken across
    // that query's six monthly totals.
    stdDf = testData
      .groupBy("query")
      .agg(sum("0monthSalesPerLiveDays").as("0monthSalesPerLiveDays"),sum("1monthSalesPerLiveDays").as("1monthSalesPerLiveDays"),
        sum("2monthSalesPerLiveDays").as("2monthSalesPerLiveDays"),sum("3monthSalesPerLiveDays").as("3monthSalesPerLiveDays"),
        sum("4monthSalesPerLiveDays").as("4monthSalesPerLiveDays"),sum("5monthSalesPerLiveDays").as("5monthSalesPerLiveDays"))
      .withColumn("avg",(
        col("0monthSalesPerLiveDays") + col("1monthSalesPerLiveDays") +
          col("2monthSalesPerLiveDays") + col("3monthSalesPerLiveDays") +
          col("4monthSalesPerLiveDays") + col("5monthSalesPerLiveDays"))/6
      )
      .withColumn("stdDevHistoricalSales",stdDevValueudf(
        col("0monthSalesPerLiveDays"),col("1monthSalesPerLiveDays"),
        col("2monthSalesPerLiveDays"),col("3monthSalesPerLiveDays"),
        col("4monthSalesPerLiveDays"),col("5monthSalesPerLiveDays"),
        col("avg")))
      .select("query","stdDevHistoricalSales")

    // The columns are captured before the join with stdDf, so the final select drops the
    // intermediate range and avg columns.
    val cols = errorDf.columns
    val finalCols = cols ++ Array("stdDevHistoricalSales","hit1","hit2","hit3")

    // For example, with prediction1 = 10 and a deviation of 1.5 the range is [7, 13] with both
    // ends inclusive, so yQuantity 12 gives hit1 = 1.0. The inner join drops queries that have no
    // test data.
    analysisDf = errorDf
      .join(stdDf,Seq("query"),"inner")
      .withColumn("range1low",col("prediction1") - lit(2)*col("stdDevHistoricalSales"))
      .withColumn("range1high",col("prediction1") + lit(2)*col("stdDevHistoricalSales"))
      .withColumn("range2low",col("prediction2") - lit(2)*col("stdDevHistoricalSales"))
      .withColumn("range2high",col("prediction2") + lit(2)*col("stdDevHistoricalSales"))
      .withColumn("range3low",col("prediction3") - lit(2)*col("stdDevHistoricalSales"))
      .withColumn("range3high",col("prediction3") + lit(2)*col("stdDevHistoricalSales"))
      .withColumn("hit1",when(col("yQuantity") >= col("range1low") &&
        col("yQuantity") <= col("range1high"),1.0).otherwise(0.0))
      .withColumn("hit2",when(col("yQuantity") >= col("range2low") &&
        col("yQuantity") <= col("range2high"),1.0).otherwise(0.0))
      .withColumn("hit3",when(col("yQuantity") >= col("range3low") &&
        col("yQuantity") <= col("range3high"),1.0).otherwise(0.0))
      .select(finalCols.map(m=>col(m)):_*)

    // The count runs a separate Spark job over analysisDf, and it becomes the denominator for all
    // three rates.
    val totalQueries = analysisDf.count()
    // Each rate is hits divided by joined rows, so 30 hits over 40 rows gives 0.75.
    hitRate = analysisDf
      .agg(sum("hit1").as("totalhit1"),sum("hit2").as("totalhit2"),sum("hit3").as("totalhit3"))
      .withColumn("Hit Rate 1",col("totalhit1")/totalQueries)
      .withColumn("Hit Rate 2",col("totalhit2")/totalQueries)
      .withColumn("Hit Rate 3",col("totalhit3")/totalQueries)
      .select("Hit Rate 1","Hit Rate 2","Hit Rate 3")
}

  override def save(): Unit = {

    // repartition(1) makes each output a single CSV part file.
    DFToCSV.putDF(setOutputPath("analysis_path","analysis_path",taskConfigs),analysisDf.repartition(1))
    DFToCSV.putDF(setOutputPath("hit_rate_path","hit_rate_path",taskConfigs),hitRate.repartition(1))
  }
}
