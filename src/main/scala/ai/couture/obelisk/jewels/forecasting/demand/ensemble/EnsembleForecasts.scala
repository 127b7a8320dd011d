package ai.couture.obelisk.jewels.forecasting.demand.ensemble

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.jewels.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.jewels.Utils
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{broadcast, col, lit, sum, when}
import org.apache.spark.sql.types.{DateType, FloatType, IntegerType}
import org.apache.spark.sql.{DataFrame, SparkSession}

/**
  * This app aggregates the predictions from different algorithms into one prediction based on a weighted average where
  * the weights for each algorithm are provided by the user or (if not provided) computed on a very simple basis.
  * The user must either provide no algorithm names at all or the names of all algorithms present in the data, each
  * with a weight. The application will fail otherwise.
  *
  * If no algorithm names are provided, the weights are computed by dividing 1 by the total number of algorithms
  * present in the data.
  *
  * Example 1:
  *   Data contains predictions from algo1 and algo2. User provides algo_names = [algo1, algo2, algo3]
  *   Will fail because algo3 is not present in the data
  *
  * Example 2:
  *   Data contains predictions from algo1 and algo2. User provides algo_names = [algo1, algo2] and weights = [0.6, 0.4]
  *   Weights are assigned to algo1 and algo2, respectively
  *
  * Example 3:
  *   Data contains predictions from algo1, algo2 and algo3. User provides no algorithm names
  *   Weight for each algorithm will be 0.33
  *
  * Parameters (as a JSON string):
  *   prediction_level (Array(String)) (optional - default: Array(STORE_ID, RRL_CODE)): A list of columns on which the data is aggregated
  *   new_algorithm_name (String) (optional - default: "Ensemble [Avg]"): The name to be assigned to these predictions
  *   algo_names (Array(String)) (optional - default: Array()): A list of names of the algorithms to be used for aggregating the predictions
  *   algo_weights (Array(Double)) (optional - default: Array()): A list of weights to be applied as priority on each algorithm
  *
  * Input DataFrames:
  *   predictions - Forecasts from multiple algorithms
  *
  * Output DataFrames:
  *   aggregated_predictions - Aggregated forecasts
  */
object EnsembleForecasts extends ArgumentsSetterUtils with BaseBlocks {

    val spark: SparkSession = SparkConfig.getSparkSession()

    private val tempDir = Utils.setTempDir(this.getClass)

    private var predictions, aggPredictions, weightDF: DataFrame = _
    private var newAlgorithmName: String = _
    private var predictionLevel, algoNames: Array[String] = _
    private var algoWeights: Array[Double] = _
    
    /**
     * Filled during load with one name per input path, in path order.
     */
    private var algorithmNames: Array[String] = Array[String]()

    private val WEIGHT = "weight"
    private val WEIGHT_SUM = "weight_sum"

    override def setArguments(): Unit = {

        predictionLevel = setArgument("prediction_level", default = Array(STANDARD_COL_NAMES.STORE_ID,
            STANDARD_COL_NAMES.RRL_CODE))(implicitly, taskConfigs)

        newAlgorithmName = setArgument("new_algorithm_name", default = "Ensemble [Avg]")(implicitly, taskConfigs)
        algoNames = setArgument("algo_names", default = Array[String]())(implicitly, taskConfigs)
        algoWeights = setArgument("algo_weights", default = Array[Double]())(implicitly, taskConfigs)

    }

