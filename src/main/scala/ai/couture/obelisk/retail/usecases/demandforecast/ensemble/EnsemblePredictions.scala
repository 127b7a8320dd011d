package ai.couture.obelisk.retail.usecases.demandforecast.ensemble

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.retail.usecases.demandforecast.Utils
import org.apache.spark.sql.types.{DoubleType, StringType}
import org.apache.spark.sql.{DataFrame, SaveMode, SparkSession, functions}

/**
 * #### Description
 * This class can be used for ensembling the predictions from multiple algorithms
 * with a weighted average of their predictions.
 *
 * ##### Arguments
 *
 * - `algo_names`:
 *
 *   Used when `override_weights_file` is true.
 *
 *   Array of Names of algorithms in-order of `algo_weights` to be ensembled.
 * - `algo_weights`:
 *
 *   Used when `override_weights_file` is true.
 *
 *   Array of Weight Values of algorithms in-order of `algo_names` to be ensembled.
 * - `override_weights_file`:
 *
 *   Override weights file with values from `algo_names` and `algo_weights`, this is useful
 *   to do dynamic runs. If true, means the weights file will not be used.
 * - `product_level`:
 *
 *   Level of product aggregation to be chosen.
 * - `tolerance`:
 *
 *   Allowed deviation of the sum of weights from 1.
 * - `new_algo_name`:
 *
 *   Algorithm name given to the ensembled predictions.
 * - `filter_expr`:
 *
 *   Optional filter expression applied to the predictions, `__` is replaced by `'`.
 */
