package ai.couture.obelisk.search.legos.generatevariants.words

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.maths.linearalgebra.VectorUtils.calculateWeightedAverage
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.util.Persist.persistToHDFS
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{array, col, round, row_number, udf, when}
import org.apache.spark.sql.types.FloatType

//noinspection ScalaStyle
object CalculateFinalScore extends ArgumentsSetterUtils with BaseBlocks {

  /***********************
   * VARIABLES/CONSTANTS *
   **********************/

  private var w2rLevPhonSim: DataFrame = _
  private var w2rHistoryPrecision: DataFrame = _
  private var w2rFinalScored: DataFrame = _
  private var w2r1To1WithRanks: DataFrame = _
  private var w2r1To1: DataFrame = _

  private var levenshteinWeight: Float = _
  private var phoneticsWeight: Float = _
  private var historyPrecisionWeight: Float = _

  /*************
   * FUNCTIONS *
   ************/

  private val priority = udf((variantType: String) => if (variantType == "manually_tagged") 0 else 100)

  /*********************
   * CORE LEGO METHODS *
   ********************/

  /**
   * Populates all arguments required by the lego. These include both Data and Algorithm related arguments.
   * All arguments default values can be defined here itself and/or explicitly set/override on the console/JSON
   *
   * Data args should be named with the following conventions:
   * a) All input data arguments should start with `input_`
   * b) All output data arguments should start with `output_`
   * ex: INPUT_ITEM_COUPLING, OUTPUT_ALIASES, etc.
   *
   * Other configurable args:
   * a) Weights
   * b) Any UDF parameters, etc.
   *
   * @note This is a necessary step for all legos
   */
  override def setArguments(): Unit = {
    /**
     * Weight assigned to `Levenshtein_Score` when calculating average w2r weighted score.
     */
    levenshteinWeight = setArgument("levenshtein_weight", 0.25f)

    /**
     * Weight assigned to `Phonetics_Score` when calculating average w2r weighted score.
     */
    phoneticsWeight = setArgument("phonetics_weight", 0.25f)

    /**
     * Weight assigned to `History_Precision_Score` when calculating average w2r weighted score.
     */
    historyPrecisionWeight = setArgument("history_precision_weight", 1 - (levenshteinWeight + phoneticsWeight))

    // TEST CASE #T1
    val weightsSum = levenshteinWeight + phoneticsWeight + historyPrecisionWeight
    // Float comparison within a small tolerance, so explicitly set weights that differ from 1.0
    // only by rounding are accepted. Leaving history_precision_weight unset
    // derives it from the other two.
    assert(math.abs(weightsSum - 1f) <= 1e-6f, s"#T1: Weights do not add up to 1.0, (found $weightsSum)")
  }

  /**
   * Load all data required to execute the lego
   *
   * @note Input DataFrames should be Global variables and will be passed implicitly amongst the core lego methods
   */
  def load(): Unit = {
    w2rLevPhonSim = ParquetToDF.getDF(
      setInputPath("w2r_levenshtein_sim", taskConfigs)
    ).withColumn("phonetic_score", when(col("phonetic_score") > 0, col("phonetic_score")))
    w2rHistoryPrecision = CSVToDF.getDF(
      setInputPath("w2r_history_precision", taskConfigs)
    ).select(col("wrongword"), col("rightword"), col("ratio_synonym").cast(FloatType).as("history_precision"))
  }

