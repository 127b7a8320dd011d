/*
 * Assigns each product a popularity bucket for two categories, men's shirts and women's kurtas,
 * from parquet input, and writes the bucketed tables back to parquet. setArguments and load fill
 * the shared fields that doTransformations reads, so both must run first, and save then writes the
 * two results. createSalesBucket filters each frame, ranks the rows and maps rank ranges to bucket
 * numbers.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.transform

import ai.couture.obelisk.commons.io.{DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.{Window, WindowSpec}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType

/**
  * Generating input bucketized data suitable for input to Neural Networks
  */
object GenerateBucketizedDataForNeuralNetwork extends ArgumentsSetterUtils with BaseBlocks {

  var inputDataMenShirts: DataFrame = _
  var inputDataWomenKurtas: DataFrame = _

  var trainDataMenShirts: DataFrame = _
  var trainDataWomenKurtas: DataFrame = _

  /**
   * Working frame shared by both createSalesBucket calls; each call overwrites it.
   */
  var temp: DataFrame = _

  /** Name of column which contain average sales data in the input dataframe.*/
  var averageSalesColumnName: String = _

  /** Train or predict.*/
  var dataType: String = _

  def load(): Unit = {
    inputDataMenShirts = ParquetToDF.getDF(setInputPath("input_data_men_shirts"))
    inputDataWomenKurtas = ParquetToDF.getDF(setInputPath("input_data_women_kurtas"))
  }

  override def setArguments(): Unit = {
    averageSalesColumnName = setArgument("average_sales_column_name", "avg_sales")
    dataType = setArgument("data_type", "train")
  }

  def doTransformations(): Unit = {

    trainDataMenShirts = createSalesBucket(inputDataMenShirts, 4)
    trainDataWomenKurtas = createSalesBucket(inputDataWomenKurtas, 5)

  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("bucketized_output_men_shirts","bucketizedTrainMenShirts"), trainDataMenShirts)
    DFToParquet.putDF(setOutputPath("bucketized_output_women_kurtas","bucketizedTrainWomenKurtas"), trainDataWomenKurtas)
  }

  def createSalesBucket(inputDF: DataFrame, numBuckets: Int): DataFrame = {

    // Train data must also have a positive yQuantity, while predict data needs only a positive
    // average.
    if (dataType == "train") {
      temp = inputDF.filter(col(averageSalesColumnName) > 0 && col("yQuantity") > 0)
    } else {
      temp = inputDF.filter(col(averageSalesColumnName) > 0)
    }

    // Mean of the three latest sales columns, e.g. sales of 3, 6 and 9 give 6.
    temp = temp.withColumn("last_qtr_avg", (col("0_sales") + col("1_sales") + col("2_sales")) / 3)

    // The window has no partition, so ranks run across the whole frame; the branch below replaces
    // this starting value.
    var rankFunc: WindowSpec = Window.orderBy(desc("yQuantity"))

    if (dataType == "train") {
      rankFunc = Window.orderBy(desc("yQuantity"))
    } else {
      rankFunc = Window.orderBy(desc("0_sales"))
    }

    temp = temp.drop("colorfamily", "brandname", "styletype", "pattern", "sleeve", "fabrictype")
    temp = temp.withColumn("productsku", col("productsku").cast(StringType))
    // row_number gives each row a distinct rank from 1 upward, with ties in any order.
    temp = temp.withColumn("rank", row_number().over(rankFunc))

    // For example, rank 150 falls in bucket 2 and rank 25000 in bucket 4; any other bucket count
    // adds no productBucket column.
    if (numBuckets == 4) {

      temp = temp.withColumn("productBucket", when(col("rank") <= 100, 1)
        .when(col("rank") <= 1000, 2).when(col("rank") <= 20000, 3).otherwise(4))

    }

    if (numBuckets == 5) {
      // Rank 8000 falls in bucket 4.
      temp = temp.withColumn("productBucket", when(col("rank") <= 100, 1).when(col("rank") <= 1000, 2)
        .when(col("rank") <= 7000, 3).when(col("rank") <= 17000, 4).otherwise(5))

    }

    temp
  }

}