object EnsemblePredictions extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir = Utils.setTempDir(getClass)
  private val MONTH: String = "month"

  /**
   * These fields are filled in stages: setArguments, then load, then doTransformations, then save,
   * so each step relies on the one before it.
   */
  private var aggPredictions: DataFrame = _
  private var algoWeightsDF: DataFrame = _
  private var weightedPredictions: DataFrame = _
  private var tolerance: Double = _
  private var productLevel: String = _
  private var filterExpr: String = _
  private var newAlgoName: String = _
  private var overrideWeightsFile: Boolean = _
  private var algoNames: Array[String] = _
  private var algoWeights: Array[Double] = _

  val spark: SparkSession = SparkConfig.getSparkSession
  import spark.implicits._

  /**
   * Reads the task arguments and checks that the given algorithm names and weights fit together
   */
  override def setArguments(): Unit = {
    productLevel = setArgument("product_level", STANDARD_COL_NAMES.PRODUCTSKU,
      inArray(Array(STANDARD_COL_NAMES.PRODUCTSKU, STANDARD_COL_NAMES.ITEM_ID)))
    overrideWeightsFile = setArgument("override_weights_file", true)
    algoNames = setArgument("algo_names", Array[String]())
    algoWeights = setArgument("algo_weights", Array[Double]())
    tolerance = setArgument("tolerance", 0.001)
    newAlgoName = setArgument("new_algo_name", "Ensemble [Weighted-Avg]")
    filterExpr = setArgument("filter_expr", "")

    // When weights come from the arguments, names and weights are paired by position, so both
    // arrays need the same nonzero length.
    require(!overrideWeightsFile || (algoNames.length == algoWeights.length && algoWeights.length > 0),
      s"Either overrideWeightsFile has to be false or both arrays must be of same length and nonzero, " +
        s"found ${algoNames.mkString("Array(", ", ", ")")} and ${algoWeights.mkString("Array(", ", ", ")")} with overrideWeightsFile=$overrideWeightsFile")
  }

  /**
   * Loads the predictions of all algorithms and the algorithm weights
   */
  override def load(): Unit = {
    // Every input whose key starts with "__predictions__", in any case, is unioned. dropDuplicates
    // removes rows that appear identically in more than one input.
    aggPredictions = taskConfigs.inputFileNamesDict.filter(_._1.toLowerCase.startsWith("__predictions__"))
      .map(_._2)
      .foldLeft(spark.emptyDataFrame)((df, path) => UnionFunctions.union(df, ParquetToDF.getDF(path)))
      .dropDuplicates().transform(DataFrameUtil.persistToHDFS(tempDir + "aggPredictions"))

    // This runs before filter_expr is applied, so it only checks that some input rows were read.
    if (aggPredictions.rdd.isEmpty) {
      throw new RuntimeException(s"DataFrame `aggPredictions` is empty, dict found ${taskConfigs.inputFileNamesDict}")
    }

    if (filterExpr.nonEmpty) {
      // "__" becomes a single quote so the argument can carry string literals, e.g. algorithm =
      // __A__ turns into algorithm = 'A'.
      aggPredictions = aggPredictions.filter(functions.expr(filterExpr.replaceAllLiterally("__", "'")))
    }

    algoWeightsDF = (
      if (overrideWeightsFile) {
        algoNames.zip(algoWeights).toSeq.toDF(STANDARD_COL_NAMES.ALGORITHM, "weight")
      } else {
        CSVToDF.getDF(setInputPath("weights"))
          .withColumn(STANDARD_COL_NAMES.ALGORITHM, functions.col(STANDARD_COL_NAMES.ALGORITHM).cast(StringType))
          .withColumn("weight", functions.col("weight").cast(DoubleType))
      })

    // The algorithm sets must be equal. The inner join would silently drop predictions of an
    // unweighted algorithm, and a weight without predictions would count toward the sum checked
    // below.
    require(aggPredictions.select(STANDARD_COL_NAMES.ALGORITHM).distinct.as[String].collect.toSet ==
      algoWeightsDF.select(STANDARD_COL_NAMES.ALGORITHM).distinct.as[String].collect.toSet,
      s"Algo names i.e. ${STANDARD_COL_NAMES.ALGORITHM} in both weights and predictions dataframes must match!")

    val weightsSum = algoWeightsDF.agg(functions.sum("weight")).as[Double].first()
    // For example, with tolerance 0.001, weights 0.5, 0.3 and 0.2 pass, but 0.5 and 0.3 do not.
    require(weightsSum <= 1 + tolerance && weightsSum >= 1 - tolerance,
      s"Sum of weights in `algoWeightsDF` doesn't sum up to 1 with tolerance ${tolerance}, found sum ${weightsSum}")
  }

  /**
   * Computes the weighted average of the predictions and joins back the other columns
   */
  override def doTransformations(): Unit = {

    // Get any other stats to be used at a join level while giving ensemble predictions
    val groupColumns = Seq(MONTH, STANDARD_COL_NAMES.DATE, productLevel,
      STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
    val selectColumns = groupColumns ++ Seq(STANDARD_COL_NAMES.ALGORITHM,
      STANDARD_COL_NAMES.PREDICTED)
    // Each extra column takes the value of an arbitrary row in its group through first. The
    // literal column keeps the agg argument list non-empty.
    val otherStats = aggPredictions.columns
      .filterNot(selectColumns.contains)
      .map(e => functions.first(functions.col(e)).as(e)).toSeq ++
      Seq(functions.lit("__tmp__")) // keeps agg non-empty if no other columns remain
    val otherStatsFinal = aggPredictions
      .groupBy(groupColumns.head, groupColumns.tail:_*)
      .agg(otherStats.head, otherStats.tail:_*)
      .drop(s"__tmp__")
      .transform(DataFrameUtil.persistToHDFS(tempDir + "otherStats"))

    // Only the grouping, algorithm and prediction columns go through the weighting. The other
    // columns are joined back afterwards on the group keys.
    weightedPredictions = aggPredictions
      .select(selectColumns.map(c => functions.col(c)): _*)
      .join(algoWeightsDF, Seq(STANDARD_COL_NAMES.ALGORITHM), "inner")
      .transform(getWeightedPredictions(groupColumns = groupColumns))
      .join(otherStatsFinal, groupColumns)
  }

  /**
   * Writes the weighted predictions partitioned by month and date and removes the temporary data
   */
  override def save(): Unit = {
    // coalesce(1) writes through a single task. Overwrite replaces the existing output.
    weightedPredictions
      .coalesce(1).write.option("nullValue", null).mode(SaveMode.Overwrite)
      .partitionBy(MONTH, STANDARD_COL_NAMES.DATE)
      .parquet(setOutputPath("weighted_predictions", "WeightedPredictions"))

    // The temporary data is removed only after the write, because the persisted frames feed the
    // result.
    HdfsUtils.delete(tempDir)
  }

  private def getWeightedPredictions(
                                      weightColumn: String = "weight",
                                      groupColumns: Seq[String] = Seq(
                                        MONTH, STANDARD_COL_NAMES.DATE, productLevel,
                                        STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
                                    )(data: DataFrame): DataFrame = {
    // The result is sum(p*w)/sum(w) per group. For example, 10 at weight 0.6 and 20 at weight 0.4
    // give (6+8)/1.0 = 14. A group holding only the first algorithm gets 6/0.6 = 10.
    val interPredictions = data
      .withColumn(STANDARD_COL_NAMES.PREDICTED, functions.col(STANDARD_COL_NAMES.PREDICTED) * functions.col(weightColumn))

    val weightedSumName = s"weightedSum${STANDARD_COL_NAMES.PREDICTED.capitalize}"
    val sumWeightedPredictions = interPredictions.transform(getGroupSum(groupColumns, STANDARD_COL_NAMES.PREDICTED, weightedSumName))

    val sumName = s"sum${weightColumn.capitalize}"
    val sumWeights = interPredictions.transform(getGroupSum(groupColumns, weightColumn, sumName))

    sumWeightedPredictions
      .join(sumWeights, groupColumns, "inner")
      .withColumn(STANDARD_COL_NAMES.PREDICTED, functions.col(weightedSumName) / functions.col(sumName))
      .withColumn(STANDARD_COL_NAMES.ALGORITHM, functions.lit(newAlgoName))
      .select((groupColumns ++ Seq(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.PREDICTED)).map(c => functions.col(c)): _*)
  }

  private def getGroupSum(groupColumns: Seq[String], sumColumn: String, outColumn: String)(data: DataFrame): DataFrame = {
    data
      .groupBy(groupColumns.head, groupColumns.tail: _*)
      .agg(
        functions.sum(sumColumn).as(outColumn)
      )
  }
}
