/*
 * Builds the final forecast file: it joins predicted quantities with a spread value named sigma
 * and writes each row's prediction with bounds of two sigma on either side. The algorithm (M1, M2,
 * M3 or Bootstrap) and the level (product or query) chosen in setArguments decide which inputs
 * load reads and which branch of doTransformations builds res. Every step shares state through the
 * object's mutable fields. Because load reads level, setArguments must run first, and save writes
 * whatever res holds after doTransformations.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.predict

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.PRODUCTID
import ai.couture.obelisk.commons.io.{ ArgumentsSetterUtils, DFToParquet, ParquetToDF }
import ai.couture.obelisk.commons.sql.DataFrameFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.storage.StorageLevel

object GeneratePredictionFile extends ArgumentsSetterUtils with BaseBlocks {

  var predictions: DataFrame = _
  var salesDf: DataFrame = _
  var res: DataFrame = _
  var queryProductMap1: DataFrame = _
  var queryProductMap2: DataFrame = _
  var mergedQueries: DataFrame = _
  var level: String = _
  var algorithm: String = _

  override def setArguments() = {
    level = setArgument("level", "productid", args = taskConfigs)
    algorithm = setArgument("algorithm", "M1", args = taskConfigs)
  }

  override def load() = {
    predictions = ParquetToDF.getDF(setInputPath("prediction_path", taskConfigs))
    salesDf = ParquetToDF.getDF(setInputPath("sales_path", taskConfigs))
    // The two query-to-product maps are read only for query level. The query branches below expect
    // them to be loaded.
    if (level == "query") {
      queryProductMap1 = ParquetToDF.getDF(setInputPath("query_product_map_path1", taskConfigs))
      queryProductMap2 = ParquetToDF.getDF(setInputPath("query_product_map_path2", taskConfigs))
    }
  }

  /**
   * Adds up each product's six monthly sales-per-live-days columns across the products of each
   * group. Products with no sales row count as zero because of the left join and fill. The result
   * is one sigma per group.
   */
  def getQueryLevelStdDev(queryProductMap : DataFrame, level : String): DataFrame = {
    val querySales = queryProductMap.join(salesDf, Seq(PRODUCTID), "left").na.fill(0).persist(StorageLevel.MEMORY_AND_DISK)
    val stdDevValueudf = udf((s1 : Double, s2 : Double, s3 : Double,s4 : Double, s5 : Double, s6 : Double, avg : Double) => {
      val total = math.pow(s1 - avg, 2) + math.pow(s2 - avg, 2) + math.pow(s3 - avg, 2) + math.pow(s4 - avg, 2) + math.pow(s5 - avg, 2) + math.pow(s6 - avg, 2)
      // Dividing by 5, which is six months minus one, gives the sample standard deviation. For
      // sums 1 to 6, avg is 3.5, the squared deviations add to 17.5, and 17.5/5 is 3.5, so sigma
      // is about 1.87.
      math.sqrt(total/5)  //TODO: Log this value to check precision
    })
    val stdDf = querySales.groupBy(level).
      agg(sum("0monthSalesPerLiveDays").as("0monthSalesPerLiveDays"), sum("1monthSalesPerLiveDays").as("1monthSalesPerLiveDays"),sum("2monthSalesPerLiveDays").as("2monthSalesPerLiveDays"),sum("3monthSalesPerLiveDays").as("3monthSalesPerLiveDays"),sum("4monthSalesPerLiveDays").as("4monthSalesPerLiveDays"),sum("5monthSalesPerLiveDays").as("5monthSalesPerLiveDays")).
      withColumn("avg", (col("0monthSalesPerLiveDays") + col("1monthSalesPerLiveDays") + col("2monthSalesPerLiveDays") + col("3monthSalesPerLiveDays") + col("4monthSalesPerLiveDays") + col("5monthSalesPerLiveDays")) / 6).
      withColumn("stdDevHistoricalSales", stdDevValueudf(col("0monthSalesPerLiveDays"), col("1monthSalesPerLiveDays"), col("2monthSalesPerLiveDays"), col("3monthSalesPerLiveDays"), col("4monthSalesPerLiveDays"), col("5monthSalesPerLiveDays"), col("avg"))).
      select(level, "stdDevHistoricalSales").withColumnRenamed("stdDevHistoricalSales", "sigma").persist(StorageLevel.MEMORY_AND_DISK)
    stdDf
  }

  /**
   * Uses the precomputed stddevSales column as sigma. The inner join drops any prediction without
   * a sales row. It also assigns the result to the shared res field.
   */
  def getProductLevelPredictions(salesDf: DataFrame, predictions: DataFrame, level : String): DataFrame = {
    val sale = salesDf.select(level, "stddevSales").withColumnRenamed("stddevSales", "sigma")
    res = predictions.join(sale, Seq(level), "inner")
    res
  }

  override def doTransformations() = {
    if (algorithm == "M1") {
      if (level == PRODUCTID) {
        res = getProductLevelPredictions(salesDf, predictions, level)
      }

      else if (level == "query") {
        // Query rows from both maps are combined without removing duplicates.
        mergedQueries = queryProductMap1.union(queryProductMap2)   // duplicate entries of same product in 2 query may lead to incorrect prediction
        // Query prediction is the sum of its products' predictions. Products without a prediction
        // are dropped by the inner join.
        val queryPrediction = mergedQueries.join(predictions, Seq(PRODUCTID), "inner").groupBy(level).agg(sum("predictionyQuantity").as("predictionyQuantity")).persist(StorageLevel.MEMORY_AND_DISK)
        val stddevDf = getQueryLevelStdDev(mergedQueries, level)
        res = queryPrediction.join(stddevDf, Seq(level), "inner").persist(StorageLevel.MEMORY_AND_DISK)
      }

    }

    else if (algorithm == "M2") {
      if (level == PRODUCTID) {
        res = getProductLevelPredictions(salesDf, predictions, level)
      }

      else if (level == "query") {
        val queryPrediction = queryProductMap1.join(predictions, Seq(PRODUCTID), "inner").groupBy(level).agg(sum("predictionyQuantity").as("predictionyQuantity")).persist(StorageLevel.MEMORY_AND_DISK)
        val stddevDf = getQueryLevelStdDev(queryProductMap1, level)
        res = queryPrediction.join(stddevDf, Seq(level), "inner").persist(StorageLevel.MEMORY_AND_DISK) // TODO: list products whose stdDev = 0
      }

    }

    else if (algorithm == "M3") {
      if (level == "query") {
        // Regroups predictions by level, so the predictions input must already carry a level
        // column.
        predictions = predictions.groupBy(level).agg(sum("predictionyQuantity").as("predictionyQuantity"))
        val stddevDf = getQueryLevelStdDev(queryProductMap1, level)
        res = predictions.join(stddevDf, Seq(level), "inner") // TODO: list queries whose stdDev = 0
      }
    }

    else if (algorithm == "Bootstrap") {

      if (level == PRODUCTID) {
        // Overwrites the shared salesDf, keeping only the product id and its sigma.
        salesDf = salesDf.select(PRODUCTID, "sigma")
        res = predictions.join(salesDf, Seq(level), "inner") // TODO: merge mean for Q50 or run bootstrap pipeline on sales
      }
      else if (level == "query") {
        // A left join with zero fill keeps a query's products that have no prediction, counting
        // them as 0.
        val queryPrediction = queryProductMap1.join(predictions, Seq(PRODUCTID), "left").na.fill(0).groupBy(level).agg(sum("predictionyQuantity").as("predictionyQuantity")).persist(StorageLevel.MEMORY_AND_DISK)
        // Keeps the product id and the remaining per-model columns of salesDf for each mapped
        // product. The sigma column is removed.
        val queryProductPred: DataFrame = queryProductMap1.join(salesDf, Seq("productid"), "inner").drop("sigma")
        val cl: String = "_model"
        val cols = salesDf.drop("productid", "sigma").columns
        // Adds the _model suffix to each remaining sales column, so that they become the value
        // columns passed to unpivot.
        val temp = cols.foldLeft(queryProductPred) { (queryProductPred, attr) =>
          queryProductPred.withColumnRenamed(attr, attr + cl)
        }
        val x = temp.drop("productid","query").columns
        // Unpivots every renamed column into rows of models and pred.
        val modelwisePred: DataFrame = temp.transform(DataFrameFunctions.unpivot("models", "pred", x)).persist(StorageLevel.MEMORY_AND_DISK)
        val aggModelWisePred = modelwisePred.groupBy("query", "models").agg(sum("pred").as("pred"))
        // Sigma is the standard deviation of the summed query totals across models.
        val stdDevDf: DataFrame = aggModelWisePred.groupBy("query").agg(stddev("pred").as("sigma"))
        res = queryPrediction.join(stdDevDf, Seq(level), "inner") // TODO: merging Q50 using mean for fault tolerant
      }

    }

    // res must have been set by a branch above. For example, a prediction of 100 with a sigma of
    // 10 gives a lowerBound of 80 and an upperBound of 120.
    res = res.withColumn("lowerBound", col("predictionyQuantity") - lit(2) * col("sigma")).withColumn("upperBound", col("predictionyQuantity") + lit(2) * col("sigma")).withColumnRenamed("predictionyQuantity", "predicted").select(level, "predicted", "lowerBound", "upperBound")

  }

  override def save() = {
    DFToParquet.putDF(setOutputPath("final_prediction_path", "final_prediction_path", taskConfigs), res)
  }

}