  /**
   * Apply all transformations and processing steps
   *
   * @note This can be organized in sequential blocks
   */
  def doTransformations(): Unit = {
    // The outer join keeps pairs found in only one input, with the other input's score columns
    // null.
    val w2rJoined = w2rLevPhonSim.join(w2rHistoryPrecision, Seq("wrongword", "rightword"), "outer").transform(persistToHDFS)

    // The weight order must match the column order in the array below.
    w2rFinalScored = w2rJoined.withColumn ("score",
      calculateWeightedAverage(Array(levenshteinWeight, phoneticsWeight, historyPrecisionWeight))(
        array(col("levenshtein_score"), col("phonetic_score"), col("history_precision"))
      )).withColumn("score", round(col("score"), 4))

    // Manually tagged variants (priority 0) always rank ahead of every other type, whatever their
    // score. Null variant types get priority 100. Null scores sort last under `desc`. Among rows
    // with equal priority and rounded score, which one gets rank 1 is not fixed.
    w2r1To1WithRanks = w2rFinalScored
      .withColumn(
        "rank",
        row_number() over Window.partitionBy("wrongword").orderBy(priority(col("variant_type")).asc, col("score").desc)
      )
      .filter(col("rank") === 1)

    // Dropping `rank` keeps the column set equal to w2rFinalScored, which test #T6 checks.
    w2r1To1 = w2r1To1WithRanks.drop("rank")
  }

  /**
   * Write the generated output DataFrame to persistent storage, ex: HDFS.
   *
   * @note DO NOT perform any transformations on the DataFrames. This method is intended only to write
   *       the respective generated dataframes AS-IS to persistent storage
   */
  def save(): Unit = {
    DFToParquet.putDF(
      setOutputPath("wrong_to_right_words_final_scored", "W2RFinalScored", taskConfigs),
      w2rFinalScored
    )

    DFToParquet.putDF(
      setOutputPath("wrong_to_right_words_1_to_1", "W2RFinal1To1", taskConfigs),
      w2r1To1
    )
  }

  /********************
   * TESTS CASE CASES *
   *******************/

  /**
   * 1. Are the intermediary columns in w2rFinalScored as expected?
   * 2. Does the `score` column contain null values?
   * 3. Are ranks for w2r1To1 as expected (unique)?
   * 4. Does the number of columns of w2rFinalScored match w2rLevPhonSim?
   * 5. Are the number of rows of w2rFinalScored == w2rLevPhonSim
   * 6. Are the columns of w2r1To1 as expected?
   */

  /**
   * All test cases (if any) for the lego should be done here.
   * Failing test cases would throw error accordingly
   *
   * @note This is optional
   */
  override def test(): Unit = {
    // The tests below run several actions against these frames.
    w2r1To1.persist()
    val firstRankers = w2r1To1WithRanks.select("wrongword", "rank").distinct.filter(col("rank") === 1)
    // #T4 expects exactly two added columns, `history_precision` and `score`. #T5 holds only if
    // the outer join adds no rows, so every history pair must also appear in w2rLevPhonSim.
    runTestCases(Array(
      (
        Set("wrongword", "rightword", "levenshtein_score", "phonetic_score", "history_precision", "score")
          .diff(w2rFinalScored.columns.toSet) == Set.empty,
        s"#T1: Missing columns in w2rFinalScored. Missed for ${Set("wrongword", "rightword", "levenshtein_score", "phonetic_score", "history_precision", "score").diff(w2rFinalScored.columns.toSet).mkString(", ")}"
      ),
      (
        w2rFinalScored.filter(col("score").isNull).count() == 0,
        "#T2: `score` column contains null values"
      ),
      (
        firstRankers.dropDuplicates("wrongword").count() == firstRankers.count(),
        "#T3: 'rank' = 1 is not unique for some `wrongword`s"
      ),
      (
        w2rFinalScored.columns.length == 2 + w2rLevPhonSim.columns.length,
        "#T4: Number of columns in w2rFinalScored does not match w2rLevPhonSim"
      ),
      (
        w2rFinalScored.count == w2rLevPhonSim.count,
        "#T5: Number of rows in w2rFinalScored does not match w2rLevPhonSim"
      ),
      (
        w2r1To1.columns.length == w2rFinalScored.columns.length,
        "#T6: Number of columns in w2r1To1 does not match w2rFinalScored"
      )
    ))
  }
}