    override def load(): Unit = {

        import spark.implicits._

        algorithmNames = Array[String]()
        predictions = taskConfigs.inputFileNamesDict("predictions").split(",").map(_.trim).map(path => {

            val df = ParquetToDF.getDF(path)
                .withColumn(STANDARD_COL_NAMES.DATE, col(STANDARD_COL_NAMES.DATE).cast(DateType))
                .withColumn(STANDARD_COL_NAMES.STEP, col(STANDARD_COL_NAMES.STEP).cast(IntegerType))
                .withColumn(STANDARD_COL_NAMES.PREDICTION, col(STANDARD_COL_NAMES.PREDICTION).cast(FloatType))
                .select(STANDARD_COL_NAMES.DATE, predictionLevel ++ Array(STANDARD_COL_NAMES.STEP,
                    STANDARD_COL_NAMES.PREDICTION, STANDARD_COL_NAMES.ALGORITHM): _*)

            // Each input file is assumed to hold a single algorithm, so only the first row's name
            // is read. An empty file makes first() throw.
            algorithmNames = algorithmNames :+ df.select(STANDARD_COL_NAMES.ALGORITHM).as[String].first()

            df

        })
        .reduce(_ union _)
        // negative predictions are clipped to zero
        .withColumn(STANDARD_COL_NAMES.PREDICTION,
            when(col(STANDARD_COL_NAMES.PREDICTION) < 0.0, lit(0.0)).otherwise(col(STANDARD_COL_NAMES.PREDICTION)))
        .transform(DataFrameUtil.persistToHDFS(tempDir + "predictions"))

        // zip truncates to the shorter array. The length check in validate() catches a mismatch
        // that this line would otherwise hide.
        weightDF = algoNames.zip(algoWeights).toSeq.toDF(STANDARD_COL_NAMES.ALGORITHM, WEIGHT)

        // Runs after persisting, so the several count() actions reuse the stored data instead of
        // rereading every file.
        validate()

    }

    override def doTransformations(): Unit = {

        import spark.implicits._

        if(algoNames.length == 0) {
            // Equal shares of 1/n. For example, three algorithms each get 0.333….
            algoWeights = Array.fill(algorithmNames.length)(1.0 / algorithmNames.length)
            weightDF = algorithmNames.zip(algoWeights).toSeq.toDF(STANDARD_COL_NAMES.ALGORITHM, WEIGHT)
        }
        
        weightDF = weightDF.withColumn(WEIGHT, col(WEIGHT).cast(FloatType))

        // This is an inner join, so rows whose algorithm has no weight are dropped silently.
        // Validation guarantees that the user-given names match the data.
        aggPredictions = predictions
            .join(broadcast(weightDF), Seq(STANDARD_COL_NAMES.ALGORITHM))
            .withColumn(WEIGHT_SUM, sum(col(WEIGHT)).over(Window.partitionBy(STANDARD_COL_NAMES.DATE, predictionLevel :+ STANDARD_COL_NAMES.STEP: _*)))
            .withColumn(STANDARD_COL_NAMES.PREDICTION,
                col(STANDARD_COL_NAMES.PREDICTION) * col(WEIGHT) / col(WEIGHT_SUM))
            .groupBy(STANDARD_COL_NAMES.DATE, predictionLevel :+ STANDARD_COL_NAMES.STEP: _*)
            .agg(sum(col(STANDARD_COL_NAMES.PREDICTION)).as(STANDARD_COL_NAMES.PREDICTION))
            .withColumn(STANDARD_COL_NAMES.ALGORITHM, lit(newAlgorithmName))

    }

    override def save(): Unit = {

        DFToParquet
            .putDF(setOutputPath("aggregated_predictions", "AggPredictions", taskConfigs), aggPredictions)

        // This must run after putDF, because aggPredictions is computed lazily from the
        // predictions persisted under tempDir.
        HdfsUtils.delete(tempDir)

    }

    private def validate(): Unit = {

        // Catches two input files that carry the same algorithm name.
        assert(algorithmNames.length == algorithmNames.toSet.size, s"Duplicate algorithm names present!")
        // A null in any selected column fails the run, including the prediction-level columns.
        assert(predictions.na.drop().count() == predictions.count(), s"Missing values in the predictions data!")
        assert(predictions.dropDuplicates().count() == predictions.count(), s"Duplicated predictions!")

        if(algoNames.length > 0) {
            assert(algoNames.length == algoWeights.length, s"Number of algorithm names must match number of weights!")
            assert(algoNames.toSet == algorithmNames.toSet, s"`algoNames` must be same as `algorithmNames` from predictions files!")
        }

    }

}
